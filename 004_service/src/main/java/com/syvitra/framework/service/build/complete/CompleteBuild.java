/*
 * Turns a tree of parsed bindings into a complete binding tree by resolving entity types, query
 * and join-fetch structure, attribute expansions, orders, default limits, upsert associations and
 * aggregation rules. The public entry point first folds combinable filtered sub bindings together,
 * then descends recursively. At each level the target and domain type are registered in the shared
 * Context, the children are merged and normalised, each child is completed in doCompleteBindings,
 * and then the binding itself and its NoSQL parts are finished. Upsert bindings look up associated
 * targets in that Context, so they can link only to types whose bindings have already been
 * registered. Errors in the binding structure are raised as exceptions with a readable message.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.MappedSuperclassTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.TransientAssociation;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.BindingDef.AggregateModifiers;
import com.syvitra.framework.service.binding.BindingDef.AttrModifiers;
import com.syvitra.framework.service.binding.ConstantBinding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataAccessorHelper;
import com.syvitra.framework.service.dao.DataUpdateAccessor;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.AttrSetter;
import com.syvitra.framework.service.handlers.CachedAssociationGetter;
import com.syvitra.framework.service.handlers.CachedLinkedGetter;
import com.syvitra.framework.service.handlers.IGetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.handlers.QuerySetter;
import com.syvitra.framework.service.metamodel.AttrEntry;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmParam;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.nosql.CompleteNoSQLBindings;
import com.syvitra.framework.service.shared.domx.IFilterOption;
import com.syvitra.framework.service.shared.domx.IFilterOptionAdapter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

/**
 * Completes bindings based on metamodel and MergeBindings.
 */
public abstract class CompleteBuild {
    /**
     * Class name passed as the log source to MessageController.
     */
    private static final String FQCN = CompleteBuild.class.getName();

    /**
     * Traverses bindings and completes them
     * @return completed binding structure
     */
    public static Binding completeBindings(Binding parentBinding, Context context) {

        // Sub bindings are combined before the recursive completion, so completion sees only the
        // sub bindings that survive combining.
        if (Binding.IS_LOG && parentBinding != null) parentBinding.log("PRE-BINDINGS:  ", true);
        combineSubBindings(parentBinding, context);

        // Root call: no ancestor query, collection query, non-query chain or accessors exist yet,
        // so every ancestor argument is null.
        completeBindings(parentBinding, null, null, null, null, null, null, context);

        // Checked after completion because completion can drop empty, not-applicable or
        // entity-typed children; a root left without children is rejected.
        if (parentBinding == null || parentBinding.bindings.length == 0) {
            throw new IllegalArgumentException("Empty");
        }

        // Skip-top handling runs only outside SQL-to-JSON mode; in that mode target path sequence
        // numbers are created instead, below.
        if (!context.isSQLToJSON)
            CompleteSkipTop.completeSkipTop(parentBinding, false);

        if (Binding.IS_LOG && parentBinding != null) parentBinding.log("BINDINGS:  ", false);

        if (context.isSQLToJSON && parentBinding != null)
            parentBinding.createTargetPathSequenceNumbers(null, "", 0, context);

        return parentBinding;
    }

    /**
     * When combining is enabled, folds every combinable sub binding under one key into the first
     * combinable one, then repeats for each collection child. A sub binding is combinable when it
     * has filter options, its first filter option is not marked non-combinable, and no polymorphic
     * attribute of the binding is qualified by those options. Example: combinable A, B and C under
     * one key leave only A, whose filter options become those of A, B and C in order, and whose
     * accessor's filter option adapter absorbs the adapters of B and C.
     */
    private static void combineSubBindings(Binding binding, Context context) {
        if (!Binding.IS_COMBINE_FILTERS) return;

        Map<String,Binding[]> useSubBindingsByKey = new HashMap<String, Binding[]>();
        for (Map.Entry<String,Binding[]> entry: binding.subBindingsByKey.entrySet()) {
            Binding[] useSubBindings = null;
            Binding combinedSubBinding = null;
            for (Binding subBinding: entry.getValue()) {
                if (subBinding.filterOptions != null && !FilterOptionHandler.isNotCombineFilterOption(
                        subBinding.filterOptions[0]) && !isExistPolymorphicAttr(binding, subBinding, context)) {
                    if (combinedSubBinding != null) {
                        //Merge filter options into the first combinable sub binding
                        combinedSubBinding.filterOptions = ArrayUtil.mergeArrays(IFilterOption.class,
                                combinedSubBinding.filterOptions, subBinding.filterOptions);

                        ((QueryGetter)(combinedSubBinding.getter)).accessor.filterOptionAdapter.mergeWith(
                                ((QueryGetter)(subBinding.getter)).accessor.filterOptionAdapter, true);
                        // A merged sub binding is not added to the result.
                        continue;
                    } else combinedSubBinding = subBinding;
                }
                // The first combinable sub binding also falls through to here, so it keeps its
                // position; non-combinable ones keep their original order.
                useSubBindings = ArrayUtil.appendElement(Binding.class, useSubBindings, subBinding);
            }
            if (useSubBindings != null) useSubBindingsByKey.put(entry.getKey(), useSubBindings);
        }
        // The map is rebuilt, so a key whose array was empty disappears.
        binding.subBindingsByKey = useSubBindingsByKey;

        if (binding.bindings == null) return;
        // Only collection children are descended into; the sub bindings of other children stay
        // uncombined.
        for (Binding childBinding: binding.bindings)
            if (childBinding.isCollection) combineSubBindings(childBinding, context);
    }

