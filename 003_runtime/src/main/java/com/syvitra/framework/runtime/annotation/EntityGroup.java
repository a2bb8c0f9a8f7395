package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates an entity that can be used to group like entities. An entity group
 * applies instances of itself to various items that can be grouped. Like
 * {@link EntityCategory}s, grouped entities can have multiple instances of the
 * same type contained with them.
 * 
 * <p>
 * Entity groups can be used to merge together entities from a pre-defined set.
 * These set can also be filtered after-the-fact.
 * 
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityGroup {
    
}
