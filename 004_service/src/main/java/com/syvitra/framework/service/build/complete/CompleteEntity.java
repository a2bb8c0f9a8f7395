/*
 * Fits query bindings to concrete JPA entity types of a polymorphic dom type.
 * getEntityTypeBindings either fans a binding out into one copy per tagged descendant entity type,
 * or narrows it to the parent's subclass. Both paths, like the two-argument getEntityTypeBinding,
 * end in the main getEntityTypeBinding, which sets the query getter and calls
 * completeEntityTypeBinding. That method walks the parent's child bindings in place, dropping
 * those the entity cannot serve and completing the rest, recursing through
 * completeStubAttrBinding. Removals and insertions shift array indexes, so the loop counters are
 * adjusted after each call.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.test.TestFlags;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.MappedSuperclassTypeExt;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.build.builder.BuilderBase;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.IGetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.metamodel.AttrEntry;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import javax.persistence.metamodel.Attribute;

public abstract class CompleteEntity {

	public static Binding[] getEntityTypeBindings(Binding binding, Binding parentBinding, Binding ancestorQueryBinding, Binding[] originalParentBindings, DataAccessor accessor, DataAccessor parentAccessor, MappedSuperclassTypeExt superDomType, Context context) {
		DomTypeExt domType = null;
		EntityTypeExt parentEntityType = null;
		// domType stays null when the parent accessor has no dom Java type; parentEntityType is
		// then null too, and the check below short-circuits before reading its tag.
		if (parentAccessor == null || parentAccessor.getDomJavaType() == null) {
		}
		else {
			parentEntityType = MetamodelHelper.getEntityType(parentAccessor.getDomJavaType());
			domType = getDomType(parentEntityType, superDomType);
		}			
		
		IFilterOption[] filterOptions = ancestorQueryBinding != null ? Builder.getUseAncestorQueryBindingFilterOptions(ServiceMetamodelHelper.getSdmTypeByDomType(binding.getDomType(false)), ancestorQueryBinding, false) : null;
		// Fan-out case: no concrete parent type, or an untagged parent that maps to the super type
		// itself. Each descendant gets its own copied binding with a container constant; untagged
		// descendants are kept only when filter options exist, so the result is null if every one
		// is skipped.
		if (domType == null || (parentEntityType.tagName == null && domType == superDomType)) {
			if (binding.isRestrictedTags)
				return null;
			
			if (superDomType.descendantEntityTypesByTagName.isEmpty()) 
				return null;
			
			Binding[] bindings = null;
			for (EntityTypeExt entityType : superDomType.descendantEntityTypesByTagName.values()) {
				String tagName = entityType.tagName;
				if (TestFlags.IS_SJR_UNIT_TEST && "RealEstate".equalsIgnoreCase(tagName)) // unit tests skip this entity type
					continue;
				else if (tagName == null && filterOptions == null)
					continue;
				bindings = ArrayUtil.appendElement(Binding.class, bindings, getEntityTypeBinding(binding, entityType, null, tagName, filterOptions, null, true, true, context));
			}
	
			return bindings;
		}
		
		// The parent's dom type is a sub-class of the super dom type
		if (domType != superDomType && superDomType.getJavaType().isAssignableFrom(domType.getJavaType())) {
			// Only a tagged subclass rewrites the binding, in place; an untagged one comes back
			// unchanged in a one-element array.
			String containerName = domType.tagName;
			if (containerName != null)
				binding = getEntityTypeBinding(binding, domType, null, containerName, filterOptions, null, true, false, context);
			return new Binding[] {binding};
		}
		return null;
	}
	

	public static Binding getEntityTypeBinding(Binding ancestorQueryBinding, Binding binding, Context context) {
		// Without an ancestor an upsert-mode binding is returned untouched; otherwise the binding
		// is its own ancestor, which also turns off container constants.
		if (ancestorQueryBinding == null) {
			if (binding.isUpsertMode)
				return binding;
			else
				ancestorQueryBinding = binding;
		}
		
		SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(binding.getDomType(false));
		String tagName = Builder.getUseAncestorQueryBindingTagName(sdmType, ancestorQueryBinding, ancestorQueryBinding == binding);
		IFilterOption[] filterOptions = Builder.getUseAncestorQueryBindingFilterOptions(sdmType, ancestorQueryBinding, ancestorQueryBinding == binding);
		// The ancestor's getter is reused unless the binding has a different getter, in which case
		// a query getter is derived.
		return getEntityTypeBinding(binding, binding.getDomType(), ancestorQueryBinding, tagName, filterOptions, binding.getter != null && ancestorQueryBinding.getter != binding.getter ? null : ancestorQueryBinding.getter, ancestorQueryBinding != binding, false, context);
	}
	
	public static Binding getEntityTypeBinding(Binding binding, DomTypeExt domType, Binding ancestorQueryBinding, String tagName, IFilterOption[] filterOptions, IGetter useGetter, boolean isAllowAddContainerConstantBinding, boolean isCopy, Context context) {
		// A null tag falls back to the dom type's tag by assignment inside the condition; only
		// with no tag and no filter options is the binding returned as is.
		if (tagName == null && (binding.getDomType() == null || (tagName = binding.getDomType().tagName) == null) && filterOptions == null)
			return binding;
		
		// Set before copying, so the incoming binding is marked resolved even when a copy is
		// returned.
		binding.isResolved = true;
		
		if (isCopy)
			binding = binding.copy();
		binding.getter = useGetter != null ? useGetter : CompleteQueryBinding.getQueryGetter((QueryGetter)binding.getter, domType, context.iVariant);
		if (domType instanceof EntityTypeExt)
			completeEntityTypeBinding(binding, ancestorQueryBinding, (EntityTypeExt)domType, tagName, filterOptions, isAllowAddContainerConstantBinding, context);
		return binding;
	}

	private static void completeEntityTypeBinding(Binding parentBinding, Binding ancestorQueryBinding, EntityTypeExt entityType, String tagName, IFilterOption[] filterOptions, boolean isAllowAddContainerConstantBinding, Context context) {
		if (isAllowAddContainerConstantBinding && entityType.tagName != null) 
			Builder.addContainerConstantBinding(parentBinding, ServiceMetamodelHelper.getContainerName(entityType.tagName));
		
		// The parent getter must be a QueryGetter here; nothing is completed when its accessor
		// works on whole entities.
		DataAccessor parentAccessor = ((QueryGetter)parentBinding.getter).accessor;

		if (parentAccessor.isUseEntity() || parentBinding.bindings == null)
			return;
		
		int n = parentBinding.bindings.length;
		for (int i = 0; i < n; i++) { // loop via all binding for parent
			Binding binding = parentBinding.bindings[i];
			// Attribute bindings, and any other child that is neither a getter-less join fetch nor
			// a plain QueryGetter child, go to completeEntityTypeAttrBinding.
			if (binding.isAttr)
				;
			else if (binding.isJoinFetch && binding.getter == null) {
				binding.getter = parentBinding.getter;
				continue;
			}
			else if (binding.getter instanceof QueryGetter && !(binding.getter instanceof QueryGetterExt)) {
				DomTypeExt domType = binding.getDomType();
				// A nested query child with no association to this entity is dropped unless it is
				// a join fetch; i and n step back so the shifted next element is not skipped.
				if (!(domType instanceof MappedSuperclassTypeExt) && !MetamodelHelper.hasAssociation(domType, entityType))
					if (binding.isJoinFetch)
						;
					else {
						parentBinding.bindings = ArrayUtil.removeElement(Binding.class, parentBinding.bindings, i);
						i--;
						n--;
						continue;
					}
				completeStubAttrBinding(parentBinding, binding, entityType, i, context);
				continue;
			}
			int nBindings = parentBinding.bindings.length;
			// false means element i was removed, so the index steps back; if the array grew, i and
			// n step forward by one to allow for the extra element.
			if (!completeEntityTypeAttrBinding(binding, parentBinding, parentAccessor, ancestorQueryBinding, entityType, tagName, filterOptions, isAllowAddContainerConstantBinding, i, context)) {
				i--;
				n--;
			} else if (parentBinding.bindings.length > nBindings) {
				i++;
				n++;
			}
		}
	}
	
	public static boolean completeEntityTypeAttrBinding(Binding binding, Binding parentBinding, DataAccessor parentAccessor, Binding ancestorQueryBinding, EntityTypeExt entityType, String tagName, IFilterOption[] filterOptions, boolean isAllowAddContainerConstantBinding, int i, Context context) {
		if (binding.sdmAttrName != null) {
			SdmType entitySdmType;
			// The entity SdmType comes from the parent's original SDM type name when that
			// resolves, else from the entity type.
			if (parentBinding.originalSdmTypeName != null && (entitySdmType = ServiceMetamodelHelper.getEntitySdmType(parentBinding.originalSdmTypeName)) != null)
				;
			else
				entitySdmType = ServiceMetamodelHelper.getSdmTypeByDomType(entityType);
			
			SdmAttr sdmAttr = binding.getSdmAttr(entitySdmType);
			
			if (filterOptions == null) // fall back to the parent's filter options
				filterOptions = parentBinding.filterOptions;
			
			AttrEntry attrEntry = AttrEntry.getAttrEntry(sdmAttr, entityType, tagName, filterOptions, context, false);
			// No entry means the attribute does not exist for this entity, tag and filters. An
			// ancestor order matching the target, with any prefix up to '&' stripped, triggers
			// assertNotExist labelled "Grouping attribute" for group or total orders, "Sorting
			// attribute" for sorts, else "Attribute" with the last flag true. The binding is then
			// removed and false returned.
			if (attrEntry == null) {
				if (ancestorQueryBinding != null && ancestorQueryBinding.orders != null) {
					for (BindingDef.Order order : ancestorQueryBinding.orders) {
						int iInternalAs = binding.target.indexOf("&");
						String target = iInternalAs != -1 ? binding.target.substring(iInternalAs + 1) : binding.target;
						if (order.isMatched(target)) {
							String s = order.isGroup() || order.isTotal() ? "Grouping" : (order.getSort() != null ? "Sorting" : null);
							Builder.assertNotExist(entitySdmType, entityType, binding.target, filterOptions, (s != null ? s + " a" : "A") + "ttribute", context, (s == null));
						}
					}
				}
				
				parentBinding.bindings = ArrayUtil.removeElement(Binding.class, parentBinding.bindings, i);
				return false;
			}
			if (attrEntry.checkQualifiers(entityType, filterOptions, context))
				binding.condParam = attrEntry.getCondParam(entityType, filterOptions, context);
			// A count binding may be inserted; the local index is bumped so the join-fetch
			// replacement below writes the slot that matches the grown array.
			int nBindings = parentBinding.bindings.length;
			CompleteQueryBinding.ensureAttrCountBinding(parentBinding, binding, attrEntry, context);
			if (parentBinding.bindings.length > nBindings)
				i++;
			binding.converterJavaTypeParm = sdmAttr.getConverterJavaType();
			
			binding.qualifiers = attrEntry.qualifiers;

			// domNames is one name or an array. A single undotted name is a direct attribute: an
			// existing getter is kept, otherwise an AttrGetter is built from the JPA attribute and
			// the component type resolved.
			if (!attrEntry.domNames.getClass().isArray())
				if (!((String)attrEntry.domNames).contains("."))
					if (binding.getter != null)
						return true;
					else {
						String attrName = (String)attrEntry.domNames;
						final Attribute<?, ?> attr = Builder.getAttr(entityType, attrName);
						binding.getter = Builder.getAttrGetter(attrName, attr, sdmAttr.getValueKeyValue(), attr != null ? MetamodelHelper.getEntityType(attr.getJavaType(), false) : null, entityType, null, context, false, ancestorQueryBinding);
						Builder.getAttrComponentType(binding, entitySdmType, entityType);
						return true;
					}
				else {
					// A dotted path is rebuilt as an attribute binding; a join fetch replaces the
					// child, otherwise it falls through, like the array case, to sub-binding
					// creation.
					Binding attrBinding = CompleteBuild.getAttrBinding(entityType, ancestorQueryBinding, null, binding.sdmAttrName, binding.sdmAttr, context, binding.aggregateFunction, binding.aggregateModifiers, binding.attrModifiers, filterOptions, tagName, binding.isExt);
					if (attrBinding.isJoinFetch) {
						parentBinding.bindings[i] = attrBinding;
						return true;
					}
				}
			Builder.addAttrBindingSubBindings(null, binding, attrEntry.linkDetails, attrEntry.domNames, entitySdmType, entityType, ancestorQueryBinding, binding.sdmAttrName, binding.sdmAttrName, binding.aggregateFunction, binding.aggregateModifiers, binding.attrModifiers, sdmAttr.getEnumJavaType(), sdmAttr.getQualifiers(), context, false);
			
		}
		else {
			// Without an SDM attribute name only a getter for "id" is handled, indexing the
			// entity's JPA id attribute in the parent accessor; a non-null getter must be an
			// AttrGetter.
			if (binding.getter != null && "id".equals(((AttrGetter)binding.getter).getAttrName())) {
				 final Attribute<?, ?> idAttr = MetamodelHelper.getIdAttribute(entityType.getJavaType());
				 parentAccessor.getIndex(idAttr.getName(), (AttrGetter)binding.getter, null);
			}
		}
		
		return true;
	}
	

	private static void completeStubAttrBinding(Binding parentBinding, Binding binding, EntityTypeExt entityType, int i, Context context) {
		// A stub child is rebuilt through a TYPE builder: slot i gets the builder's parent
		// binding, the new attribute binding goes under it, takes the stub's children, orders and
		// total flag, and is completed against the entity as its own ancestor.
		if (binding.sdmAttr != null && binding.isStub) {
			Builder parentBuilder = new Builder(BuilderBase.BuilderType.TYPE, null, parentBinding.target, parentBinding, ServiceMetamodelHelper.getSdmTypeByDomType(entityType), entityType, null, null, binding.target, context);
			parentBuilder.target = binding.target;
			Builder builder = (Builder)parentBuilder.getAttrBuilder(binding.target, true, false, false, false, false,  null, true);
			parentBinding.bindings[i] = builder.parentBuilder.binding;
			parentBinding.bindings[i].bindings = Binding.addBinding(parentBinding.bindings[i].bindings, builder.binding, false);
			builder.binding.bindings = binding.bindings;
			builder.binding.orders = binding.orders;
			builder.binding.isTotal = binding.isTotal;
			completeEntityTypeBinding(builder.binding, builder.binding, entityType, entityType.tagName, builder.binding.filterOptions, false, context);
		}
	}
	
	// Dom type of the super type's category with the parent's tag name, or the super type itself
	public static DomTypeExt getDomType(EntityTypeExt parentEntityType, DomTypeExt superDomType) {
		DomTypeExt domType = MetamodelHelper.getDomTypeByCategoryAndTagName(superDomType.categoryName, parentEntityType.tagName);
		return domType != null ? domType : superDomType;
	}
}
