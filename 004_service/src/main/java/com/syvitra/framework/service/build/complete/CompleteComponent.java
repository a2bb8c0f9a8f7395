/*
 * Expands a component-typed binding into child attribute bindings, one per selected attribute of
 * the component's SdmType, each appended to the parent's bindings array.
 * completeComponentTypeBinding resolves the SdmType, chooses which attributes to expand and flags
 * the parent. It then builds each child through getComponentChildBinding. For relational bindings
 * each child is then completed by CompleteOrders and CompleteAttribute, and when the context has a
 * dapiBuilder each child is also registered there.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataUpdateAccessor;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

public abstract class CompleteComponent {
	
	public static void completeComponentTypeBinding(Binding[] ancestorNonQueryBindings, Binding ancestorQueryBinding,  Binding ancestorCollectionQueryBinding, DataAccessor ancestorAccessor, DataUpdateAccessor ancestorUpdateAccessor, DataAccessor ancestorDataAccessor, Binding binding, SdmType sdmType, Context context) {
		Class<?> targetAttrJavaType;
		DomTypeExt domType = null;
		// Without a given SdmType one is derived from the getter's return Java type through its
		// dom type; a null at any step leaves the binding uncompleted.
		if (sdmType == null) {
			targetAttrJavaType = binding.getAttrGetterReturnJavaType();
			if (targetAttrJavaType == null)
				return;
			domType = MetamodelHelper.getDomType(targetAttrJavaType);
			if (domType == null)
				return;
			sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
			if (sdmType == null)
				return;
		}
		else
			if (!binding.isNoSql())
				domType = binding.isNoSql() ? null : MetamodelHelper.getDomType(sdmType.getDomJavaType());
		
		SdmAttr defaultAttr = binding.isExt ? sdmType.getDefaultAttr() : null;
		
		SdmAttr useSdmAttr = binding.sdmSubAttrName != null ? sdmType.getAttr(binding.sdmSubAttrName) : null;
		
		// With no named sub-attribute, a non-extended NoSQL binding that already has children is
		// left alone. Otherwise it takes the default attribute, and if there is none it is
		// switched to extended. Relational bindings fall back to the first attribute.
		if (useSdmAttr == null) {
			if (binding.isNoSql() && !binding.isExt && binding.bindings != null)
				return;
			useSdmAttr = binding.isNoSql() && !binding.isExt ? sdmType.getDefaultAttr() : null;
			if (useSdmAttr == null) {
				if (binding.isNoSql() && !binding.isExt)
					binding.isExt = true;
				
				useSdmAttr = sdmType.getFirstAttr();
			}
		}
		
		if (!binding.isExt && !binding.isNoSql())
			binding.isHidden = true;

		for (SdmAttr sdmAttr : sdmType.getAttrs()) {
			boolean isNestedComponent = sdmAttr != useSdmAttr;
			// Only an extended binding without a sub-attribute name expands every attribute;
			// others keep only useSdmAttr, and isNestedComponent then serves as permission to
			// correct the aggregate function.
			if ((!binding.isExt || binding.sdmSubAttrName != null) && sdmAttr != useSdmAttr) 
				continue;
			Binding childBinding = getComponentChildBinding(ancestorNonQueryBindings, binding, domType, sdmType, sdmAttr, isNestedComponent, context);
			if (context.dapiBuilder != null) {
				// The entry's parent is the ancestor query binding when its getter is a
				// QueryGetter, else ancestorQueryBinding.
				Binding parentBinding = ancestorNonQueryBindings != null ? CompleteProjection.getUseAncestorQueryBinding(ancestorNonQueryBindings) : null;	
				context.dapiBuilder.addComponentEntry(ancestorQueryBinding, parentBinding != null && parentBinding.getter instanceof QueryGetter ? parentBinding : ancestorQueryBinding, binding, childBinding);
			}
			if (sdmAttr == defaultAttr)
				childBinding.isComponentDefaultAttr = true;
			// NoSQL children need nothing more here; relational ones get parent orders before
			// attribute completion.
			if (!binding.isNoSql()) {
				CompleteOrders.completeParentOrdersForAttrBinding(binding, ancestorCollectionQueryBinding, ancestorDataAccessor, childBinding, binding.target);
				CompleteAttribute.completeAttrBinding(CompleteBuild.getUseAncestorNonQueryBindings(ancestorNonQueryBindings, childBinding), ancestorQueryBinding, ancestorCollectionQueryBinding, ancestorAccessor, ancestorUpdateAccessor, ancestorDataAccessor, childBinding, context, false, !(binding.getter instanceof AttrGetterExt));
			}
		}
	}
	
	public static Binding getComponentChildBinding(Binding[] ancestorNonQueryBindings, Binding binding, DomTypeExt domType, SdmType sdmType, SdmAttr sdmAttr, boolean isAllowToCorrectAggregateFunction, Context context) {
		Binding childBinding = binding.isNoSql() ? Builder.createAttrBindingWithNoSQLBinding(binding.isExt ? sdmAttr.sdmName : null, sdmType, sdmAttr, binding.attrModifiers, false, null, false, context) : (Binding)Builder.getAttrBindingOrBuilders(null, sdmType, domType, null, null, sdmAttr, sdmAttr.sdmName, sdmAttr.sdmName, binding.aggregateFunction, isAllowToCorrectAggregateFunction, binding.aggregateModifiers, binding.attrModifiers, binding.filterOptions, binding.tagName, context, false, false, true, null, false, false, false, false);
		// The parent's converter and its Java type parameter are inherited only when the child has
		// none.
		if (childBinding.converter == null && binding.converter != null) {
			childBinding.converter = binding.converter;
			childBinding.converterJavaTypeParm = binding.converterJavaTypeParm;
		}
		// The child takes the parent's target only when neither the parent nor any ancestor
		// binding is extended.
		if (!binding.isExt && (ancestorNonQueryBindings == null || !isHasExtBinding(ancestorNonQueryBindings)))
			childBinding.target = binding.target;
		binding.bindings = ArrayUtil.appendElement(Binding.class, binding.bindings, childBinding);
		return childBinding;
	}
	private static boolean isHasExtBinding(Binding[] bindings) {
		if (bindings == null)
			return false;
		for (Binding binding : bindings)
			if (binding.isExt)
				return true;
		return false;
	}
}
