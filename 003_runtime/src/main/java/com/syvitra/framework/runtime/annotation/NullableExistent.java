package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that an attribute's <code>exists</code> method should return
 * <code>true</code> if only the <i>attribute</i> is <code>null</code>. The
 * attribute's parent entity may be non-<code>null</code>.
 * 
 * 
 */
@Target( { ElementType.METHOD } )
@Retention( RetentionPolicy.RUNTIME )
public @interface NullableExistent {

}
