/*
 * Fetches the object linked to a source entity through the link a LinkDetails describes. The
 * source's id is read, an optional condition value is resolved, and the flags in LinkDetails
 * choose one of five link queries on the source type's DAO. getDomType reports the target type,
 * while getAttrName reports the source's id attribute name. copy builds a new instance that shares
 * every resolved field.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.metamodel.LinkDetails;

import java.lang.reflect.Method;

public class CachedLinkedGetter implements IGetter {
	
	private final MetamodelHelper.EntityTypeExt fromEntityType;
	private final MetamodelHelper.EntityTypeExt toEntityType;
	private final String idAttrName;
	private final EntityDao dao;
	private final Method idGetter;
	private final LinkDetails linkDetails;	
	
	private static final String FQCN = CachedLinkedGetter.class.getName();
	
	public CachedLinkedGetter(LinkDetails linkDetails) {
		this.linkDetails = linkDetails;
		fromEntityType = MetamodelHelper.getEntityType(linkDetails.fromAttr);
		toEntityType = MetamodelHelper.getEntityType(linkDetails.toAttr);
		this.dao = fromEntityType.entityDao;
		// The id getter and id name come from the source type, because the DAO queries start from
		// the source's id, not the target's.
		this.idGetter = MetamodelHelper.getIdGetter((Class) fromEntityType.getJavaType());
		this.idAttrName = MetamodelHelper.getIdAttribute(fromEntityType.getJavaType()).getName();
	}
	
	public CachedLinkedGetter(CachedLinkedGetter from) {
		this.linkDetails = from.linkDetails;
		fromEntityType = from.fromEntityType;		
		toEntityType = from.toEntityType;
		this.dao = from.dao;
		this.idAttrName = from.idAttrName;
		this.idGetter = from.idGetter;
	}

	@Override
	public Object get(Object from, IServiceContext context, Object... additionalIds) {
		// The source id must be a Long, or this cast throws ClassCastException; an array source
		// contributes only its first element.
		Long fromId = (Long)ReflectionUtil.invokeGetter(this.idGetter, from.getClass().isArray() ? ((Object[])from)[0] : from);
		Object value;
		// A String value with the CONTEXT$ prefix is looked up through the context accessor
		// instead of being used literally. The key passed on is the text after the prefix and the
		// one character that follows it.
		if(linkDetails.value instanceof String && linkDetails.value.startsWith("CONTEXT$")) {
			value = ContextAccessorUtil.getContextAccessor().getValue(linkDetails.value.substring("CONTEXT$".length() + 1));
		} else
			value = linkDetails.value;
		Object o;
		// Without attrAttr the link is unconditional; with attrAttr alone there is a one-level
		// condition; with attrAttrAttr as well, a two-level one. isToAttrAttr places the condition
		// on the target side, otherwise on the source side, and this changes the argument order of
		// the call.
		if(linkDetails.attrAttr == null)
			o = dao.getLinked(linkDetails.fromAttr, fromId, linkDetails.toAttr);
		else if (linkDetails.attrAttrAttr == null)
			if(linkDetails.isToAttrAttr)
				o = dao.getLinkedTgtCondition(linkDetails.fromAttr, fromId, linkDetails.toAttr, linkDetails.attrAttr, value);
			else
				o = dao.getLinkedSrcCondition(linkDetails.fromAttr, fromId, linkDetails.attrAttr, value, linkDetails.toAttr);
		else
			if(linkDetails.isToAttrAttr)
				o = dao.getLinkedTgtCondition(linkDetails.fromAttr, fromId, linkDetails.toAttr, linkDetails.attrAttr, linkDetails.attrAttrAttr, value);
			else
				o = dao.getLinkedSrcCondition(linkDetails.fromAttr, fromId, linkDetails.attrAttr, linkDetails.attrAttrAttr, value, linkDetails.toAttr);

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
		return this.idAttrName;
	}
	
	@Override
	public IGetter copy() {
		return new CachedLinkedGetter(this);
	}
	
	public String toString() {
		return linkDetails.toString();
	}

	public void getIdGetter() {
	}
}
