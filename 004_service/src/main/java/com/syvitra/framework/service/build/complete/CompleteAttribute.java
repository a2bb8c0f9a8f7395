/*
 * Completes an attribute binding while service bindings are built: it wires the getter to its
 * parent accessor and registers the binding with the ancestor query binding. It then initialises
 * the converter and either completes explicit child bindings through CompleteBuild or expands a
 * component type through CompleteComponent. completeAttrBinding also hides default-order subtrees
 * and strips aggregates from components. completeAttrExtBinding handles AttrGetterExt bindings
 * whose parent is not a QueryGetterExt: it narrows the getter to the parent's domain type and, for
 * a parent query accessor that does not use entities, adds derived-annotation arguments.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataUpdateAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;

import java.util.HashSet;
import java.util.Set;

/**
 * Service bindings complete for attributes
 */
public abstract class CompleteAttribute {
    public static void completeAttrBinding(Binding[/*ancestor*/] ancestorNonQueryBindings, Binding ancestorQueryBinding, Binding ancestorCollectionQueryBinding,
                                    DataAccessor ancestorAccessor, DataUpdateAccessor ancestorUpdateAccessor, DataAccessor ancestorDataAccessor,
                                    Binding binding, Context context, boolean isAllowExpandComponentTypeBinding, boolean isAllowNonOrder) {
        // DB-total is false whenever there is no ancestor query binding, so both registration
        // tests below then fall into their non-total branches.
        boolean isDBTotal = (ancestorQueryBinding != null && ancestorQueryBinding.isDBTotal);

        // The AttrGetterExt branch only links the accessor and the attr-array flag; it never
        // registers the binding with the ancestor query binding.
        if (binding.getter instanceof AttrGetterExt) {
            ((AttrGetterExt) binding.getter).setParentAccessor(ancestorAccessor);
            if (isDBTotal) ((AttrGetterExt) binding.getter).setFromAttrArray(true);
        } else if (binding.getter instanceof AttrGetter) {
            if (isDBTotal) ((AttrGetter) binding.getter).setFromAttrArray(true);

            // The nearest ancestor is the last array element; a null array means no non-query
            // ancestor.
            Binding hierAncestorNonQueryBinding = ((ancestorNonQueryBindings != null) ?
                    ancestorNonQueryBindings[ancestorNonQueryBindings.length - 1] : null);
            if (ancestorDataAccessor != null) {
                // First registration (flags false, true), skipped for SQL-to-JSON; e.g. not
                // DB-total, nearest ancestor a component, binding not a component: the test fails
                // and nothing is added here.
                if (!context.isSQLToJSON && (
                        (!isDBTotal &&
                                (hierAncestorNonQueryBinding == null ||
                                        !hierAncestorNonQueryBinding.isComponent ||
                                        binding.isComponent))
                                ||
                                (isDBTotal &&
                                        !binding.isComponent))) {
                    ancestorQueryBinding.addAttrBinding(binding, ancestorNonQueryBindings, false, true);
                }
                // Second registration: e.g. not DB-total, nearest ancestor an ext component whose
                // sdmSubAttrName is null, fails; a binding that is an ext component with null
                // sdmSubAttrName passes the binding-side test.
                if (!isDBTotal &&
                        (hierAncestorNonQueryBinding == null ||
                                !hierAncestorNonQueryBinding.isComponent ||
                                (hierAncestorNonQueryBinding.isComponent &&
                                        (!hierAncestorNonQueryBinding.isExt ||
                                                hierAncestorNonQueryBinding.sdmSubAttrName != null)))
                                &&
                                (!binding.isComponent ||
                                        (binding.isExt &&
                                                binding.sdmSubAttrName == null))
                        ||
                        (isDBTotal &&
                                !binding.isComponent)) {
                    ancestorQueryBinding.addAttrBinding(binding, ancestorNonQueryBindings, true, context.isSQLToJSON && isAllowNonOrder);
                }
            }
        } else if (!binding.isAttr || binding.getter instanceof QueryGetter) {
            // Non-attr bindings and QueryGetter bindings stop here, before converter
            // initialisation and any child completion.
            return;
        }
        // The converter is set up before children are completed, so nested completion sees it in
        // place.
        binding.initConverter();
        // Explicit child bindings take precedence; component type expansion happens only without
        // them and when the caller allows it.
        if (binding.bindings != null) {
            CompleteBuild.completeBindings(binding, ancestorQueryBinding, ancestorCollectionQueryBinding,
                    ancestorNonQueryBindings, ancestorAccessor, ancestorUpdateAccessor, ancestorDataAccessor, context);
        } else if (binding.isComponent && isAllowExpandComponentTypeBinding) {
            CompleteComponent.completeComponentTypeBinding(ancestorNonQueryBindings,
                    ancestorQueryBinding,
                    ancestorCollectionQueryBinding,
                    ancestorAccessor,
                    ancestorUpdateAccessor,
                    ancestorDataAccessor,
                    binding,
                    null/*childBuilders*/,
                    context);
        }

        // A default-order binding and its whole subtree become hidden.
        if (binding.isDefaultOrder) completeDefaultOrderBinding(binding);
        // Components keep no aggregate function or count binding after completion.
        if (binding.isComponent && binding.aggregateFunction != null) {
            binding.aggregateFunction = null;
            binding.countBinding = null;
        }
    }

