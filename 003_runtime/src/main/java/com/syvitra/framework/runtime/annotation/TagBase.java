package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that an entity or hierarchy is to be used as the root for tagging
 * admitted sub-types. This is used for applying a parameter set to an object
 * implementation with multiple subclasses related to one another but not
 * necessarily through Java inheritance. It can also be applied to marker
 * interfaces.
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface TagBase {

}
