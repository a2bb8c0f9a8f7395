package com.syvitra.framework.runtime.shared.meta;

import javax.persistence.metamodel.SingularAttribute;

/**
 * Gives access to the JPA attribute behind a derived attribute.
 */
public interface IDerivedAttribute<T> {

	/**
	 * Wildcards allow returning any entity's attribute of any value type.
	 */
	public SingularAttribute<?, ?> getAttr();
}
