/*
 * Adds a lookup of an extension Java type by application id to the cobrand context.
 */
package com.syvitra.framework.service.shared;

import com.syvitra.framework.runtime.shared.context.ICobrandContext;

public interface ICobrandContextExt extends ICobrandContext
{
	Class<?> getExtensionJavaType(int appId);
}
