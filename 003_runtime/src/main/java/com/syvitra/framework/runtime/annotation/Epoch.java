package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates the the applied-to entity or attribute does not have meaning to
 * the version of the entity or one of its attributes. "Epoch" entities are
 * reinitialized to their default values when entities are transferred from one
 * version to another. The run-time is required to invoke an "epochChange" or
 * "versionChange" method on applied-to entities when a version-change occurs.
 * 
 * <p>
 * Epoch entities will have all of their reference navigation omitted in
 * serialized transfers and will be initialized if necessary by the run-time.
 * 
 * 
 */
@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention(RetentionPolicy.RUNTIME)
public @interface Epoch {}