    //Polymorphic attribute qualified by the sub binding's filter options gets its condition param set
    private static boolean isExistPolymorphicAttr(Binding binding, Binding subBinding, Context context) {
        // Searches depth first. Non-attribute children are searched recursively, and attribute
        // children are tested when their AttrEntry has child entries. A match has a side effect:
        // the matching attribute binding gets its condParam, so the caller learns that the sub
        // binding must stay separate and the condition parameter is already wired.
        if (binding.bindings == null) return false;
        for (Binding childBinding: binding.bindings) {
            if (!childBinding.isAttr) {
                if (isExistPolymorphicAttr(childBinding, subBinding, context)) return true;
            } else if (childBinding.sdmAttr != null) {
                AttrEntry attrEntry = childBinding.sdmAttr.getAttrEntry();
                if (attrEntry != null && attrEntry.childAttrEntries != null) {
                    // The AttrEntry test uses the domain type of the current level, not the domain
                    // type of the attribute child.
                    boolean isExist = isExistPolymorphicAttr(binding, subBinding, attrEntry, context);
                    if (isExist) {
                        childBinding.condParam = getCondParam(binding, subBinding, attrEntry, context);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when any child AttrEntry accepts the sub binding's filter options as qualifiers for the
     * given domain type.
     */
    private static boolean isExistPolymorphicAttr (Binding binding, Binding subBinding,
                                                   AttrEntry attrEntry, Context context) {
        for (AttrEntry childAttrEntry: attrEntry.childAttrEntries) {
            if (childAttrEntry.checkQualifiers(binding.getDomType(), subBinding.filterOptions, context))
                return true;
        }
        return false;
    }

    /**
     * Returns the condition parameter of the first child AttrEntry that yields one for these
     * filter options, or null when none does.
     */
    private static SdmParam getCondParam(Binding binding, Binding subBinding,
                                         AttrEntry attrEntry, Context context) {
        for (AttrEntry childAttrEntry: attrEntry.childAttrEntries) {
            SdmParam condParam = childAttrEntry.getCondParam(binding.getDomType(), subBinding.filterOptions, context);
            if (condParam != null) return condParam;
        }
        return null;
    }

    /**
     * Completes one level and, through doCompleteBindings, every level below it. The order of
     * steps is fixed: the target and domain type are registered in the Context first, the children
     * are merged and normalised, each child is completed against the ancestor arguments, and only
     * then is the binding itself finished by completeBinding and by the NoSQL pass.
     */
    public static Binding completeBindings(Binding parentBinding, Binding ancestorQueryBinding,
                                           Binding ancestorCollectionQueryBinding, Binding[] ancestorNonQueryBindings,
                                           DataAccessor ancestorAccessor, DataUpdateAccessor ancestorUpdateAccessor,
                                           DataAccessor ancestorDataAccessor, Context context) {
        DomTypeExt domType = parentBinding.getDomType();
        if (domType != null) {
            context.addObjectByTarget(parentBinding.target, domType);
            context.addTargetByDomJavaTypeName(domType.getJavaTypeName(), parentBinding.target);
        }
        Binding[] bindings = MergeBindings.mergeBindings(parentBinding.bindings, context);
        completeBindings(parentBinding, bindings, context);

        doCompleteBindings(parentBinding, ancestorQueryBinding, ancestorCollectionQueryBinding,
                ancestorNonQueryBindings, ancestorAccessor, ancestorUpdateAccessor, ancestorDataAccessor, context);
        completeBinding(parentBinding, context);

        CompleteNoSQLBindings.completeBindings(parentBinding, context);
        return parentBinding;
    }

    /**
     * Rebuilds parentBinding.bindings from the given array. Each binding is first normalised
     * (relate turned into upsert, target prefix removed) and then expanded by
     * MergeBindings.mergeSubBindings, whose results are appended in input order. A null array
     * leaves parentBinding.bindings unchanged.
     */
    public static void completeBindings(Binding parentBinding, Binding[] bindings, Context context) {
        if (bindings == null) return;

        Binding[] resultBindings = null;

        for (Binding binding: bindings) {
            completeRelate(binding);
            removeTargetPrefix(binding);
            resultBindings = BindingDef.addBindings(resultBindings, MergeBindings.mergeSubBindings(binding, context),
                    false);
        }
        if (BindingDef.IS_LOG) MessageController.log(FQCN, 1000L,
                "Add bindings " + Arrays.toString(resultBindings) + " TO " + parentBinding, 10);

        parentBinding.bindings = resultBindings;
    }

    /**
     * Completes the children of parentBinding in passes. The first pass sorts each original child:
     * query or update bindings go to CompleteQueryBinding, an ALL attribute is expanded into every
     * attribute of the parent's type, join-fetch and cached-getter children are recursed into, and
     * anything else is copied. Later passes run over the collected result: attribute extensions,
     * fill paths and upsert associations; then coalesce and count orders, attribute completion,
     * target uniqueness and default top; then count binding, upsert defaults, empty removal,
     * projection, keys, rollup and aggregation checks.
     */
    public static void doCompleteBindings(Binding parentBinding, Binding ancestorQueryBinding,
                                          Binding ancestorCollectionQueryBinding, Binding[] ancestorNonQueryBindings,
                                          DataAccessor ancestorAccessor, DataUpdateAccessor ancestorUpdateAccessor,
                                          DataAccessor ancestorDataAccessor, Context context) {
        Binding[] originalParentBindings = parentBinding.bindings;
        int nOriginalBindings = originalParentBindings != null ? originalParentBindings.length : 0;

        // resultBindings starts with one slot per original child, and nResultBindings counts the
        // filled slots. Each direct write is preceded by a growth check, with the ALL expansion
        // reserving room for all its names at once, and the spare tail is cut off after the loop.
        Binding[] resultBindings = new Binding[nOriginalBindings];
        int nResultBindings = 0;

        for (int iOriginalBinding = 0, n = nOriginalBindings; iOriginalBinding < n; iOriginalBinding++) {
            Binding binding = originalParentBindings[iOriginalBinding];
            // Computed from the original child, before it may be replaced by its entity-type
            // binding; it is null for a query or constant child.
            Binding[] useAncestorNonQueryBindings = getUseAncestorNonQueryBindings(ancestorNonQueryBindings, binding);
            // Join-fetch children and children read through cached association or linked getters
            // take the else branch, which recurses into them; every other child is sorted here.
            if (!binding.isJoinFetch && !(binding.getter instanceof CachedAssociationGetter) &&
                    !(binding.getter instanceof CachedLinkedGetter)) {

                //BindingDef is query or update
                if (((binding.getter instanceof QueryGetter) && (!(binding.getter instanceof QueryGetterExt) ||
                        ((QueryGetterExt)binding.getter).isDomOrDomxType)) || binding.setter instanceof QuerySetter) {
                    // A typed binding without child bindings throws here, except in a compound
                    // builder, where assertEmptyTypeBinding returns false and the binding is
                    // skipped. A binding whose filter adapter lacks a required option is skipped
                    // as well.
                    if (assertEmptyTypeBinding(binding, context) && !hasNotApplicableFilterOption(binding)) {
                        // The binding may be replaced by an entity-type specific one, so the
                        // parent link and all later calls use the returned object.
                        binding = CompleteEntity.getEntityTypeBinding(ancestorQueryBinding, binding, context);

                        binding.parentBinding = parentBinding;

                        // CompleteQueryBinding may reallocate the array and add any number of
                        // bindings, so it returns both values as an Object[]: the new array and
                        // the new count.
                        Object[] result = CompleteQueryBinding.completeQueryBinding(parentBinding, originalParentBindings,
                                ancestorQueryBinding, ancestorCollectionQueryBinding, ancestorAccessor,
                                ancestorUpdateAccessor, ancestorDataAccessor, resultBindings, nResultBindings,
                                binding, context);
                        resultBindings = (Binding[])result[0];
                        nResultBindings = (Integer)result[1];
                        setDefaultTop(parentBinding, binding);
                    }
                    //Expand "ALL" into all attributes of the type
                } else if (binding.isAttr && "ALL".equalsIgnoreCase(binding.attrName)) {
                    // The parent getter decides where the attribute names come from. A
                    // QueryGetterExt means a complex (domx) Java type; otherwise the parent must
                    // hold a plain QueryGetter, whose domain type is used. domType stays null in
                    // the domx case, which getAttrBinding takes as the cue to look up by Java
                    // type.
                    QueryGetterExt queryGetterExt = parentBinding.getter instanceof QueryGetterExt ?
                            (QueryGetterExt)parentBinding.getter : null;
                    DomTypeExt domType = queryGetterExt == null ?
                            ((QueryGetter)parentBinding.getter).getDomType() : null;
                    List<String> attrNames = queryGetterExt == null ?
                            ServiceMetamodelHelper.getSdmAttrNamesByDomType(domType) :
                            ServiceMetamodelHelper.getSdmAttrNamesByDomxJavaType(queryGetterExt.javaType);
                    if (attrNames != null) {
                        // Room for every expanded name is reserved here because the join-fetch and
                        // plain branches below write without their own check. Example: 2 filled
                        // slots in an array of 3 and 4 names grow the array to 6.
                        if (nResultBindings + attrNames.size() > resultBindings.length)
                            resultBindings = Arrays.copyOf(resultBindings, nResultBindings + attrNames.size());
                        for (String attrName: attrNames) {
                            Binding childBinding = getAttrBinding(domType, ancestorQueryBinding,
                                    queryGetterExt !=null ? queryGetterExt.javaType :null, attrName,
                                    null, context, null, null, null,
                                    binding.filterOptions, binding.tagName, false);
                            // An attribute whose target is an entity type yields null and is not
                            // expanded.
                            if (childBinding == null) continue;

                            //Attrext might be a domx (complex type) or dom (entity type)
                            //Need to complete child binding attribute in this case
                            if (childBinding.getter instanceof QueryGetterExt &&
                                    ServiceMetamodelHelper.getSdmTypeByDomxJavaType(
                                            ((QueryGetterExt)childBinding.getter).javaType) != null) {

                                SdmType tempSdmType = ServiceMetamodelHelper.getSdmTypeByDomxJavaType(
                                        ((QueryGetterExt)childBinding.getter).javaType);
                                List<SdmAttr> tempAttrs = tempSdmType.getAttrs();
                                // One slot per attribute of the complex type; null entries from
                                // entity-typed attributes are removed by removeEmptyBindings.
                                Binding[] tempResultBindings = new Binding[tempAttrs.size()];
                                int i = 0;
                                for (SdmAttr eachTempAttr: tempAttrs) {
                                    Binding tempChildBinding = getAttrBinding(
                                            domType, childBinding, childBinding.getter != null ?
                                            ((QueryGetterExt) childBinding.getter).javaType : null,
                                            eachTempAttr.sdmName, null, context,
                                            null, null, null, binding.filterOptions, binding.tagName, false);
                                    tempResultBindings[i++] = tempChildBinding;
                                }

                                childBinding.bindings = removeEmptyBindings(tempResultBindings);
                            }

                            // An expanded join-fetch attribute shares the parent's getter. It is
                            // completed at once, with itself as the ancestor query binding and the
                            // parent as the ancestor collection query binding.
                            if (childBinding.isJoinFetch) {
                                childBinding.getter = parentBinding.getter;
                                doCompleteBindings(childBinding, childBinding, parentBinding,
                                        useAncestorNonQueryBindings, ancestorAccessor, ancestorUpdateAccessor,
                                        ancestorDataAccessor, context);
                                resultBindings[nResultBindings++] = childBinding;
                            } else if (childBinding.getter instanceof QueryGetter) {
                                Object[] result = CompleteQueryBinding.completeQueryBinding(parentBinding,
                                        originalParentBindings, ancestorQueryBinding, ancestorCollectionQueryBinding,
                                        ancestorAccessor, ancestorUpdateAccessor, ancestorDataAccessor, resultBindings,
                                        nResultBindings, childBinding, context);
                                resultBindings = (Binding[])result[0];
                                nResultBindings = (Integer)result[1];
                            } else resultBindings[nResultBindings++] = childBinding;
                        }
                    }
                    //Not show CONTAINER
                } else if (!(binding instanceof ConstantBinding) || !"CONTAINER".equals(binding.target)
                        || parentBinding.isShowContainer()) {
                    if (nResultBindings >= resultBindings.length)
                        resultBindings = Arrays.copyOf(resultBindings, nResultBindings + 1);
                    resultBindings[nResultBindings++] = binding;
                }
            } else {
                // A join-fetch child whose type is a mapped superclass gets the concrete type
                // resolved against the ancestor query's entity type. It also records the current
                // ancestor query binding.
                if (binding.isJoinFetch) {
                    DomTypeExt domType = binding.getDomType();
                    if (domType instanceof MappedSuperclassTypeExt)
                        binding.domType = CompleteEntity.getDomType(
                                (EntityTypeExt)ancestorQueryBinding.getDomType(), domType);
                    //Join fetch binding uses the parent's getter
                    binding.getter = parentBinding.getter;
                    binding.ancestorQueryBinding = ancestorQueryBinding;
                }

                // Only children that still have child bindings after entity-type resolution are
                // kept and recursed into; the others are left out of the result.
                if (assertEmptyTypeBinding(binding, context)) {
                    binding = CompleteEntity.getEntityTypeBinding(ancestorQueryBinding, binding, context);
                    if (binding.bindings != null) {
                        Binding originalBinding = binding;
                        if (nResultBindings >= resultBindings.length)
                            resultBindings = Arrays.copyOf(resultBindings, nResultBindings + 1);
                        // When removeShellBinding collapses a shell, both the stored element and
                        // the local variable become its single join-fetch child.
                        resultBindings[nResultBindings++] = binding = removeShellBinding(ancestorQueryBinding, binding);

                        // Join source: the parent itself when it is not an attribute; otherwise
                        // the second-to-last non-query ancestor when there are more than two, and
                        // else the ancestor query binding.
                        if (binding.isJoinFetch)
                            CompleteQueryBinding.addJoin(ancestorQueryBinding,
                                    !parentBinding.isAttr? parentBinding :
                                            (ancestorNonQueryBindings.length > 2?
                                                    ancestorNonQueryBindings[ancestorNonQueryBindings.length - 2] :
                                                    ancestorQueryBinding), binding);

                        // A join-fetch child stays inside the current ancestor query and
                        // collection query. A cached-getter child starts its own, becoming both.
                        // The non-query chain is recomputed only when the shell was collapsed, and
                        // the accessors come from the child itself.
                        completeBindings(binding,
                                binding.isJoinFetch? ancestorQueryBinding : binding,
                                binding.isJoinFetch? ancestorCollectionQueryBinding : binding,
                                //Keep join chain
                                binding == originalBinding? useAncestorNonQueryBindings :
                                        getUseAncestorNonQueryBindings(ancestorNonQueryBindings, binding),
                                Builder.getAccessor(binding),
                                Builder.getUpdateAccessor(binding),
                                ancestorDataAccessor,
                                context);
                    }
                }
            }
        }

        // Cuts off the unused tail so the later passes iterate only filled slots.
        if (resultBindings.length > nResultBindings)
            resultBindings = Arrays.copyOf(resultBindings, nResultBindings);

        //Perform after query bindings are added
        for (Binding binding: resultBindings) {
            setAncestorCollectionHidden(parentBinding, binding);
            CompleteOrders.completeParentOrdersForAttrBinding(parentBinding, ancestorCollectionQueryBinding,
                    ancestorDataAccessor, binding, binding.target);
            Binding[] useNonQueryBindings = getUseAncestorNonQueryBindings(ancestorNonQueryBindings != null ?
                    Arrays.copyOf(ancestorNonQueryBindings, ancestorNonQueryBindings.length) : null, binding);
            // The chain passed here drops its last element. For a non-query binding that element
            // is the binding itself, so the call gets just a copy of the ancestors; for a query
            // binding the chain is null.
            if (!CompleteAttribute.completeAttrExtBinding(ancestorQueryBinding,
                    useNonQueryBindings != null ?
                            Arrays.copyOf(useNonQueryBindings, useNonQueryBindings.length - 1) : null,
                    parentBinding, binding, context)) {

                // Fill path names are set only when attribute-extension completion did not handle
                // the binding and it reads a plain attribute.
                if (binding.getter instanceof AttrGetter)
                    CompleteFill.setFillAttrPathName(ancestorQueryBinding, parentBinding, binding, binding.attrName);
            }

            // Runs once every child of the parent has been collected; setUpsertBindingAssociations
            // does nothing for bindings that are not relate bindings.
            setUpsertBindingAssociations(ancestorQueryBinding, parentBinding, binding, context);
        }

        // For query parents, id default orders may be added, which can change the result array
        // before the second pass.
        boolean isQueryParentBinding = parentBinding.isQueryBinding();
        if (isQueryParentBinding)
            resultBindings = CompleteQueryBinding
                    .ensureIdDefaultOrders(ancestorCollectionQueryBinding, parentBinding, resultBindings, context);

        for (int iBinding = 0, nBindings = resultBindings.length; iBinding < nBindings; iBinding++) {
            Binding binding = resultBindings[iBinding];

            if (binding.isCoalesceBindings) CompleteCoalesce.setCoalesceOrder(ancestorCollectionQueryBinding, binding);

            CompleteOrders.completeCountBinding(ancestorCollectionQueryBinding, ancestorDataAccessor, parentBinding,
                    binding);

            //Must complete after ancestor query pass is done
            CompleteAttribute.completeAttrBinding(getUseAncestorNonQueryBindings(ancestorNonQueryBindings, binding),
                    ancestorQueryBinding, ancestorCollectionQueryBinding, ancestorAccessor, ancestorUpdateAccessor,
                    ancestorDataAccessor, binding, context, true, true);

            // Coalesce parents are exempt from the target check; iBinding limits the check to the
            // bindings before this one.
            if (!parentBinding.isCoalesceBindings)
                assertUniqueAttrBindingTarget(parentBinding.target, resultBindings, binding, iBinding);

            setDefaultTop(parentBinding, binding);
        }

        // Parent orders are finished only after every child has gone through the second pass.
        if (isQueryParentBinding) CompleteOrders.completeParentOrders(parentBinding);

        // The count binding is appended after the second pass and then given its parent order,
        // like the attribute bindings above.
        if (parentBinding.countBinding != null) {
            resultBindings = ArrayUtil.appendElement(Binding.class, resultBindings,
                    parentBinding.countBinding);
            CompleteOrders.completeParentOrdersForAttrBinding(parentBinding, ancestorCollectionQueryBinding,
                    ancestorDataAccessor, parentBinding.countBinding, parentBinding.countBinding.target);
        }

        // Upsert parents get setter bindings for context default attributes before empty bindings
        // are removed.
        resultBindings = completeUpsertParentBinding(parentBinding, resultBindings);

        // Null entries, and bindings marked empty during completion, are removed only here, after
        // all passes.
        parentBinding.bindings = removeEmptyBindings(resultBindings);

        // Projection and join-fetch index work needs an ancestor data accessor, so it is skipped
        // whenever none was passed, as in the root call.
        if (ancestorDataAccessor != null) {
            if (parentBinding.getter instanceof QueryGetter)
                CompleteProjection.setProjectionIndex(ancestorQueryBinding, ancestorCollectionQueryBinding, ancestorDataAccessor);
            if (parentBinding.isJoinFetch) {
                setJoinFetchDefaultFilterOptions(ancestorQueryBinding, parentBinding, context);
                CompleteProjection.setAttrExtEntityIndexes(parentBinding, ancestorDataAccessor);
            }
        }
        // Non-join-fetch query parents register their child key in the ancestor data accessor.
        if (!parentBinding.isJoinFetch && (parentBinding.getter instanceof QueryGetter))
            setSelectKeys(parentBinding, ancestorQueryBinding, ancestorDataAccessor, false);    //child key

        if (parentBinding.getter instanceof QueryGetter)
            CompleteRollUp.propagateUpAndRollupBindings(parentBinding);

        // Aggregation rules are checked last, against the final child list.
        assertAggregation(parentBinding, ancestorCollectionQueryBinding);
    }

    //True if a filter option type with a not applicable default has no filter options
    private static boolean hasNotApplicableFilterOption(Binding binding) {
        // Returns false for non-query bindings, for bindings without an accessor or adapter, and
        // for update bindings, so only read queries can be dropped. Example: if the adapter
        // reports one filter option type with a not-applicable default and getFilterOptions
        // returns null for it, the binding is logged, true is returned, and doCompleteBindings
        // leaves the binding out.
        if (!(binding.getter instanceof QueryGetter) || ((QueryGetter)binding.getter).accessor == null ||
                binding.setter instanceof QuerySetter) return false;

        IFilterOptionAdapter filterOptionAdapter = ((QueryGetter)binding.getter).accessor.filterOptionAdapter;
        if (filterOptionAdapter == null) return false;

        for (FilterOptionType filterOptionType: filterOptionAdapter.getFilterOptionTypesWithNotApplicableDefaults()) {
            if (filterOptionAdapter.getFilterOptions(filterOptionType) == null) {
                if (Binding.IS_LOG) MessageController.log(FQCN, 1001L,
                        "Remove binding with not applicable filter option" + binding, 10);
                return true;
            }
        }
        return false;
    }

    /**
     * Called only for join-fetch parents. When the ancestor query's domain type has a filtered
     * transient association to this binding's type, criteria for that Java type are set on the
     * ancestor query's accessor.
     */
    private static void setJoinFetchDefaultFilterOptions(Binding ancestorQueryBinding, Binding binding,
                                                         Context context) {
        Class<?> domJavaType = binding.getDomType().getJavaType();
        TransientAssociation transientAssociation = ancestorQueryBinding.getDomType().
                getTransientAssociation(binding.getDomType().typeName);
        if (transientAssociation != null && transientAssociation.filtered)
            DataAccessorHelper.setCriteria(((QueryGetter)ancestorQueryBinding.getter).accessor, null, domJavaType,
                    null, true, Binding.IS_LOG, context);
    }

    /**
     * The collapse needs exactly one child, both shell and child marked join fetch, and an
     * association from the ancestor query's type to the child's type. The child takes over the
     * shell's target, so the output keeps the shell's name.
     */
    private static Binding removeShellBinding(Binding ancestorQueryBinding, Binding binding) {
        //Replace a join fetch shell binding by its single join fetch child
        if (binding.bindings.length == 1 && binding.isJoinFetch && binding.bindings[0].isJoinFetch &&
                MetamodelHelper.hasAssociation(ancestorQueryBinding.getDomType(), binding.bindings[0].domType)) {
            binding.bindings[0].target = binding.target;
            binding = binding.bindings[0];
        }
        return binding;
    }

    /**
     * Returns the ancestor chain extended by binding when binding is neither a query binding nor a
     * ConstantBinding, and null otherwise, so the descendants of a query binding start from an
     * empty chain.
     */
    public static Binding[] getUseAncestorNonQueryBindings(Binding[] ancestorNonQueryBindings, Binding binding) {
        return !binding.isQueryBinding() && !(binding instanceof ConstantBinding) ?
                ArrayUtil.appendElement(Binding.class, ancestorNonQueryBindings, binding) : null;
    }

    //Aggregated attribute targets must not collide with preceding attribute targets
    private static void assertUniqueAttrBindingTarget(String parentTarget, Binding[] bindings, Binding binding,
                                                      int iBinding) {
        // A hidden component is transparent: each of its children is checked as if it stood at the
        // component's position.
        if (binding.isComponent && binding.isHidden && binding.bindings != null) {
            for (Binding childBinding: binding.bindings)
                assertUniqueAttrBindingTarget(parentTarget, bindings, childBinding, iBinding);
            return;
        }

        if (!(binding.isAttr) || binding.target == null) return;
        // Only aggregated attributes are checked, each against every binding before it, with
        // hidden components expanded one level. Example: children [amount, SUM amount] both target
        // amount; at index 1 the SUM binding meets amount at index 0, and the check throws a name
        // collision.
        if (binding.aggregateFunction != null) {
            for (int i = 0; i < iBinding; i++) {
                if (bindings[i].isComponent && bindings[i].isHidden && bindings[i].bindings != null) {
                    for (Binding childBinding: bindings[i].bindings)
                        assertUniqueAttrBindingTarget(parentTarget, childBinding, binding);
                } else assertUniqueAttrBindingTarget(parentTarget, bindings[i], binding);
            }
        }
    }

    /**
     * Throws when binding1 is an attribute with the same target as binding2. binding2 must have a
     * non-null target and an aggregate function, because the message uses both.
     */
    static void assertUniqueAttrBindingTarget(String parentTarget, Binding binding1, Binding binding2) {
        if (binding1.isAttr && binding2.target.equals(binding1.target))
            throw new IllegalArgumentException("Aggregated [" + binding2.aggregateFunction.name() + " " + binding2.target+
                    "] and [" + (binding1.aggregateFunction != null? binding1.aggregateFunction.name() : "") + " " +
                    binding1.target + "] name collision in [" + parentTarget + "]");

    }

    /**
     * Only upsert parents are changed. The defaults of the persistence unit that owns the parent's
     * domain object supply a comma-separated list of context attribute names, and each name
     * becomes a setter binding when the type has that attribute.
     */
    static Binding[] completeUpsertParentBinding(Binding parentBinding, Binding[] bindings) {
        if (!parentBinding.isUpsert) return bindings;

        DomTypeExt parentDomType = parentBinding.getDomType();
        Class<?> parentDomJavaType = parentDomType.getJavaType();

        //Add context attribute defaults
        Defaults defaults = MetamodelHelper.getDefaults(
                MetamodelHelper.getPersistenceUnitName(MetamodelHelper.getDomObjectName(parentDomJavaType)));
        bindings = addSetDefaultAttrBinding(parentBinding, bindings, parentDomType, parentDomJavaType,
                defaults.getContextAttrNames(), false, false, true);

        return bindings;
    }

    /**
     * Resolves the SdmType by domain type or, when domType is null, by domx Java type, and
     * resolves the attribute by name unless sdmAttr is given. Returns null when the attribute
     * targets a type registered in sdmEntities, so entity associations are not expanded here;
     * otherwise Builder builds the binding and the result is cast to Binding.
     */
    public static Binding getAttrBinding(DomTypeExt domType, Binding ancestorQueryBinding, Class<?> domxJavaType,
                                         String sdmAttrName, SdmAttr sdmAttr, Context context,
                                         AggregateFunction aggregateFunction, AggregateModifiers aggregateModifiers,
                                         AttrModifiers attrModifiers, IFilterOption[] filterOptions, String tagName,
                                         boolean isExt) {
        SdmType sdmType = domType != null? ServiceMetamodelHelper.getSdmTypeByDomType(domType) :
                ServiceMetamodelHelper.getSdmTypeByDomxJavaType(domxJavaType);
        if (sdmAttr == null) sdmAttr = sdmType.getAttr(sdmAttrName);

        return sdmAttr.getTargetSdmType() != null && ServiceMetamodelHelper.sdmEntities.containsKey(
                sdmAttr.getTargetSdmType()) ? null : (Binding)Builder.getAttrBindingOrBuilders(null, sdmType,
                domType, ancestorQueryBinding, domxJavaType, sdmAttr, sdmAttrName, sdmAttrName,
                aggregateFunction, false, aggregateModifiers, attrModifiers,
                filterOptions, tagName, context, false, false, true, null, false, true, isExt, false);
    }

    /**
     * attrNames is split on commas without trimming. For example, "a,b" yields setter bindings for
     * a and b in that order, while "a, b" looks up " b". Names the type lacks are skipped by
     * addSetAttrBinding.
     */
    static Binding[] addSetDefaultAttrBinding(Binding parentBinding, Binding[] bindings, DomTypeExt parentDomType,
                                              Class<?> parentDomJavaType, String attrNames,
                                              boolean isCurrentTime, boolean isCreateOnly,
                                              boolean isContextAttr) {
        for (String attrName: attrNames.split("\\,"))
            bindings = addSetAttrBinding(parentBinding, bindings, parentDomType, parentDomJavaType, attrName,
                    isCurrentTime, isCreateOnly, isContextAttr);
        return bindings;
    }

    /**
     * Appends a setter-only binding whose target and attribute name are both attrName, passing the
     * flags to the Binding constructor unchanged; the array is returned as is when the type has no
     * such attribute.
     */
    static Binding[] addSetAttrBinding(Binding parentBinding, Binding[] bindings, DomTypeExt parentDomType,
                                       Class<?> parentDomJavaType, String attrName,
                                       boolean isCurrentTime, boolean isCreateOnly, boolean isContextAttr) {
        AttrSetter attrSetter = getAttrSetter(parentDomType, attrName);
        return attrSetter != null? ArrayUtil.appendElement(Binding.class, bindings,
                new Binding(attrName, attrSetter, null, parentDomType, attrName,
                        true, null, isCurrentTime, isCreateOnly, isContextAttr, false)) : bindings;
    }

    /**
     * A relate binding with no sub binding under the 3CRITERIA key is treated as an upsert.
     */
    static void completeRelate(Binding binding) {
        if (binding.isRelate && binding.subBindingsByKey.get("3CRITERIA") == null)
            binding.isUpsert = true;
    }

    /**
     * Drops everything up to and including the first '&' in the target, so "x&name" becomes
     * "name"; a target without '&' is left as is.
     */
    static void removeTargetPrefix(Binding binding) {
        if (binding == null || binding.target == null) return;
        int i = binding.target.indexOf("&");
        if (i != -1) binding.target = binding.target.substring(i + 1);
    }

    /**
     * Finishes the binding itself once its children are complete. An entity update preprocessor
     * definition is turned into a static getter resolved from the binding's own target, and relate
     * bindings stop after that. Update bindings with SET parameters also stop there. Otherwise, a
     * binding whose accessor selects no paths is marked empty, so a later removeEmptyBindings over
     * a list holding it drops it; a binding that does select paths has its attribute names set.
     */
    static void completeBinding(Binding binding, Context context) {
        if (binding.entityUpdatePreprocessorDef != null) {
            binding.entityUpdatePreprocessor = (AttrGetterExt)CompleteConditionOrAssignment.getGetterFromTarget(
                    null, binding, binding, binding.target, binding.entityUpdatePreprocessorDef,
                    context);
            binding.entityUpdatePreprocessor.setStatic(true);
        }

        if (binding.isRelate) return;

        if (binding.setter instanceof QuerySetter) {
            DataUpdateAccessor accessor = Builder.getUpdateAccessor(binding);
            if (!accessor.getSETParameters().isEmpty()) return;
        }

        DataAccessor accessor = Builder.getAccessor(binding);
        if (accessor == null || accessor.isUseEntity()) return;
        if (accessor.getSelectPathNames().isEmpty()) binding.isEmpty = true;
        else accessor.setAttrNames();
    }

    //Applies only to root types.
    //Not for child types of 2-tier
    static void setDefaultTop(Binding parentBinding, Binding binding) {
        // Skipped for totals, for bindings with a positive top and for non-query bindings; an
        // SdmType default top of 0 means no default. With a top parameter the default is only
        // stored in defaultTop; without one it is applied through Builder.setTop. Example: default
        // top 100 and no parameter give Builder.setTop(binding, 100).
        if (parentBinding.rootType == null || binding.isTotal || binding.top > 0 ||
                !(binding.getter instanceof QueryGetter)) return;

        SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(binding.getDomType());
        int defaultTop = sdmType != null ? sdmType.getDefaultTop() : 0;
        if (defaultTop == 0) return;

        if (binding.bindings != null) {
            for (Binding childBinding: binding.bindings) {
                if (childBinding.isCollection) return; //Not on 2nd tier
            }
        }

        if (binding.topParamName == null) Builder.setTop(binding, defaultTop);
        else binding.defaultTop = defaultTop;
    }

    /**
     * The ancestor collection query decides the mode. Strict mode (no details or rollup): each
     * attribute not used in a parent order needs an aggregate function, or else children that each
     * have one or are used in a parent order. Otherwise, when there is no total, no rollup and no
     * total grand order, aggregate functions are rejected except on propagated rollup bindings,
     * checked on the attribute and its direct children. Aggregated, non-strict queries are not
     * checked.
     */
    static void assertAggregation(Binding parentBinding, Binding ancestorCollectionQueryBinding) {
        if (ancestorCollectionQueryBinding == null || parentBinding.bindings == null) return;

        boolean isAggregated = ancestorCollectionQueryBinding.isTotal || ancestorCollectionQueryBinding.isRollup ||
                ancestorCollectionQueryBinding.grandOrder != null && ancestorCollectionQueryBinding.grandOrder.isTotal();

        boolean strictAggregation = ancestorCollectionQueryBinding.isNoDetails || ancestorCollectionQueryBinding.isRollup;
        for (Binding binding: parentBinding.bindings) {
            if (!binding.isAttr) continue;

            if (strictAggregation) {
                //Attributes not used in parent orders must have an aggregate function
                if (binding.iParentOrder == -1 && binding.aggregateFunction == null) {
                    if (binding.bindings == null) throw new IllegalArgumentException("Aggregate function is not specified");
                    for (Binding childBinding: binding.bindings)
                        if (childBinding.iParentOrder == -1  && childBinding.aggregateFunction == null)
                            throw new IllegalArgumentException("Aggregate function is not specified");
                }
            } else if (!isAggregated) {
                //Without total or rollup only propagated rollup aggregates are allowed
                if (binding.aggregateFunction != null && !binding.isPropagatedRollup)
                    throw new IllegalArgumentException(
                            "Aggregate function should only be used when total or rollup is specified");
                if (binding.bindings != null) {
                    for (Binding childBinding: binding.bindings) {
                        if (childBinding.aggregateFunction != null && !childBinding.isPropagatedRollup)
                            throw new IllegalArgumentException(
                                    "Aggregate function should only be used when total or rollup is specified");
                    }
                }
            }
        }
    }

    /**
     * Returns null when the type has no attribute of that name. Otherwise the JPA attribute's Java
     * member is cast to Method and used to look up the setter through ReflectionUtil.
     */
    public static AttrSetter getAttrSetter(DomTypeExt domType, String attrName) {
        Attribute<?, ?> attr = Builder.getAttr(domType, attrName);
        return attr != null ? new AttrSetter(domType, attrName,
                ReflectionUtil.getSetter(domType.getJavaType(), (Method)attr.getJavaMember())) : null;
    }

    /**
     * Handles only relate bindings that have a domain type and a foreign key map. Ancestor
     * associations are added first and their foreign id names recorded. Each remaining foreign key
     * whose associated type has a target registered in the Context then gets an association setter
     * without a getter. Example: with foreign keys customerId and productId, if the ancestor pass
     * records customerId, only productId is looked up.
     */
    private static void setUpsertBindingAssociations(Binding ancestorQueryBinding, Binding parentBinding,
                                                     Binding binding, Context context) {
        if (!binding.isRelate) return;

        DomTypeExt domType = binding.getDomType();
        if (domType == null) return;

        Map<String,DomTypeExt> associatedDomTypesByForeignKeyName = domType.getAssociatedDomTypesByForeignKeyName();
        if (associatedDomTypesByForeignKeyName == null) return;
        Set<String> resolvedForeignIdNames = new HashSet<String>();

        setUpsertBindingAncestorAssociations(ancestorQueryBinding, parentBinding, binding,
                resolvedForeignIdNames, context);

        for (Map.Entry<String,DomTypeExt> entry: associatedDomTypesByForeignKeyName.entrySet()) {
            String foreignIdName = entry.getKey();
            if (resolvedForeignIdNames.contains(foreignIdName)) continue;
            DomTypeExt associatedDomType = entry.getValue();
            String associatedTarget = context.getTargetByDomJavaTypeName(associatedDomType.getJavaTypeName());
            if (associatedTarget != null)
                setUpsertBindingAssociation(null, null, binding, associatedTarget, associatedDomType, context, false);
        }
    }

    /**
     * Only upsert bindings link to ancestors. The walk starts at the parent, whose association
     * must exist, and follows parentBinding links up to the top, where associations are optional;
     * each foreign id name found is recorded.
     */
    private static void setUpsertBindingAncestorAssociations(Binding ancestorQueryBinding, Binding parentBinding,
        Binding binding, Set<String> resolvedForeignIdNames, Context context) {
        if (!binding.isUpsert) return;

        Binding ancestorBinding = parentBinding;
        do {
            String foreignIdName = setUpsertBindingAncestorAssociation(ancestorQueryBinding, ancestorBinding, binding,
                    context, (ancestorBinding == parentBinding));
            if (foreignIdName != null) resolvedForeignIdNames.add(foreignIdName);
        } while ((ancestorBinding = ancestorBinding.parentBinding) != null);
    }

    /**
     * The ancestor's own target and domain type serve as the associated target and type.
     */
    private static String setUpsertBindingAncestorAssociation(Binding ancestorQueryBinding, Binding ancestorBinding,
        Binding binding, Context context, boolean isParentAssociation) {
        return setUpsertBindingAssociation(ancestorQueryBinding, ancestorBinding, binding,
                ancestorBinding.target, ancestorBinding.getDomType(), context, isParentAssociation);
    }

    /**
     * Returns null without change when both types are the same. Looks for a single-valued
     * association from the binding's type to the associated type. A missing or collection
     * association returns null, except for the direct parent, where it throws with both types
     * named. On success, a setter binding for the association carrying associatedTarget is
     * appended to binding.bindings, and the foreign id name derived from the association name is
     * returned.
     */
    private static String setUpsertBindingAssociation(Binding ancestorQueryBinding, Binding ancestorBinding,
                                                      Binding binding, String associatedTarget,
                                                      DomTypeExt associatedDomType, Context context,
                                                      boolean isParentAssociation) {
        DomTypeExt domType = binding.getDomType();
        if (domType == associatedDomType) return null;

        Attribute<?, ?> assocAttr = associatedDomType != null ?
                MetamodelHelper.getAssociation(domType.managedType, associatedDomType.getJavaType()) : null;
        if (assocAttr == null || assocAttr.isCollection()) {
            if (!isParentAssociation) return null;
            throw new IllegalArgumentException("Association not found from ["
                    + ServiceMetamodelHelper.getSdmTypeByDomType(domType).getName() + " " +
                    Builder.getContainerLogName(domType, context)
                    + "] to [" + ServiceMetamodelHelper.getSdmTypeByDomType(associatedDomType).getName() + " " +
                    Builder.getContainerLogName(associatedDomType, context) + "]");
        }

        String attrName = assocAttr.getName();
        binding.bindings = ArrayUtil.appendElement(Binding.class, binding.bindings,
                new Binding(attrName,
                new AttrSetter(domType, attrName, ReflectionUtil.getSetter(domType.getJavaType(),
                        (Method)assocAttr.getJavaMember())), getGetter(ancestorQueryBinding, ancestorBinding),
                domType, attrName, true, associatedTarget, false, false, false, false));
        return MetamodelHelper.getForeignIdAttrNameByAssocAttrName(attrName);
    }

    /**
     * A getter is built only when the ancestor is a join fetch and the ancestor query's type has
     * an association to the ancestor's type; it reads that association from the ancestor query's
     * target. Otherwise the result is null.
     */
    private static IGetter getGetter(Binding ancestorQueryBinding, Binding ancestorBinding) {
        Attribute<?, ?> assoc;
        return ancestorQueryBinding != null && ancestorBinding != null && ancestorBinding.isJoinFetch &&
                ((assoc = MetamodelHelper.getAssociation(ancestorQueryBinding.getDomType().managedType,
                        ancestorBinding.getDomType().getJavaType())) != null) ?
                new AttrGetter(assoc.getName(), ancestorQueryBinding.target, (Method)assoc.getJavaMember()) : null;
    }

    //Removes null and empty bindings; returns the same array when nothing is removed
    static Binding[] removeEmptyBindings(Binding[] bindings) {
        // Allocates a new array only at the first removal and copies the entries before it.
        // Example: for [a, null, b], a is copied at index 1 and b is then appended, giving [a, b];
        // [a, b] is returned as the same array. bindings must not be null.
        int iBinding = 0;
        int nResultBindings = 0;
        Binding[] resultBindings = null;

        for (Binding binding: bindings) {
            if (binding == null || binding.isEmpty) {
                if (Binding.IS_LOG)MessageController.log(FQCN, 1001L,
                        "Remove empty binding " + binding, 10);

                if (resultBindings == null) {
                    resultBindings = new Binding[bindings.length];
                    if (iBinding > 0) System.arraycopy(bindings, 0, resultBindings, 0, iBinding);
                    nResultBindings = iBinding;
                }
            } else if (resultBindings != null) resultBindings[nResultBindings++] = binding;
            iBinding++;
        }
        return resultBindings != null ? Arrays.copyOf(resultBindings, nResultBindings) : bindings;
    }

    /**
     * A visible collection parent resets the flag to false. Otherwise the flag is inherited from
     * the parent, and a hidden collection parent sets it. Example: the child of a hidden
     * collection gets true, and that child's own non-collection children stay true.
     */
    static void setAncestorCollectionHidden(Binding parentBinding, Binding binding) {
        binding.isAncestorCollectionHidden = parentBinding.isCollection && !parentBinding.isHidden? false :
                parentBinding.isAncestorCollectionHidden ||
                parentBinding.isCollection && parentBinding.isHidden;
    }

    /**
     * Registers the parent or child key of a query binding in the ancestor data accessor. It is
     * skipped without an ancestor query, for database totals, without a data accessor, or when the
     * key getter is null. A single key attribute is registered by name. Several names are joined
     * into a dotted path while the domain type follows each association, the path is registered
     * with the Java type reached last, and setIFrom(0) is then applied to the getter.
     */
    public static void setSelectKeys(Binding binding, Binding ancestorQueryBinding, DataAccessor ancestorDataAccessor,
                                     boolean isParentKey) {
        if (ancestorQueryBinding == null || ancestorQueryBinding.isDBTotal || ancestorDataAccessor == null) return;

        AttrGetter keyGetter = (AttrGetter)(isParentKey ?
                ((QueryGetter)binding.getter).getParentKeyGetter() : ((QueryGetter)binding.getter).getChildKeyGetter());
        if (keyGetter == null) return;

        if (keyGetter.getAttrName() != null) ancestorDataAccessor.getIndex(keyGetter.getAttrName(), keyGetter, null);
        else if (keyGetter.getAttrNames() != null) {
            //Build a dotted path from the key attribute names
            String pathName = "";
            DomTypeExt domType = ancestorDataAccessor.domType;
            for (String attrName: keyGetter.getAttrNames()) {
                if (pathName.length() != 0) pathName += '.';
                pathName += attrName;

                // Example: names [order, id] give the path order.id; order is an association, so
                // domType moves to its target type, and id leaves it there.
                Attribute<?,?> attr = domType.getAttributeExt(attrName);
                if (MetamodelHelper.isAssociation(attr)) domType = MetamodelHelper.getDomType(attr.getJavaType());
            }

            ancestorDataAccessor.getIndex(pathName, domType.getJavaType(), null, null, false, null, null);
            keyGetter.setIFrom(0);
        }

    }

    /**
     * Null for any getter other than an AttrGetter.
     */
    public static Class<?> getJavaType(IGetter getter) {
        return getter instanceof AttrGetter ? ((AttrGetter)getter).getJavaType() : null;
    }

    /**
     * Throws only for a binding that should carry a type but has no child bindings: one that is
     * neither relate nor upsert and reads through a query, join-fetch or cached getter. The
     * exception is IllegalArgumentException with the SdmType name when one is known, and
     * RuntimeException with the Java type name otherwise. In a compound builder it returns false
     * instead and callers skip the binding; every other binding returns true.
     */
    static boolean assertEmptyTypeBinding(Binding binding, Context context) {
        if (binding.bindings == null && !binding.isRelate && !binding.isUpsert &&
                (binding.getter instanceof QueryGetter ||
                        binding.isJoinFetch ||
                        binding.getter instanceof CachedAssociationGetter ||
                        binding.getter instanceof CachedLinkedGetter)) {
            if (context.isCompoundBuilder) return false; //Can have sub-type bindings
            DomTypeExt domType = binding.getDomType();
            SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
            if (sdmType != null) throw new IllegalArgumentException("Empty [" + sdmType.getName() + "]");
            throw new RuntimeException("Empty [" + domType.getJavaTypeName() + "]");
        }
        return true;
    }

    /**
     * Joins the two targets with a dot, so parent "orders" and child "total" give "orders.total".
     */
    public static String getTargetPath(Binding parentBinding, Binding binding) {
        return parentBinding.target + "." + binding.target;
    }
}
