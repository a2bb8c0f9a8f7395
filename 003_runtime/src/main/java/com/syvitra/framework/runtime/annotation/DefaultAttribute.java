package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that this element should be used whenever an attribute would be
 * used but is overridden.  The entity is then serialized with its attributes
 * replaced by the values of the named attribute.
 * 
 * 
 */
@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultAttribute {}
