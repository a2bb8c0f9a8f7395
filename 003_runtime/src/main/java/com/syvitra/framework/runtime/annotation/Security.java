package com.syvitra.framework.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation to decorate interface methods with a description of how those 
 * methods can be invoked from a caller
 */
@Retention(value = RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Security {

	/**
	 * Specifies how the method can be called by returning a tokenType
	 * @return Token type that's applied to the method
	 */
	AuthenticationToken authenticationToken() default AuthenticationToken.USER_SESSION;

	/**
	 * Method can be called under the following circumstances:
	 * <ul><li> COB_SESSION : A valid COB session must exist and no user session information is needed for method call </li>
     *		   <li> USER_SESSION : A valid user session must exist to call the method. COB session is optional, but beneficial for performance reasons
     *					            when combined with COB_OR_USER_SESSION. This value implies a higher precedence than COB_OR_USER_SESSION</li>
	 *		   <li> COB_OR_USER_SESSION: Both COB and user session may be present, but the method call does not depend on the presence of a user session
	 *									for executing any code. This is typically used in conjunction with a parameter value that is consulted to figure 
									whether a user session is needed</li>
	 *		   <li> COB_IGNORE_USER_SESSION: The method will only use a COB session. It will not overlay a user session even if one does exist.
	 *		   <li> NONE : A token is not required for authentication. </li>
	 * </ul>
	 * This is similar to the setSessionTokenNeeded() and setSessionTokenType() in org.codehaus.xfire.service.Parameter 
	 */
	static enum AuthenticationToken {COB_SESSION, USER_SESSION, COB_OR_USER_SESSION, COB_IGNORE_USER_SESSION, NONE};

}
