/*
 * Keeps a static registry of permissions, keyed first by domain type and optionally by attribute
 * name, then by access kind and optionally by filter option. The addPermission overloads create
 * registry entries on demand. hasPermission reads the registry through lookups that fall back to
 * one shared empty instance, so combinations with nothing registered impose no check. The adapter
 * given to setPermissionAdapter turns permission names into parameter ids at registration time and
 * answers the member checks. Because the Permission constructor calls the adapter, it has to be
 * set before any addPermission call.
 */
package com.syvitra.framework.service.permission;

import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.shared.context.IContext;
import com.syvitra.framework.service.shared.domx.IFilterOption;
import com.syvitra.framework.service.shared.domx.IPermissionAdapter;

import java.util.HashMap;
import java.util.Map;

public class Permissions 
{
	/**
	 * Returned by lookups that find nothing; the create path never returns it, so nothing is ever
	 * added to it.
	 */
	private static final Permissions EMPTY_PERMISSIONS = new Permissions();
	private static IPermissionAdapter PERMISSION_ADAPTOR;
	
    public enum Access { VIEW, INSERT, UPDATE }

	/**
	 * Type-level permissions, used when the attribute name is null.
	 */
	private static Map<DomTypeExt, Permissions> permissionsByDomType = new HashMap<DomTypeExt, Permissions>();
	/**
	 * Attribute-level permissions. A lookup with a non-null attribute name never falls back to the
	 * type-level entry.
	 */
	private static Map<DomTypeExt, Map<String, Permissions>> permissionsByDomTypeAndAttrName = new HashMap<DomTypeExt, Map<String,Permissions>>();

	/**
	 * One permission per access kind, checked before any filter-option permissions.
	 */
	private Map<Access, Permission> permissionsByAccess = new HashMap<Access, Permission>();
	private Map<Access, Map<IFilterOption, Permission>> permissionsByAccessAndFilterOptions = new HashMap<Access, Map<IFilterOption,Permission>>();
	
	public static class Permission 
    {
    	/**
    	 * Resolved from the permission name through the adapter when the object is built.
    	 */
    	public Long paramId;
		public String value;
		
		public Permission(String paramName, String value)
		{
			this.paramId = PERMISSION_ADAPTOR.getParamId(paramName);
			this.value = value;
		}
    }
    
    
    /**
     * Returns true early when there is no adapter, no domain type, or no extension Java type for
     * the given variant.
     */
    public static boolean hasPermission(DomTypeExt domType, IFilterOption[] filterOptions,
			String attrName, IContext context, Permissions.Access access, Integer iVariant) 
	{    	
    	// no DOM type or PermissionAdaptor defined, let it go
    	if (PERMISSION_ADAPTOR == null || domType == null) return true;

    	DomxHelper helper = DomxHelper.getDomxHelper(domType);
    	// for native DomTypes
    	Class<?> implType = helper != null ? helper.domxTypeDef.getExtensionJavaType(iVariant) : null;
    	// no implementation pluggin, let it go
    	if (implType == null) return true;
    	
    	Long memId = PERMISSION_ADAPTOR.getMemId(context);
    	Permission permission = getPermission(domType, attrName, access);
    	// The plain access permission is checked first, and a denial there returns before any
    	// filter option is examined.
    	if (permission != null && !PERMISSION_ADAPTOR.hasPermission(memId, permission))
    		return false;

    	// no filter options, access checked only
    	if (filterOptions == null) return true;
    	
    	Map<IFilterOption, Permission> permissions = getPermissionsByFilterOptions(domType, attrName, access);
    	// no permission list, check access only
    	if (permissions == null) return true;

    	// Every filter option that has a registered permission must pass; options with no entry
    	// are ignored. Example: with options [A, B] and only B registered and denied, the result
    	// is false.
    	for (IFilterOption filterOption : filterOptions)
    		// if access denied stop the check
    		if ((permission = permissions.get(filterOption)) != null && 
    			!PERMISSION_ADAPTOR.hasPermission(memId, permission))
    			return false;
    	
    	return true;
    }

