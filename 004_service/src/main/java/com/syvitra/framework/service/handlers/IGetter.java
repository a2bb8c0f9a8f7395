/*
 * Common contract for reading a value from a source object within a service context, reporting its
 * domain type and attribute name, and making a copy.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.runtime.meta.MetamodelHelper;

public interface IGetter {
	
	public Object get(Object from, IServiceContext context, Object... additionalIds);
	
	public IGetter copy();
	
	public MetamodelHelper.DomTypeExt getDomType();
	
	public String getAttrName();
	
}
