package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Provides a JPA-style means of describing a "derived" or "query-based"
 * derived property. Derived attributes exist only for reading and may only be
 * applied to instances that do not implement IEntity. The value of the
 * attribute is based on an expression, query, or constraint applied to the
 * entity or its owner.
 * 
 * <p>
 * Note that the "is" prefix must be used on the attribute here. Otherwise it
 * will not be recognized as a default Java boolean.
 * 
 * 
 */
@Target( { ElementType.TYPE } )
@Retention(RetentionPolicy.RUNTIME)
public @interface DerivedAttribute {

	/**
	 * Returns the name of the attribute. Must be of the form "is{Capitalized
	 * Name}".
	 */
	String name();
	
	/**
	 * (Optional) Returns the arguments to the mapping function. Arguments must
	 * be prefixed by "tag:" or "entity".
	 */
	String[] arguments() default {};

	/**
	 * Returns the enum indicating how the implementation is to behave.
	 * A "self" implementation means that the class itself implements a
	 * method to support the derived attribute. A "context" implementation
	 * indicates that the attribute must be passed in and the generic
	 * method <code>hasAttribute\(([ ][,]*)\)</code> is used. An expression
	 * will be generated in-line to perform the work.
	 */
	ImplementorType implementor() default ImplementorType.EXPRESSION;
	
	/**
	 * The expression. Only needed for expressions.
	 */
	String expression() default "";

	/**
	 * An enumeration providing the mechanism for a derived attribute to be
	 * implemented.
	 * 
	 */
	public enum ImplementorType {
		/**
		 * The class itself implements a method that supplies the derived attribute.
		 */
		SELF,
		/**
		 * The attribute must be passed in, and the generic hasAttribute method is used to resolve
		 * it.
		 */
		CONTEXT,
		/**
		 * The default. An expression is generated in-line, so expression() should be set only when
		 * this constant is chosen.
		 */
		EXPRESSION
	}

}
