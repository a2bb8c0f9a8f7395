package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the ability to name a set of member attributes of a class so that
 * they may be referred to by name in constructs such as the derived-attribute
 * expression sub-language.
 * 
 * <p>
 * Attribute sets may be overloaded and names may be repeated. When using an
 * expression, the longest set of named attributes will be matched.
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AttributeSet {

	/**
	 * Returns the name of the attribute set.
	 */
	String name();
	
	/**
	 * Returns the names of the members of the attribute set.
	 */
	String[] members();

}
