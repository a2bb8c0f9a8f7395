package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that an index is to be created to speed up lookup times in the
 * cache.
 * 
 * <p>
 * An index is a mapping from a single primary id in an entity to a tuple of
 * other ids in the same or other entities.  Not all attributes applied to a
 * tuple are necessary.
 * 
 * <p>
 * Indexes may only be created on attributes marked <code>@Id</code> or
 * identified another way. Indexes may not begin with a variadic component
 * expression.
 * 
 * <p>
 * Indexes may span entities and be spelled out as a
 * tuple/nav/tuple/nav/tuple... 
 * 
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface CachedIndex {

	/** Returns the names of the attributes in the tuple. */
	String[] value();
	
	/** Whether cached indexes are updatable; they are not. */
	boolean updatable = false;
	
}
