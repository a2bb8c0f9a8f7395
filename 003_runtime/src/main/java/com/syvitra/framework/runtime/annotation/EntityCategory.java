package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates an entity that can be used to categorize a set of other entities.
 * An entity category applies to other entities by applying itself into a list
 * embedded in each of the entities it "tags."
 * 
 * <p>
 * A tag category does not necessarily need to define unique entities, but
 * usually will.
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityCategory {

}
