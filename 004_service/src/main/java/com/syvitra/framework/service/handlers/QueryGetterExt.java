/*
 * Variant of QueryGetter that runs no query of its own. Because the inherited IGetter entry point
 * dispatches to the overridden protected get, reading returns attrGetterExt.get(from, context).
 * The query-running method throws, and getDomType returns null.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;

public final class QueryGetterExt extends QueryGetter {
	
	public final AttrGetterExt<?, ?> attrGetterExt;
	public final Class<?> javaType;
	public final boolean isDomOrDomxType;
	
	/**
	 * An array return type is reduced to its component type. isDomOrDomxType is true when that
	 * type has a domain type or an entity extension type under its canonical simple name. The
	 * no-argument super constructor leaves accessor null.
	 */
	public QueryGetterExt(AttrGetterExt<?, ?> attrGetterExt) {
		this.attrGetterExt = attrGetterExt;
		Class<?> returnJavaType = attrGetterExt.getJavaType();
		javaType = returnJavaType.isArray() ? returnJavaType.getComponentType() : returnJavaType;
		this.isDomOrDomxType = MetamodelHelper.getDomType(javaType, false) != null ||
				MetamodelHelper.getEntityExtJavaType(PathNameUtil.getCanonicalName(javaType.getSimpleName()), false) != null;
	}
	
	public QueryGetterExt(QueryGetterExt from) {
		super(from);
		this.attrGetterExt = from.attrGetterExt;
		this.javaType = from.javaType;
		this.isDomOrDomxType = from.isDomOrDomxType;
	}
	
	protected Object get(Object from, IServiceContext context, boolean isSingle) {
		return this.attrGetterExt.get(from, context);
	}
	
	public Object get(IServiceContext context, boolean isSingle, boolean isNotExecute) {
		throw new UnsupportedOperationException("Method not supported");
	}
	
	public IGetter copy() {
		return new QueryGetterExt(this);
	}
	
	public final MetamodelHelper.DomTypeExt getDomType() {
		return null;
	}
}
