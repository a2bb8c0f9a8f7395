package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that a cache miss condition is to be reported for an entity when
 * its cache identifiers are valid but the entities are not fully loaded into
 * the cache. This provides support for the option of the caching library
 * delaying the loading of a significant number of entities. Attempts to access
 * the data, then, result in an exception being thrown if dependent entities are
 * not loaded.
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CacheMissRequired {

}