	private static Permission getPermission(DomTypeExt domType, String attrName, Access access)
	{
		return getPermissions(domType, attrName).permissionsByAccess.get(access);
	}

	private static Map<IFilterOption, Permission> getPermissionsByFilterOptions(
			DomTypeExt domType, String attrName, Access access)
	{
		return getPermissions(domType, attrName).permissionsByAccessAndFilterOptions.get(access);
	}

	public static void addPermission(DomTypeExt domType, String attrName, Access access, String name)
	{
		// The default value "TRUE" is the same as the TRUE constant.
		addPermission(domType, attrName, access, name, "TRUE");
	}

	public static void addPermission(DomTypeExt domType, String attrName, Access access, String name, String value)
	{
		// Replaces any permission already registered for the same access kind.
		getPermissions(domType, attrName, true).permissionsByAccess.put(access, new Permission(name, value));
	}

	public static void addPermission(DomTypeExt domType, String attrName, Access access, IFilterOption filterOption, String name)
	{
		addPermission(domType, attrName, access, filterOption, name, "TRUE");
	}

	public static void addPermission(DomTypeExt domType, String attrName, Access access, IFilterOption filterOption, String name, String value)
	{
		getPermissions(domType, attrName, true).addPermission(access, filterOption, name, value);
	}

	public static final String FALSE = "FALSE";
	public static final String TRUE = "TRUE";

	/**
	 * Creates the per-access map on first use; registering the same filter option again replaces
	 * its permission.
	 */
	private void addPermission(Access access, IFilterOption filterOption, String name, String value)
	{
		Map<IFilterOption, Permission> permissionsByFilterOptions = permissionsByAccessAndFilterOptions.get(access);
		if (permissionsByFilterOptions == null)
		{
			permissionsByFilterOptions = new HashMap<IFilterOption, Permission>();
			permissionsByAccessAndFilterOptions.put(access, permissionsByFilterOptions);
		}
		permissionsByFilterOptions.put(filterOption, new Permission(name, value));
	}


	/**
	 * Returns the type-level entry, creating and storing it only when isCreate is set.
	 */
	private static Permissions getPermissions(DomTypeExt domType, boolean isCreate)
	{
		Permissions permissions = permissionsByDomType.get(domType);
		if (permissions == null)
		{
			if (isCreate)
			{
				permissions = new Permissions();
				permissionsByDomType.put(domType, permissions);
			}
			else
				permissions = EMPTY_PERMISSIONS;
		}
		return permissions;
	}

	private static Permissions getPermissions(DomTypeExt domType, String attrName)
	{
		return getPermissions(domType, attrName, false);
	}

	/**
	 * A null attribute name delegates to the type-level lookup. Otherwise the type map and then
	 * the attribute entry are looked up, and each missing level is either created or answered with
	 * the empty instance.
	 */
	private static Permissions getPermissions(DomTypeExt domType, String attrName, boolean isCreate)
	{
		if (attrName == null)
			return getPermissions(domType, isCreate);
		
		Permissions permissions;
		Map<String, Permissions> permissionsByAttrName = permissionsByDomTypeAndAttrName.get(domType);
		if (permissionsByAttrName == null)
		{
			if (isCreate)
			{
				permissionsByAttrName = new HashMap<String, Permissions>();
				permissionsByDomTypeAndAttrName.put(domType, permissionsByAttrName);
			}
			else
				return EMPTY_PERMISSIONS;
		}
		permissions = permissionsByAttrName.get(attrName);
		if (permissions == null)
		{
			if (isCreate)
			{
				permissions = new Permissions();
				permissionsByAttrName.put(attrName, permissions);
			}
			else
				permissions = EMPTY_PERMISSIONS;
		}
		return permissions;
	}


	/**
	 * Replaces the adapter. Setting it to null makes hasPermission return true for every request.
	 */
	public static void setPermissionAdapter(IPermissionAdapter permissionAdapter)
	{
		PERMISSION_ADAPTOR = permissionAdapter;
	}
}
