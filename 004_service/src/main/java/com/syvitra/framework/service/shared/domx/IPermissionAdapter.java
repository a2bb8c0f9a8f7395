/*
 * Resolves parameter ids and member ids from a context, and checks whether a member holds a given
 * permission.
 */
package com.syvitra.framework.service.shared.domx;

import com.syvitra.framework.runtime.shared.context.IContext;
import com.syvitra.framework.service.permission.Permissions;

public interface IPermissionAdapter {
	public Long getParamId(String value);
	
	public Long getMemId(IContext context);
	
	public boolean hasPermission(Long memId,Permissions.Permission p);
}
