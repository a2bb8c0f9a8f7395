package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that an attribute is computed from a combination of other
 * attributes. For example, an object might have a first name, last name, and
 * middle name and provide access methods to both an individual name and a 
 * "full name." The full name getter might then be annotated with this annotation,
 * giving the arguments (such as firstName, middleName, and lastName). When the
 * entity is persisted the derived attribute will not be used.
 * 
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Derived {
    
    /**
     * The arguments to the derived property. These may be simple attributes or
     * in the format of "entity:property", or (for collections),
     * "entity:property[collectionProperty]". See the run-time for resolving
     * these. The values in the "[]" should be attributes in the child relation.
     */
    String[] arguments() default {};
    
    /**
     * For collections: the attributes to compute and how to reference each item
     * in the collection.
     */
    String[] returns() default {};

}