    static void completeDefaultOrderBinding(Binding binding) {
        binding.isHidden = true;
        if (binding.bindings == null) return;
        for (Binding childBinding : binding.bindings) completeDefaultOrderBinding(childBinding);
    }

    /**
     * Returns true when the binding was handled as an ext attribute, false when the caller must
     * treat it otherwise.
     */
    static boolean completeAttrExtBinding(Binding ancestorQueryBinding, Binding[/*ancestor*/] ancestorNonQueryBindings,
                                          Binding parentBinding, Binding binding, Context context) {
        if (binding.getter instanceof AttrGetterExt &&
                !(parentBinding.getter instanceof QueryGetterExt)) {
            MetamodelHelper.DomTypeExt parentDomType = parentBinding.getter.getDomType();
            Class<?> getterDomJavaType = ((AttrGetterExt) binding.getter).domJavaType;

            // if the getter dom type is a super class, use the parent dom type
            if (getterDomJavaType != parentDomType.getJavaType() &&
                    getterDomJavaType.isAssignableFrom(parentDomType.getJavaType())) {
                binding.getter = AttrGetterExt.getAttrGetterExt(parentDomType, null, binding.getter.getAttrName(), null, true, context);
                getterDomJavaType = parentDomType.getJavaType();
            }

            DataAccessor parentAccessor;
            // parentAccessor is assigned inside the condition, so it is only set, and only used,
            // when the parent getter is a QueryGetter.
            if (parentBinding.getter instanceof QueryGetter &&
                    !(parentAccessor = ((QueryGetter) parentBinding.getter).accessor).isUseEntity()) {
                AttrGetterExt<?, ?> attrGetterExt = (AttrGetterExt<?, ?>) binding.getter;
                String targetPath = CompleteProjection.getTargetPath(ancestorQueryBinding, ancestorNonQueryBindings, binding.target);

                // Keeps the prefix through the last dot: "a.b.c" becomes "a.b."; a path without a
                // dot is kept whole.
                int i = targetPath.lastIndexOf(".");
                if (i != -1)
                    targetPath = targetPath.substring(0, i + 1);

                // Filled by the first helper and read by the superclass pass, so that pass depends
                // on running second.
                Set<String> excludeSuperArgNames = new HashSet<>();
                DerivedAnnotationHelper.addDerivedAnnotationArgs(
                        ancestorQueryBinding, ancestorNonQueryBindings, binding, getterDomJavaType, attrGetterExt.getter,
                        parentAccessor, false, excludeSuperArgNames, context);

                String getterName = attrGetterExt.getter.getName();
                DerivedAnnotationHelper.processDerivedAnnotationsForSuperclasses(ancestorQueryBinding, ancestorNonQueryBindings, binding,
                        attrGetterExt.getter.getDeclaringClass(), getterName, parentDomType, parentAccessor, parentBinding.target,
                        targetPath, excludeSuperArgNames, context);
            }

            return true;
        }
        return false;
    }
}
