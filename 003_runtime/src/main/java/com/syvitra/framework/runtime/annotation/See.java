package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that there is an external reference to the applied element. Use the
 * link style to indicate where the external element can be found. Examples
 * include:
 * 
 * <ul>
 * <li><b>defect:TICKET-ID</b></li>
 * <li><b>document:/docs/kb/...</b></li>
 * <li><b>file:///path/to/source/...</b></li>
 * <li><b>note:See the constants on the parent path</b></li>
 * </ul>
 * 
 * <p>
 * If the value of this annotation is empty, then a "best guess" will be used
 * for the link.
 * 
 * 
 */
@Target( { ElementType.TYPE, ElementType.METHOD } )
@Retention( RetentionPolicy.SOURCE )
public @interface See {
	
	/**
	 * Returns the link (if included) to the external resource.
	 */
	String value() default "";

}
