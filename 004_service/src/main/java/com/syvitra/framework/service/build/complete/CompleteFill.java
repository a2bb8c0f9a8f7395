/*
 * Turns a pending fill request on a Builder into an extra child builder whose sub-binding carries
 * the fill key target and date interval. It also records on the ancestor query binding the
 * attribute path of that fill key. processFill runs once per request, clearing the fill flag and
 * interval afterwards.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.util.DateIntervalUtil;

public abstract class CompleteFill {
	private static final String FQCN = CompleteFill.class.getName();
	public static void processFill(Builder builder, String fillTarget, Context context) {
		if (!builder.isFill)
			return;
		if (Binding.IS_LOG)
			MessageController.log(FQCN, 1000L, "SET FILL TARGET " + fillTarget + " ON " + builder, 10);
		addFillSubBinding(builder, fillTarget, builder.fillInteval, context);
		builder.isFill = false;
		builder.fillInteval = null;
	}

	private static void addFillSubBinding(Builder builder, String fillTarget, DateIntervalUtil.Interval fillInterval, Context context) {
		Binding binding;
		// The child builder shares the builder's type, parent, target and types; its sub-binding
		// keeps the join-fetch, hidden and result-filter settings.
		builder.childBuilders.add(new Builder(builder.builderType, builder.parentBuilder, builder.target, binding = Builder.createSubBinding("6FILL", builder.domType, null, builder.binding.isJoinFetch, builder.binding.isHidden, builder.binding.iResultFilterCond, context), builder.sdmType, builder.domType, builder.sdmComponentType, builder.componentType, builder.target, context));
		binding.fillKeyTarget = fillTarget;
		binding.fillInterval = fillInterval;
	}

	public static void setFillAttrPathName(Binding ancestorQueryBinding, Binding parentBinding, Binding binding, String fillAttrPathName) {
		// Only the binding targeted as fill key sets the path. With coalescing, the first call
		// gives "coalesce(T.a)" and the next strips the closing parenthesis to give
		// "coalesce(T.a,T.b)"; otherwise the path is overwritten.
		if (ancestorQueryBinding.fillKeyTarget != null && ancestorQueryBinding.fillKeyTarget.equals(binding.target)) {
			String pathName = ancestorQueryBinding.getDomType().typeName + "." + fillAttrPathName;
			if (parentBinding != null && parentBinding.isCoalesceBindings) {
				String prefix = ancestorQueryBinding.fillKeyAttrPathName == null ? "coalesce(" : 
					ancestorQueryBinding.fillKeyAttrPathName.substring(0, ancestorQueryBinding.fillKeyAttrPathName.length() - 1) + ",";
				ancestorQueryBinding.fillKeyAttrPathName = (prefix + pathName + ")");
			} else {
				ancestorQueryBinding.fillKeyAttrPathName = (pathName);
			}
		}
	}
}
