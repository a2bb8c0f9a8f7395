package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates a mapping of a set of interface parameters to a set of class
 * attributes and associated JPA and JDO mappings. Note that parameters should
 * be passed using an entity/query or some other constraining chain that avoids
 * unnecessary reliance on the "magic strings of XML."
 * 
 * <p>
 * Example:
 * <code><pre>
 * @Params({"dataExtractState:provider", "dataExtractState:client"})
 * E3ReNavDataExtractExecutionLog findByProviderIdTxInstitutionId(
 *        @Selectors(#{
 *            @Selector(name = "provider", type = DataExtractState.class),
 *            @Selector(name = "client", type = DataExtractState.class))
 *            } Selections selections);
 * </pre></code>
 * 
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Params {

	/**
	 * The mappings. Mappings should be of the form "entity:attribute[.tag[...]].
	 */
	String[] value() default { "" } ;

}
