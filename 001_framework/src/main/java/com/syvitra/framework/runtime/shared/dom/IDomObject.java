package com.syvitra.framework.runtime.shared.dom;

import java.io.Serializable;

/**
 * The parent interface from which all DOM objects derive.
 *
 */
public interface IDomObject extends Serializable {
}
