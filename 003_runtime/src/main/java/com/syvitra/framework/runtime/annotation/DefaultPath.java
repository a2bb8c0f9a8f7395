package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the parent "owner" of the applied-to element. When the name of the
 * entity is used in expressions without a "from," the default path is used.
 * 
 * 
 */
@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultPath {
	
	/**
	 * Returns whether this refers to a supertype. It is possible that a
	 * subclass has the default root.
	 */
	boolean isSupertype() default false;

}
