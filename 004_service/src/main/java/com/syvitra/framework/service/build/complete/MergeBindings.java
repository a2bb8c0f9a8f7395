/*
 * Combines bindings that address the same target into single bindings, and expands a binding's
 * keyed sub-bindings into one merged binding per combination of alternatives. The array entry
 * point sorts the bindings and folds each run of compatible bindings into the first binding of
 * that run, using the field-by-field merge. Unless an ALL attribute is present, it then puts the
 * results back into an order rebuilt from per-target ordinal lists. The sub-binding entry point
 * walks the sorted keys depth-first, builds a fresh binding for each combination and merges the
 * parent in last, so the parent's settings win. The field merge changes and returns its target
 * binding, and it may replace unresolved attribute children with resolved ones when the parent has
 * an entity type.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.ConstantBinding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.handlers.QuerySetter;
import com.syvitra.framework.service.metamodel.AttrEntry;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MergeBindings
{
	/**
	 * Class name passed to the message log as the logging source.
	 */
	private static final String FQCN = MergeBindings.class.getName();
	
    /**
     * Returns the input itself for null, empty or one-element arrays; otherwise it sorts the
     * caller's array in place and returns a new array. Members of a merged run are folded with
     * isCopy false, so the first binding of each run is changed in place and also collects the
     * other members' children and sub-bindings.
     */
    static Binding[] mergeBindings(Binding[] bindings, Context context)
    {
        if (bindings == null || bindings.length == 0)
        {
            return bindings;
        }
        int nBindings = bindings.length;
        if (nBindings == 1)
        {
            return bindings;
        }
        // The ordinals must be captured before the sort below reorders the array.
        boolean isRestoreOriginalOrder = isRestoreOriginalOrder(bindings, nBindings);
        Map<String, Integer[]> bindingOriginalOrdinalsByTarget = isRestoreOriginalOrder ?
            getBindingOriginalOrdinalsByTarget(bindings) : null;
        // Sorting by Binding's natural order is what puts mergeable bindings next to each other,
        // since the loop only compares each binding with the current run.
        Arrays.sort(bindings);

        // State of the current run: its included index, its target and the binding it is folded
        // into. A null target means no run has started yet, so the first regular binding always
        // starts one.
        int iIncluded = -1;
        String target = null;
        Binding[] resultBindings = new Binding[nBindings];
        Binding resultBinding = null;  
        int nResults = 0;
        
        for (int iBinding = 0; iBinding < nBindings; iBinding++)
        {
            Binding binding = bindings[iBinding];

            // The ALL attribute and constant bindings can not be merged. 
            if ("ALL".equalsIgnoreCase(bindings[iBinding].attrName) || binding instanceof ConstantBinding)
            {
                // Pass-through bindings do not end the current run, so regular bindings on either
                // side of one can still merge.
                resultBindings[nResults++] = binding;
                continue;
            }

            // A binding joins the run when it has the same included index and target, and either
            // has a QuerySetter or has a QueryGetter whose DOM type is the same instance as the
            // run getter's type. For example, two bindings on target "order" with QueryGetters of
            // one DOM type merge, while a third on that target with another type starts a new run.
            if (binding.iIncluded == iIncluded && binding.target.equals(target) && 
                ((binding.getter instanceof QueryGetter && (resultBinding == null ||
                 (resultBinding.getter instanceof QueryGetter && (((QueryGetter)resultBinding.getter).getDomType() ==
                                                                  ((QueryGetter)binding.getter).getDomType())))) || 
                  binding.setter instanceof QuerySetter))
            {
                // Do merge
                resultBinding = mergeBindings(resultBinding, binding, false, true, false, context);
                // Sub-binding alternatives are added per key, so the merged binding can later be
                // expanded by mergeSubBindings.
                mergeSubBindingsByKey(resultBinding, binding);
            }
            else
            {
                // Finish current merge and start new one
                if (target != null)
                {
                    // The finished run's binding is emitted only once a run exists, which skips
                    // the flush on the first regular binding.
                    resultBindings[nResults++] = resultBinding;
                }

                // Restart grouping
                iIncluded = binding.iIncluded;
                target = binding.target;
                resultBinding = binding;
            }
        }

        // Finalize last merge
        if (resultBinding != null)
        {
            // Emits the run still open at the end of the loop.
            resultBindings[nResults++] = resultBinding;
        }

        if (isRestoreOriginalOrder)
        {
            resultBindings = restoreBindingOriginalOrder(resultBindings, nResults, bindingOriginalOrdinalsByTarget);
        }
        
        // Trims the result array, which was sized for the case in which nothing merges.
        return Arrays.copyOf(resultBindings, nResults);
    }

    /**
     * Restoring order is skipped as soon as any binding's attribute name is ALL, ignoring case.
     */
    private static boolean isRestoreOriginalOrder(Binding[] bindings, int nBindings)
    {
        for (int iBinding = 0; iBinding < nBindings; iBinding++)
        {
            // The original order is not restored when the ALL attribute is present. 
            if ("ALL".equalsIgnoreCase(bindings[iBinding].attrName))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the ordinals for each target in ascending order, numbering constant bindings first
     * and then the rest, each group in array order. For example, [regular a, constant a, regular
     * b] gives constant a the ordinal 0, regular a 1 and regular b 2, so the map holds a -> [0, 1]
     * and b -> [2].
     */
    private static Map<String, Integer[]> getBindingOriginalOrdinalsByTarget(Binding[] bindings)
    {
        // Constant bindings first, then the regular ones
        Map<String, Integer[]> bindingOriginalOrdinalsByTarget = new HashMap<String, Integer[]>();
        int iBinding = setBindingOriginalOrdinalsByTarget(bindings, bindingOriginalOrdinalsByTarget, 0, true);
        setBindingOriginalOrdinalsByTarget(bindings, bindingOriginalOrdinalsByTarget, iBinding, false);
        return bindingOriginalOrdinalsByTarget;
    }

    private static int setBindingOriginalOrdinalsByTarget(Binding[] bindings,
        Map<String, Integer[]> bindingOriginalOrdinalsByTarget, int iBinding, boolean isConstantBindings)
    {
        for (Binding binding : bindings)
        {
            boolean isConstant = binding instanceof ConstantBinding;
            if (isConstantBindings == isConstant)
            {
                String target = binding.target;
                if (target == null)
                {
                    // Every binding needs a target because targets key the ordinal map; this check
                    // runs before any merging takes place.
                    throw new RuntimeException("Target is not specified");
                }
                Integer[] iBindings = bindingOriginalOrdinalsByTarget.get(target);
                if (iBindings == null)
                {
                    iBindings = new Integer[0];
                }
                // The post-increment hands the next ordinal to the following binding of the same
                // kind, whatever its target.
                bindingOriginalOrdinalsByTarget.put(target, ArrayUtil.appendElement(Integer.class, iBindings, iBinding++));
            }
        }
        return iBinding;
    }
    
    /**
     * Puts each result at the ordinal it claims, then compacts the gaps left by bindings that
     * merged away. The scratch array has the original length, so every ordinal fits. The returned
     * array keeps that full length with trailing nulls, which the caller trims to nResults.
     */
    private static Binding[] restoreBindingOriginalOrder(Binding[] bindings, int nBindings,
        Map<String, Integer[]> bindingOriginalOrdinalsByTarget)
    {
        Binding[] tmpBindings = new Binding[bindings.length]; 
        for (int iBinding = 0; iBinding < nBindings; iBinding++)
        {
            // Results claim ordinals in their post-sort order, so within one target the i-th
            // result gets that target's i-th smallest ordinal. A merged run therefore takes the
            // earliest free position for its target.
            tmpBindings[getBindingOriginalOrdinal(bindings[iBinding], bindingOriginalOrdinalsByTarget)] = bindings[iBinding];
        }
        
        Binding[] resultBindings = new Binding[bindings.length];
        int iBinding = 0;
        for (Binding binding : tmpBindings)
        {
            if (binding != null)
            {
                resultBindings[iBinding++] = binding;
            }
        }
        return resultBindings;
    }

    /**
     * Uses up the map as it goes: the smallest unused ordinal for the binding's target is marked
     * -1, so the next result on that target takes the following one. The map serves one restore
     * only, and asking for more ordinals than were recorded throws.
     */
    private static int getBindingOriginalOrdinal(Binding binding, Map<String, Integer[]> bindingOriginalOrdinalsByTarget)
    {
        Integer[] iBindings = bindingOriginalOrdinalsByTarget.get(binding.target);
        int n = iBindings.length;
        for (int i = 0; i < n; i++)
        {
            if (iBindings[i].intValue() != -1)
            {
                int iBinding = iBindings[i];
                iBindings[i] = -1;
                return iBinding;
            }
        }
        throw new RuntimeException("Failed to get binding original ordinal");
    }

    /**
     * Expands the keyed sub-bindings into one binding per combination of alternatives, or returns
     * the binding alone when there are none. Keys are sorted so combinations are always built in
     * key order. For NoSQL bindings the map is cleared afterwards, so a second call returns the
     * binding alone.
     */
    public static Binding[] mergeSubBindings(Binding binding, Context context)
    {
        if (binding.subBindingsByKey.isEmpty())
        {
            return new Binding[]{ binding };
        }
        
        assertAttributes(binding, context);
        
        String[] keys = binding.subBindingsByKey.keySet().toArray(new String[binding.subBindingsByKey.size()]);
        Arrays.sort(keys);
        
        List<Binding> bindings = mergeSubBindings(new ArrayList<Binding>(), binding, binding.subBindingsByKey,
            keys, 0, new int[keys.length], context);

        if (binding.isNoSql())
        {
            binding.subBindingsByKey.clear();
        }

        return bindings.toArray(new Binding[bindings.size()]);
    }

    /**
     * Depth-first walk over the keys: iBindings records the chosen alternative for each key up to
     * iKey, and a binding is built only at the last key. With keys a (2 alternatives) and b (3),
     * this yields six bindings in the order a0b0, a0b1, a0b2, a1b0, a1b1, a1b2. A key with an
     * empty array produces no combination for its branch.
     */
    public static List<Binding> mergeSubBindings(List<Binding> resultBindings, Binding binding, 
        Map<String, Binding[]> subBindingsByKey, String[] keys, int iKey, int[] iBindings, Context context)
    {
        int n = subBindingsByKey.get(keys[iKey]).length;
        for (int i = 0; i < n; i++)
        {
            iBindings[iKey] = i;
            if (iKey < keys.length - 1)
            {
                mergeSubBindings(resultBindings, binding, subBindingsByKey, keys, iKey + 1, iBindings, context);
            }
            else
            {
                // Attribute resolution is allowed only for the last alternative of the last key,
                // which is a0b2 and a1b2 in the example above.
                resultBindings.add(mergeSubBindings(binding, subBindingsByKey, keys, iBindings, i == n - 1, context));
            }
        }
        
        return resultBindings;
    }
    
    /**
     * Builds one combination. Each chosen sub-binding, with its own sub-bindings expanded, is
     * merged into a fresh binding for the parent's target. The parent is merged in last with
     * copying and resolution on, so its set values override those from the sub-bindings.
     */
    static Binding mergeSubBindings(Binding binding, Map<String, Binding[]> subBindingsByKey, String[] keys, 
        int[] iBindings, boolean isAllowResolveAttrs, Context context)
    {
        // Because the merges use a fresh binding with copying on, neither the parent nor the
        // shared sub-binding alternatives, each reused across several combinations, is ever the
        // target of these merges.
        Binding resultBinding = new Binding(binding.target, false);

        int nKeys = iBindings.length; 
        for (int iKey = 0; iKey < nKeys; iKey++)
        {
            resultBinding = mergeSubBindings(resultBinding, subBindingsByKey.get(keys[iKey])[iBindings[iKey]],
                isAllowResolveAttrs, context);
        }
        resultBinding = mergeBindings(resultBinding, binding, true, true, false, context);
        
        if (Binding.IS_LOG)
    	{
        	MessageController.log(FQCN, 1000L, "Merged binding " + resultBinding, 10);
    	}
        
        return resultBinding;
    }
    
    /**
     * Unlike the top-level expansion, every combination of this sub-binding's own sub-bindings is
     * folded into the single result binding, so nested alternatives are combined rather than
     * multiplied.
     */
    static Binding mergeSubBindings(Binding resultBinding, Binding binding, boolean isAllowResolveAttrs, Context context)
    {
        Binding[] mergedBindings = mergeSubBindings(binding, context);

        for (Binding mergedBinding : mergedBindings)
        {
            resultBinding = mergeBindings(resultBinding, mergedBinding, true, isAllowResolveAttrs, false, context);
        }
        return resultBinding;
    }
    
    /**
     * Copies each key's alternatives from fromBinding into toBinding. It combines them through
     * BindingDef.addBindings when toBinding already has that key, and passes fromBinding's array
     * directly when the key is new.
     */
    static void mergeSubBindingsByKey(Binding toBinding, Binding fromBinding)
    {
        for (Map.Entry<String, Binding[]> entry : fromBinding.subBindingsByKey.entrySet())
        {
            Binding[] toBindings = toBinding.subBindingsByKey.get(entry.getKey());
            toBinding.addSubBindingsByKey(entry.getKey(), toBindings == null ? entry.getValue() : 
                BindingDef.addBindings(toBindings, entry.getValue(), false));
        }
    }
    
    /**
     * Folds fromBinding into toBinding and returns toBinding. Scalar values from fromBinding win
     * only when set (non-null, positive, or not -1), boolean flags can only be switched on, and
     * array fields are combined. isCopy copies the children, getter and setter before attaching
     * them, and isAllowResolveAttrs lets unresolved attribute children be resolved against
     * toBinding's entity type.
     */
    public static Binding mergeBindings(Binding toBinding, Binding fromBinding, boolean isCopy, 
        boolean isAllowResolveAttrs, boolean isDeepMergeFilterOptionAdapters, Context context)
    {
        if (fromBinding.iIncluded != -1)
        {
            toBinding.iIncluded = fromBinding.iIncluded;
        }
        if (toBinding.bindings != null)
        {
            if (fromBinding.bindings != null)
            {
                BindingDef.addBindings(toBinding, getBindings(fromBinding, toBinding, context, isCopy,
                    isAllowResolveAttrs), false);
            }
        }
        else
        {
            if (fromBinding.bindings != null)
            {
                toBinding.bindings = getBindings(fromBinding, toBinding, context, isCopy, isAllowResolveAttrs);
            }
        }
        // The target is overwritten only by an attribute binding that was given a target different
        // from its own attribute name.
        if (fromBinding.isAttr && fromBinding.target != null && !fromBinding.target.equals(fromBinding.attrName) && 
            !fromBinding.target.equals(toBinding.target))
        {
            toBinding.target = fromBinding.target;
        }
        if (fromBinding.pathName != null)
        {
            toBinding.pathName = fromBinding.pathName;
        }
        // fromBinding's DOM type replaces toBinding's in every case but one: when toBinding
        // already has an entity or mapped-superclass type and the incoming type is a component
        // type, the existing type is kept.
        if (fromBinding.domType != null && (toBinding.domType == null || 
             !(fromBinding.domType instanceof MetamodelHelper.ComponentTypeExt) ||
             !(toBinding.domType instanceof MetamodelHelper.MappedSuperclassTypeExt ||
               toBinding.domType instanceof MetamodelHelper.EntityTypeExt)))
        {
            toBinding.domType = fromBinding.domType;
        }
        // Two query getters merge their accessors; any other existing getter is kept, and
        // fromBinding's getter only fills an empty slot.
        if (toBinding.getter instanceof QueryGetter)
        {
            if (fromBinding.getter instanceof QueryGetter)
            {
                ((QueryGetter)toBinding.getter).accessor.mergeWith(((QueryGetter)fromBinding.getter).accessor,
                    fromBinding.domType, isCopy, isDeepMergeFilterOptionAdapters);
            }
        }
        else
        {
            if (toBinding.getter == null && fromBinding.getter != null)
            {
                toBinding.getter = isCopy ? fromBinding.getter.copy() : fromBinding.getter;
            }
        }
        // Setters present on both sides are cast to QuerySetter and their accessors merged.
        if (toBinding.setter != null)
        {
            if (fromBinding.setter != null)
            {
                ((QuerySetter)toBinding.setter).accessor.mergeWith(((QuerySetter)fromBinding.setter).accessor,
                    fromBinding.domType, isCopy);
            }
        }
        else
        {
            if (fromBinding.setter != null)
            {
                toBinding.setter = isCopy ? fromBinding.setter.copy() : fromBinding.setter;
            }
        }
        if (fromBinding.entityUpdatePreprocessorDef != null)
        {
            toBinding.entityUpdatePreprocessorDef = fromBinding.entityUpdatePreprocessorDef;
        }
        // Array-valued settings are combined through ArrayUtil.mergeArrays rather than replaced.
        toBinding.assignments = ArrayUtil.mergeArrays(String[].class, toBinding.assignments,
            fromBinding.assignments);
        toBinding.filterOptions = ArrayUtil.mergeArrays(IFilterOption.class, toBinding.filterOptions,
            fromBinding.filterOptions);
        toBinding.conditionGroups = ArrayUtil.mergeArrays(BindingDef.ConditionGroup.class,
            toBinding.conditionGroups, fromBinding.conditionGroups);
        mergeBindingOrders(toBinding, fromBinding);
        if (fromBinding.isCollection)
        {
            toBinding.isCollection = true;
        }
        if (fromBinding.isComponent)
        {
            toBinding.isComponent = true;
        }
        if (fromBinding.isHidden)
        {
            toBinding.isHidden = true;
        }
        if (fromBinding.iResultFilterCond != -1)
        {
            toBinding.iResultFilterCond = fromBinding.iResultFilterCond;
        }
        if (fromBinding.aggregateFunction != null)
        {
            toBinding.aggregateFunction = fromBinding.aggregateFunction;
        }
        if (fromBinding.aggregateModifiers != null)
        {
            toBinding.aggregateModifiers = fromBinding.aggregateModifiers;
        }
        // A zero in fromBinding leaves skip, top and defaultTop unchanged, so merging cannot clear
        // a limit.
        if (fromBinding.skip > 0)
        {
            toBinding.skip = fromBinding.skip;
        }
        if (fromBinding.skipParamName != null)
        {
            toBinding.skipParamName = fromBinding.skipParamName;
        }
        if (fromBinding.top > 0)
        {
            toBinding.top = fromBinding.top;
        }
        if (fromBinding.topParamName != null)
        {
            toBinding.topParamName = fromBinding.topParamName;
        }
        if (fromBinding.defaultTop > 0)
        {
            toBinding.defaultTop = fromBinding.defaultTop;
        }
        if (fromBinding.isNoDetails)
        {
            toBinding.isNoDetails = true;
        }
        if (fromBinding.isTotal)
        {
            toBinding.isTotal = true;
        }
        if (fromBinding.isDBTotal)
        {
            toBinding.isDBTotal = true;
        }
        if (fromBinding.isDBSort)
        {
            toBinding.isDBSort = true;
        }
        if (fromBinding.isRollup)
        {
            toBinding.isRollup = true;
        }
        if (fromBinding.isPropagatedRollup)
        {
            toBinding.isPropagatedRollup = true;
        }
        if (fromBinding.isUp)
        {
            toBinding.isUp = true;
        }
        if (fromBinding.isRelate)
        {
            toBinding.isRelate = true;
        }
        if (fromBinding.isUpsert)
        {
            toBinding.isUpsert = true;
        }
        if (fromBinding.isEntityUpsertMode)
        {
            toBinding.isEntityUpsertMode = true;
        }
        if (fromBinding.isUpsertMode)
        {
            toBinding.isUpsertMode = true;
        }
        if (fromBinding.associationTarget != null)
        {
            toBinding.associationTarget = fromBinding.associationTarget;
        }
        if (fromBinding.isCurrentTime)
        {
            toBinding.isCurrentTime = true;
        }
        if (fromBinding.isDistinct)
        {
            toBinding.isDistinct = true;
        }
        if (fromBinding.isContextAttr)
        {
            toBinding.isContextAttr = true;
        }
        if (fromBinding.isShowContainer)
        {
            toBinding.isShowContainer = true;
        }
        if (fromBinding.isExt)
        {
            toBinding.isExt = true;
        }
        if (fromBinding.isUseAncestorQueryBindingAsParent)
        {
            toBinding.isUseAncestorQueryBindingAsParent = true;
        }
        if (fromBinding.isJoinFetch)
        {
            toBinding.isJoinFetch = true;
        }
        if (fromBinding.tagName != null)
        {
            toBinding.tagName = fromBinding.tagName;
        }
        if (fromBinding.originalSdmTypeName != null)
        {
            toBinding.originalSdmTypeName = fromBinding.originalSdmTypeName;
        }
        if (fromBinding.fillKeyTarget != null)
        {
        	toBinding.fillKeyTarget = fromBinding.fillKeyTarget;
        }
        if (fromBinding.fillInterval != null)
        {
        	toBinding.fillInterval = fromBinding.fillInterval;
        }
        // NoSQL-specific fields are merged after all the generic ones.
        NoSQLBinding.merge(toBinding, fromBinding);
        return toBinding;
    }
    
    /**
     * grandOrder is replaced by a clone of fromBinding's. When toBinding has no orders it gets a
     * shallow copy of the whole array; otherwise only orders with a non-null value are appended.
     */
    static void mergeBindingOrders(Binding toBinding, Binding fromBinding)
    {
        if (fromBinding.grandOrder != null)
        {
            toBinding.grandOrder = (BindingDef.Order)fromBinding.grandOrder.clone();
        }
        if (fromBinding.orders == null)
        {
            return;
        }
        if (toBinding.orders == null)
        {
            toBinding.orders = Arrays.copyOf(fromBinding.orders, fromBinding.orders.length);
            return;
        }
        for (BindingDef.Order fromOrder : fromBinding.orders)
        {
            if (fromOrder.getValue() != null)
            {
                toBinding.orders = ArrayUtil.appendElement(BindingDef.Order.class, toBinding.orders, fromOrder);
            }
        }
    }
    
    /**
     * Returns fromParentBinding's children, copied when isCopy is set, ready to attach to
     * toParentBinding. When toParentBinding has no getter they are returned without resolution.
     */
    static Binding[] getBindings(Binding fromParentBinding, Binding toParentBinding, Context context, boolean isCopy,
        boolean isAllowResolveAttrs)
    {
        Binding[] bindings = isCopy ? Binding.copy(fromParentBinding.bindings) : fromParentBinding.bindings;
        if (toParentBinding.getter == null)
        {
            return bindings;
        }
        
        QueryGetterExt queryGetterExt = toParentBinding.getter instanceof QueryGetterExt ?
            (QueryGetterExt)toParentBinding.getter : null;
        // A QueryGetterExt getter leaves domType null, which also makes isResolve false below.
        MetamodelHelper.DomTypeExt domType = queryGetterExt == null ? toParentBinding.getDomType() : null;
        // Resolution needs permission, a source with no DOM type or with a mapped-superclass type,
        // and an entity type on the target parent.
        boolean isResolve = isAllowResolveAttrs && 
            (fromParentBinding.domType == null || fromParentBinding.domType instanceof MetamodelHelper.MappedSuperclassTypeExt) &&
            domType instanceof MetamodelHelper.EntityTypeExt;
        return getBindings(bindings, fromParentBinding, domType, queryGetterExt,
            toParentBinding.filterOptions, toParentBinding.tagName, context, isCopy, isResolve);
    }
    
    /**
     * When isResolve is set, attribute children without a getter are replaced by bindings built by
     * CompleteBuild.getAttrBinding. Those for which it returns null are dropped, so the returned
     * array can be shorter than the input.
     */
    private static Binding[] getBindings(Binding[] bindings, Binding fromParentBinding, MetamodelHelper.DomTypeExt domType,
        QueryGetterExt queryGetterExt, IFilterOption[] filterOptions, String tagName, Context context, 
        boolean isCopy, boolean isResolve)
    {
        if (!isResolve)
        {
            return bindings;
        }
        
        // Unresolved attribute bindings are replaced by resolved ones; unresolvable ones are dropped
        int iToBinding = 0;
        for (int iBinding = 0, n = bindings.length; iBinding < n; iBinding++)
        {
            // The test reads the source parent's array. When isCopy is false, that is the same
            // array being compacted, which still works because the write index never passes the
            // read index, so each entry is read before its slot can be overwritten.
            Binding binding = fromParentBinding.bindings[iBinding];
            if (binding.isAttr && binding.getter == null)
            {
                bindings[iToBinding] = CompleteBuild.getAttrBinding(domType, fromParentBinding,
                    queryGetterExt != null ? queryGetterExt.javaType : null, binding.sdmAttrName, binding.sdmAttr, 
                        context, binding.aggregateFunction, binding.aggregateModifiers, binding.attrModifiers,
                        filterOptions, tagName, binding.isExt);
                // The resolved binding takes over the original's sub-binding map. Unless it
                // already has children and the original coalesces bindings, it also absorbs the
                // original's settings.
                if (bindings[iToBinding] != null)
                {
                    Binding toBinding = bindings[iToBinding];
                    toBinding.subBindingsByKey = binding.subBindingsByKey;
                    if (toBinding.bindings == null || !binding.isCoalesceBindings)
                    {
                        mergeBindings(toBinding, binding, isCopy, true, false, context);
                    }
                    if (binding.aggregateFunction != null)
                    {
                        propagateAggregateFunction(toBinding, binding);
                    }
                }
            }
            else
            {
                bindings[iToBinding] = bindings[iBinding];
            }
            // A null slot is not counted, so the next iteration overwrites it.
            if (bindings[iToBinding] != null)
            {
                iToBinding++;
            }
        }
        // Trims only when something was dropped; otherwise the same array is returned.
        if (iToBinding < bindings.length)
        {
            bindings = Arrays.copyOf(bindings, iToBinding);
        }
        
        return bindings;
    }

    /**
     * Sets the aggregate function on the leaf attributes reached from toBinding. An attribute that
     * coalesces or has no children takes it directly, and any other binding passes it on to each
     * child.
     */
    static void propagateAggregateFunction(Binding toBinding, Binding fromBinding)
    {
        if (toBinding.isAttr && (toBinding.isCoalesceBindings || toBinding.bindings == null))
        {
            toBinding.aggregateFunction = fromBinding.aggregateFunction;
        }
        else
        {
            for (Binding toChildBinding : toBinding.bindings)
            {
                propagateAggregateFunction(toChildBinding, fromBinding);
            }
        }
    }
    
    /**
     * When the binding has children and container sub-bindings under the key 0CONTAINER, checks
     * that each child attribute with an SDM attribute name resolves in at least one container's
     * DOM type. It returns without checking when there are no children, no containers or no SDM
     * type, or when the type takes its tag name or filter options from the ancestor query binding.
     */
    static void assertAttributes(Binding binding, Context context)
    {
        if (binding.bindings == null)
        {
            return;
        }
        Binding[] containerSubBindings = binding.subBindingsByKey.get("0CONTAINER");
        if (containerSubBindings == null)
        {
            return;
        }
        SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(binding.getDomType());
        if (sdmType == null || sdmType.isUseAncestorQueryBindingTagName || sdmType.isUseAncestorQueryBindingFilterOptions)
        {
            return;
        }
        
        for (Binding childBinding : binding.bindings)
        {
        	if (childBinding.isAttr && childBinding.sdmAttrName != null)
            {
        		SdmAttr complexSdmAttr = childBinding.getSdmAttr(sdmType);
        		boolean isFound = false;
        		LOOP:
        		for (Binding containerSubBinding : containerSubBindings)
        		{
        			// The first container that yields an entry for the attribute is enough; the
        			// labelled break ends only this inner loop.
        			AttrEntry attrEntry = AttrEntry.getAttrEntry(complexSdmAttr, containerSubBinding.getDomType(), null, binding.filterOptions, context, true);
        			if (attrEntry != null)
        			{
        				isFound = true;
        				break LOOP;
        			}
                }
        		// An attribute found in no container stops the expansion with
        		// IllegalArgumentException.
        		if (!isFound)
                {
    				throw new IllegalArgumentException("Attribute " + childBinding.sdmAttrName + " doesn't exist in specified containers");
    			}
            }
        }
    }
}
