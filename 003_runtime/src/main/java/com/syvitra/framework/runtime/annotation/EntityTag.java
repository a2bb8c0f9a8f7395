package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * An *entity tag* is very similar to a query mapping. The difference between 
 * entity tags and query mappings is that entities are considered one-time use: 
 * they are tagged when they are parsed but never change. Query mappings take on
 * the idea that all entities are *always* tagged; they are available in the system 
 * via an expression only. Entity tags are more concrete. Entity tags are also 
 * always available within a run-time cluster, but this is a side-effect of their
 * precomputed nature, not a rule.
 * </p>
 * <p>
 * Entity tags are used for propagation across objects, especially entities. A
 * base can be tagged so that every sub-type contained in the base inherits this
 * property.
 * </p>
 * <p>
 * Entity tags are designed to casted into an interface. They are essentially a
 * no-op (marker) interface that merely lines up all classes that are so labeled.
 * </p>
 * <p>
 * Implementation of entity tags is done by scanning the hierarchy upwards and
 * recording the entity at which the type was tagged. The tag is implemented at
 * the level of the parent and units can invigilate this as needed. Sub-tags are
 * then used to (possibly) override the given supertype.
 * </p>
 * <p>
 * An important note about entity tags is that they are unique by supertag. Two
 * supertags of the same type can co-exist, but an interface could not implement
 * two tags of the same type without causing a conflict. This is because for
 * each entity, only one tag per type is supported at any given time.
 * </p>
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityTag {

}
