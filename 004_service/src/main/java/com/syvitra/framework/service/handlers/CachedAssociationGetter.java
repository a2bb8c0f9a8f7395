/*
 * Loads the entity a source object points to by a foreign key. The key is read from the source
 * through the attribute's getter and passed to the target type's DAO. When the source is an array,
 * only its first element is read. Every field is final and set at construction, so copy returns
 * the same instance rather than a new one.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;

import java.lang.reflect.Method;

import javax.persistence.metamodel.Attribute;

public class CachedAssociationGetter implements IGetter {
	
	private final MetamodelHelper.EntityTypeExt toEntityType;
	private final String foreignIdName;
	private final EntityDao<?> dao;
	private final Method foreignIdGetter;
	
	private static final String FQCN = CachedAssociationGetter.class.getName();
	
	public CachedAssociationGetter(MetamodelHelper.EntityTypeExt toEntityType, Attribute<?, ?> foreignIdAttr) {
		this.toEntityType = toEntityType;
		this.dao = toEntityType.entityDao;
		this.foreignIdName = foreignIdAttr.getName();
		// The attribute's Java member must be a getter Method; an attribute whose member is a
		// field makes this cast throw ClassCastException.
		this.foreignIdGetter = (Method)foreignIdAttr.getJavaMember();
	}

	@Override
	public Object get(Object from, IServiceContext context, Object... additionalIds) {
		Object o = dao.get(ReflectionUtil.invokeGetter(this.foreignIdGetter, from.getClass().isArray() ? ((Object[])from)[0] : from));
		if (Binding.IS_LOG_EXECUTE)
			MessageController.log(FQCN, 1000, "GET CACHED " + (o != null ? o.getClass().getSimpleName() : null), 10);
		return o;
	}

	@Override
	public MetamodelHelper.DomTypeExt getDomType() {
		return this.toEntityType;
	}

	@Override
	public String getAttrName() {
		return this.foreignIdName;
	}
	
	public Method getAttrGetter() {
		return this.foreignIdGetter;
	}

	@Override
	public IGetter copy() {
		return this;
	}

}
