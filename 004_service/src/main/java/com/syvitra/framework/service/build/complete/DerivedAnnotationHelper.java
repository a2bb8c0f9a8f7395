/*
 * Turns the argument names of a Derived annotation on a getter into projected attributes of an
 * ancestor query, so the values a derived getter needs are loaded with that query. Each argument
 * is resolved to its owning dom type, following dotted paths through associations that are
 * registered on the ancestor's data accessor, checked to exist, then recorded as a projection
 * index and a fill path on the binding. The superclass walk repeats this for the same getter name
 * on each mapped superclass, sharing one set of excluded names, so an argument prefixed with a
 * minus sign at one level suppresses that argument on higher levels.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.annotation.Derived;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.domx.proxy.MetamodelExtHelper;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

import java.lang.reflect.Method;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

/**
 * DerivedAnnotationHelper processes derived annotations.
 */
public abstract class DerivedAnnotationHelper {
    private static final String FQCN = DerivedAnnotationHelper.class.getName();

    private static final String EXCLUDE_SUPER_ARG_PREFIX = "-";

    /**
     * Does nothing when the method has no Derived annotation. excludeSuperArgNames is both read
     * and written, so callers must pass one mutable set shared by the subclass and its
     * superclasses.
     */
    public static void addDerivedAnnotationArgs(Binding ancestorQueryBinding, Binding[] ancestorNonQueryBindings, Binding binding, Class<?> getterDomJavaType, Method method, DataAccessor ancestorDataAccessor, boolean isSuper, Set<String> excludeSuperArgNames, Context context) {
        Derived derivedAnnotation = method.getAnnotation(Derived.class);
        if (derivedAnnotation == null)
            return;
        // find domType where this method is defined
        MetamodelHelper.DomTypeExt ancestorDomType = ancestorQueryBinding.getDomType();
        MetamodelHelper.DomTypeExt getterDomType = MetamodelHelper.getDomType(getterDomJavaType, false);

        // Arguments of a getter whose dom type differs from the ancestor's are prefixed with that
        // type's canonical simple name and a dot for projection and fill; the unprefixed name is
        // still used to resolve the attribute.
        String prefix = getterDomType != null && getterDomType != ancestorDomType ? PathNameUtil.getCanonicalName(getterDomJavaType.getSimpleName()) + "." : "";
        // Minus-prefixed arguments are only recorded for exclusion and never projected; with
        // isSuper true, any recorded name is skipped.
        for (String argName : derivedAnnotation.arguments())
            if (argName.startsWith(EXCLUDE_SUPER_ARG_PREFIX))
                excludeSuperArgNames.add(argName.substring(EXCLUDE_SUPER_ARG_PREFIX.length()));
            else if (isSuper && excludeSuperArgNames.contains(argName)) {
                if (Binding.IS_LOG)
                    MessageController.log(FQCN, 1001L, "SKIP DERIVED ARG " + " " + argName + " for " + method.getDeclaringClass().getSimpleName(), 10);
            } else {
                boolean isPath = argName.contains(".");
                String attrName = isPath ? argName.substring(argName.lastIndexOf(".") + 1) : argName;
                // A dotted path is resolved from the ancestor's dom type and may add associations;
                // a plain name belongs to the getter's own type.
                Class<?> domJavaType = isPath ? addDerivedAnnotationArg(ancestorDomType, argName, ancestorDataAccessor, CompleteProjection.getTargetPath(ancestorQueryBinding, ancestorNonQueryBindings, prefix + argName)) : getterDomJavaType;
                MetamodelHelper.DomTypeExt domType = MetamodelHelper.getDomType(domJavaType, false);

                // A plain name on a getter type with no dom type falls back to the ancestor's dom
                // type.
                if (!isPath && domType == null) {
                    domType = ancestorQueryBinding.getDomType();
                    domJavaType = domType.getJavaType();
                }

                // An argument not found in the resolved type throws IllegalArgumentException
                // naming the type and its container.
                if (domType.getAttribute(attrName) == null)
                    throw new IllegalArgumentException("Attribute " + (isPath ? " path " : "") + "[" + argName + "] not found in [" + ServiceMetamodelHelper.getSdmTypeByDomType(domType).getName() + " " + Builder.getContainerLogName(domType, context) + "]");

                AttrGetter argGetter = new AttrGetter(argName, domJavaType);
                CompleteProjection.setProjectionIndex(ancestorQueryBinding, ancestorDataAccessor, binding, ancestorNonQueryBindings, prefix + argName, argGetter, null, true);
                CompleteFill.setFillAttrPathName(ancestorQueryBinding, null, binding, prefix + argName);
            }
    }

    /**
     * Walks each dotted segment, e.g. customer.address.city: customer is found and its dom type
     * registered as an association from the current type, address likewise, and at city the java
     * type of the type that owns city is returned. Returns null when a segment is not an attribute
     * or a non-final segment has no dom type; associations added before that stay on the accessor.
     */
    static Class<?> addDerivedAnnotationArg(MetamodelHelper.DomTypeExt domType, String attrPathName, DataAccessor parentDataAccessor, String targetPath) {
        Attribute<?, ?> attr;
        String[] names = attrPathName.split("\\.");
        int n = names.length;
        for (int i = 0; i < n; i++) {
            attr = domType.getAttribute(names[i]);
            if (attr == null)
                return null;
            else if (i == n - 1)
                return domType.getJavaType();
            MetamodelHelper.DomTypeExt attrDomType = MetamodelHelper.getDomType(attr, false);
            if (attrDomType == null)
                return null;
            else {
                if (Binding.IS_LOG)
                    MessageController.log(FQCN, 1000L, "ADD PROJECTION ASSOCIATION " + domType.getJavaType().getSimpleName() + " -> " + attrDomType.getJavaType().getSimpleName(), 10);
                parentDataAccessor.addAssociation(domType.getJavaType(), attrDomType.getJavaType(), ReflectionUtil.getSetter(domType.getJavaType(), (Method) attr.getJavaMember()),
                        attr.getName(), targetPath);
                domType = attrDomType;
            }
        }
        return domType.getJavaType();
    }

    static void processDerivedAnnotationsForSuperclasses(Binding ancestorQueryBinding, Binding[] ancestorNonQueryBindings,
                                                                 Binding binding, Class<?> javaType, String getterName,
                                                                 MetamodelHelper.DomTypeExt parentDomType, DataAccessor parentAccessor, String parentTarget,
                                                                 String targetPath, Set<String> excludeSuperArgNames, Context context) {

        // Recurses one superclass at a time and stops at the first superclass whose simple name
        // maps to no dom type.
        Class<?> superJavaType = javaType.getSuperclass();
        // Get superclass domext
        MetamodelHelper.DomTypeExt superDomType = MetamodelHelper.getDomType(MetamodelExtHelper.getDomTypeNameByDomxTypeName(superJavaType.getSimpleName(), false), false);
        if (superDomType == null)
            return;
        // A superclass without this getter adds no arguments, but the walk still continues above
        // it.
        Method getter = DomxHelper.getMethod(superDomType, getterName, context.iVariant, context.hasVariants, false);
        if (getter != null)
            addDerivedAnnotationArgs(ancestorQueryBinding, ancestorNonQueryBindings, binding, getter.getDeclaringClass(), getter, parentAccessor, true, excludeSuperArgNames, context);
        processDerivedAnnotationsForSuperclasses(ancestorQueryBinding, ancestorNonQueryBindings, binding, superJavaType, getterName, parentDomType, parentAccessor, parentTarget, targetPath, excludeSuperArgNames, context);

    }
}
