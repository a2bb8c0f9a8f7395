/*
 * Marker subtype of IDomObject that declares no members of its own.
 */
package com.syvitra.framework.runtime.shared.dom;

public interface IEntity extends IDomObject {
}
