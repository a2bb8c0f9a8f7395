package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the annotated element maps to a (name -> id) combination. It
 * results both in an @Attribute and an @Id operation to be registered, both of
 * which are optimized to the greatest usefulness and importance of the object.
 * 
 * <p>
 * Only POJOs may use this method. Other objects should directly
 * implement IEntity and all dependencies in the generated proxies.
 * 
 * <p>
 * Note the following oddities:
 * <ul>
 * <li>An infinite loop may cause problems here with the serializer. This may
 * have to be dealt with later.</li>
 * </ul>
 * 
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Join {

	/** The POJO to join from. */
	String from();
	
	/** The property on the to-POJO to join to. */
	String to() default  "id";
	
	/**
	 * A filter for the name.  Use where the same name might have multiple values
	 * for different IDs.  You'll use the result of the filter name to find the
	 * correct ID for the joined row.  For example, ResultText0 and ResultText1 will
	 * be the same exact row.
	 */
	String filtered() default "no";


	/** Is it mandatory or not? */
	boolean isMandatory() default false;
}
