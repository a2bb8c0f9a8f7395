package com.syvitra.framework.runtime.base.entity;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * The static metamodel for the {@link EnumBaseExt} class.
 * 
 * 
 */
@StaticMetamodel(EnumBaseExt.class)
public abstract class EnumBaseExt_ extends EnumBase_ {
	/**
	 * Set by the JPA provider when the persistence unit starts; null before then.
	 */
	public static volatile SingularAttribute<EnumBase, String> description;
}
