package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that an alias is to be created for the applied-to element. An alias
 * is used for looking up an item by a value other than its name.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Alias {
	
	/**
	 * Returns the alias.
	 */
	String value();

}
