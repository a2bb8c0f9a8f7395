/*
 * Exposes the JPA singular attribute that a filter applies to.
 */
package com.syvitra.framework.service.shared.domx;

import javax.persistence.metamodel.SingularAttribute;

public interface IAttributeFilter<T extends SingularAttribute<?,?>> {

	public T getAttribute();
	
}
