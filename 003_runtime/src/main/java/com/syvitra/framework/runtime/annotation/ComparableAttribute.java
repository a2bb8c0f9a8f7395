package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an element or a class as a "comparable attribute", which essentially
 * informs the containing system that this element should measure the change
 * in context between two different element values.
 *  
 * <p>
 * This information is used in (or will be used in) shallow cloning, "delta"
 * entries, changelogs, etc. In essence, whenever a property on an IEntity is
 * changed, this information should be saved, stored, or used to enforce 
 * referential consistency.
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ComparableAttribute {
    
    /**
     * The URI of the relevant attribute.
     */
    String value();

}
