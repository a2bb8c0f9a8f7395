package com.syvitra.framework.runtime.shared.dom;

/**
 * This interface is used as a marker and extends IDomObject indicating a component object.
 *
 */
public interface IComponent extends IDomObject {
}
