package com.syvitra.framework.runtime.base.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The static metamodel for the {@link EnumBase} class.
 * 
 * 
 */
@StaticMetamodel(EnumBase.class)
public abstract class EnumBase_ {
	/**
	 * Set by the JPA provider when the persistence unit starts; null before then.
	 */
	public static volatile SingularAttribute<EnumBase, Long> id;
    public static volatile SingularAttribute<EnumBase, String> name;
}
