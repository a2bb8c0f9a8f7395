/*
 * Gives each attribute binding under a query its column index in the ancestor data accessor's
 * projection. The entry method walks order-attribute paths, then non-order paths, then cached
 * association bindings. Each path is split into a leaf binding and its ancestor chain.
 * getUseAttrName builds a qualified attribute name from that chain, and getTargetPath builds a
 * dotted target. The lowest-level setProjectionIndex asks the accessor for the index through
 * getIndex and stores it on the AttrGetter. Under SQL-to-JSON, CompleteCoalesce may claim a whole
 * path group first, and then per-path indexing is skipped for it.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.CachedAssociationGetter;
import com.syvitra.framework.service.handlers.CachedLinkedGetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.process.Processor;

import java.util.Arrays;
import java.util.List;

public abstract class CompleteProjection
{
    /**
     * Sets the data projection index of the order, non-order and cached association
     * bindings of a query binding.
     */
    static void setProjectionIndex(
        Binding ancestorQueryBinding, 
        Binding ancestorCollectionQueryBinding,
        DataAccessor ancestorDataAccessor)
    {
        // Indexed by order position. Each element is a group of paths, and each path is a chain of
        // bindings ending at the leaf attribute.
        Binding[][][] orderAttrBindings = ancestorQueryBinding.getOrderAttrBindings();
        if (orderAttrBindings != null)
        {
            int iOrder = -1;
            for (Binding[][] orderBindings : orderAttrBindings)
            {
                iOrder++;
                if (orderBindings == null)
                {
                    continue;
                }
                if (!Processor.isSQLToJSON() || 
                    !CompleteCoalesce.setCoalesceIndex(iOrder, orderBindings, 
                            ancestorQueryBinding, ancestorCollectionQueryBinding, 
                            ancestorDataAccessor)) 
                {
                    for (Binding[] bindings : orderBindings)
                    {
                        if (bindings == null)
                        {
                            continue;
                        }
                        Binding binding = bindings[bindings.length - 1];
                        // Skips paths whose leaf, or the leaf's immediate parent, reads through an
                        // AttrGetterExt.
                        if (!(binding.getter instanceof AttrGetterExt) && 
                            (bindings.length == 1 || 
                             !(bindings[bindings.length - 2].getter instanceof AttrGetterExt)))
                        {
                            // The ancestor chain is the path minus its leaf. A one-element path
                            // yields an empty array rather than null, so its target path is the
                            // bare attribute target and not prefixed by the query's target.
                            setParentProjectionIndex(
                                ancestorQueryBinding, ancestorCollectionQueryBinding, 
                                ancestorDataAccessor, binding, 
                                Arrays.copyOf(bindings, bindings.length - 1));
                        }
                    }
                }
            }
        }
        List<Binding[][]> nonOrderAttrBindings = ancestorQueryBinding.getNonOrderAttrBindings();
        if (nonOrderAttrBindings != null)
        {
            for (Binding[][] nonOrderBindings : nonOrderAttrBindings)
            {
                // A group whose first path is null has already been processed. Clearing the first
                // path after processing marks the group as done, so a later call skips it.
                if (nonOrderBindings == null || 
                    nonOrderBindings.length > 0 && nonOrderBindings[0] == null)
                {
                    continue;
                }
                if (!Processor.isSQLToJSON() || 
                    !CompleteCoalesce.setCoalesceIndex(-1, nonOrderBindings, 
                            ancestorQueryBinding, ancestorCollectionQueryBinding, 
                            ancestorDataAccessor)) 
                {
                    for (Binding[] bindings : nonOrderBindings)
                    {
                        if (bindings == null)
                        {
                            continue;
                        }
                        Binding binding = bindings[bindings.length - 1];
                        setParentProjectionIndex(
                            ancestorQueryBinding, ancestorCollectionQueryBinding, 
                            ancestorDataAccessor, binding, 
                            Arrays.copyOf(bindings, bindings.length - 1));
                    }
                }
                nonOrderBindings[0] = null;
            }
        }
        // Cached associations are indexed with no ancestor chain, so their target path starts from
        // the query's own target.
        for (Binding binding : ancestorQueryBinding.bindings)
        {
            if (binding.getter instanceof CachedAssociationGetter)
            {
                setProjectionIndex(ancestorQueryBinding, ancestorCollectionQueryBinding, 
                    ancestorDataAccessor, binding, null);
            }
        }
    }
    
    // TODO: fixup orders in subquery bindings on setup so AttrGetterExt child is not ancestor
    
    static void setAttrExtEntityIndexes(Binding ancestorQueryBinding, DataAccessor ancestorDataAccessor)
    {
        // Each AttrGetterExt child is given the accessor's index of the query's entity Java type.
        for (Binding binding : ancestorQueryBinding.bindings)
        {
            if (binding.getter instanceof AttrGetterExt)
            {
                ((AttrGetterExt)binding.getter).setIFrom(
                    ancestorDataAccessor.getEntityJavaTypeIndex(
                    ancestorQueryBinding.domType.getJavaType()));
            }
        }
    }

    /**
     * Does nothing without an accessor. A binding with a getter, or one with no children, is
     * indexed directly. A getter-less group instead has each child indexed with the group as its
     * only ancestor, in place of the chain that was passed in.
     */
    static void setParentProjectionIndex(
        Binding ancestorQueryBinding, 
        Binding ancestorCollectionQueryBinding,
        DataAccessor ancestorDataAccessor, 
        Binding binding, Binding[] ancestorBindings)
    {
        if (ancestorDataAccessor != null)
        {
            if (binding.getter != null || binding.bindings == null)
            {
                setProjectionIndex(ancestorQueryBinding, ancestorCollectionQueryBinding,
                    ancestorDataAccessor, binding, ancestorBindings);
            }
            else
            {
                for (Binding childBinding : binding.bindings) 
                {
                    setProjectionIndex(ancestorQueryBinding, ancestorCollectionQueryBinding,
                       ancestorDataAccessor, childBinding, new Binding[] {binding});
                }
            }
        }
    }

    /**
     * Only AttrGetter, CachedAssociationGetter and CachedLinkedGetter bindings get an index, and
     * any other getter returns early. A cached association is indexed through a new AttrGetter on
     * the query's dom type.
     */
    private static void setProjectionIndex(
        Binding ancestorQueryBinding, 
        Binding ancestorCollectionQueryBinding, 
        DataAccessor ancestorDataAccessor,
        Binding binding, Binding[] ancestorNonQueryBindings)
    {
        String attrName;
        if (binding.getter instanceof AttrGetter)
        {
            attrName = ((AttrGetter)binding.getter).getAttrName();
        }
        else if (binding.getter instanceof CachedAssociationGetter)
        {
            attrName = ((CachedAssociationGetter)binding.getter).getAttrName();
        }
        else if (binding.getter instanceof CachedLinkedGetter)
        {
            attrName = ((CachedLinkedGetter)binding.getter).getAttrName();
        }
        else
        {
            return;
        }
        AttrGetter attrGetter = (binding.getter instanceof CachedAssociationGetter) ? 
            new AttrGetter(
                ancestorQueryBinding.domType,
                attrName, 
                ((CachedAssociationGetter)binding.getter).getAttrGetter(),
                null) :
            (AttrGetter)binding.getter;

        // "count(*)" is never qualified. A chain whose first entry is null belongs to a group
        // already marked done, so it is skipped.
        if (!attrName.equals("count(*)") && ancestorNonQueryBindings != null)
        {
            if (ancestorNonQueryBindings.length > 0 && ancestorNonQueryBindings[0] == null)
            {
                return;
            }
            attrName = getUseAttrName(attrName, ancestorQueryBinding, binding, ancestorNonQueryBindings);
        }
        setProjectionIndex(ancestorQueryBinding, ancestorDataAccessor, binding, 
            ancestorNonQueryBindings, attrName, attrGetter, 
            getAggregateFunctionName(binding, ancestorQueryBinding.isDBTotal), false);
    }

    /**
     * Builds the qualifier from the ancestor chain and returns the plain name when the leaf uses
     * the ancestor query as its parent but the last ancestor does not. Getter-less ancestors are
     * skipped, and any AttrGetterExt ancestor also returns the plain name. A component appends its
     * path, while other ancestors replace the qualifier with their type's canonical name. For
     * example, a plain type X followed by component "addr" with attribute "city" gives
     * "X.addr.city".
     */
    static String getUseAttrName(String attrName, Binding ancestorQueryBinding, Binding binding,
        Binding[] ancestorNonQueryBindings)
    {
        if (binding.isUseAncestorQueryBindingAsParent && 
            !ancestorNonQueryBindings[ancestorNonQueryBindings.length - 1].isUseAncestorQueryBindingAsParent)
        {
            return attrName;
        }
        String attrQualifierName = ""; 
        String ancestorDomTypeName; 
        for (Binding ancestorBinding : ancestorNonQueryBindings)
        {
            if (ancestorBinding.getter == null)
            {
                continue;
            }
            if (ancestorBinding.getter instanceof AttrGetterExt)
            {
                return attrName;
            }
            MetamodelHelper.DomTypeExt queryAncestorDomType = ancestorQueryBinding.getDomType();
            ancestorDomTypeName = PathNameUtil.getCanonicalName(ancestorBinding.domType.getJavaTypeName());
            if (ancestorBinding.isUseAncestorQueryBindingAsParent && 
                queryAncestorDomType.getTransientAssociation(ancestorDomTypeName) == null)
            {
                attrQualifierName = ancestorDomTypeName;
            }
            else if (ancestorBinding.isComponent)
            {                    
                attrQualifierName += ancestorBinding.isJoinFetch ? ancestorBinding.pathName : 
                    ((AttrGetter)ancestorBinding.getter).getAttrName();
            }
            else
            {
                attrQualifierName = PathNameUtil.getCanonicalName(ancestorBinding.domType.getJavaTypeName());
            }
            attrQualifierName += ".";
        }
        return attrQualifierName + attrName;
    }
    
    static String setProjectionIndex(
        Binding ancestorQueryBinding, 
        DataAccessor ancestorDataAccessor, 
        Binding binding,
        Binding[] ancestorNonQueryBindings,
        String attrName, AttrGetter attrGetter, 
        String aggregateFunctionName, boolean isDerivedArg)
    {
        String targetPath = getTargetPath(ancestorQueryBinding, ancestorNonQueryBindings, attrName);
        int index;
        if (ancestorNonQueryBindings != null && 
            ancestorNonQueryBindings.length > 0 && 
            ancestorNonQueryBindings[0].isJoinFetch)
        {
            // Join-fetch paths are indexed against the nearest QueryGetter ancestor's entity type.
            // That type is omitted when totals are computed in the database.
            index = ancestorDataAccessor.getIndex(attrName,
                ancestorQueryBinding.isDBTotal ?
                    null :
                    getUseAncestorQueryBinding(ancestorNonQueryBindings).domType.getJavaType(),
                attrGetter, aggregateFunctionName, isDerivedArg, targetPath, null);
        }
        else
        {
            Class<?> getterJavaType = attrGetter.getJavaType();
            MetamodelHelper.DomTypeExt getterDomType = getterJavaType != null ?
                MetamodelHelper.getDomType(getterJavaType, false) :
                null;
            // iFrom and index receive the same value. With DB totals the getter's from-index is
            // set to it as well.
            int iFrom = 
                index = ancestorDataAccessor.getIndex(attrName,
                getterDomType != null && getterDomType != ancestorQueryBinding.getDomType() ? // if getter attr does not come from query binding entity, then no distinct query
                    getterJavaType :
                    null,
                attrGetter, aggregateFunctionName, isDerivedArg, targetPath, binding.aggregateModifiers);
            if (ancestorQueryBinding.isDBTotal && binding.getter instanceof AttrGetter)
            {
                ((AttrGetter)binding.getter).setIFrom(iFrom);
            }
        }
        if (binding.getter instanceof AttrGetter)
        {
            ((AttrGetter)binding.getter).setIndex(index);
        }
        return targetPath;
    }
    
    /**
     * Searches from the nearest (last) ancestor backwards, and falls back to the first ancestor
     * when none has a QueryGetter.
     */
    public static Binding getUseAncestorQueryBinding(Binding[] ancestorNonQueryBindings)
    {
        for (int i = ancestorNonQueryBindings.length - 1; i >= 0; i--)
        {
            if (ancestorNonQueryBindings[i].getter instanceof QueryGetter)
            {
                return (ancestorNonQueryBindings[i]);
            }
        }
        return (ancestorNonQueryBindings[0]);
    }

    /**
     * With a null chain, query target "orders" and target "total", the result is "orders.total". A
     * chain with targets "a" and "b" gives "a.b.total", and an empty chain gives just "total".
     */
    public static String getTargetPath(Binding ancestorQueryBinding, Binding[] ancestorNonQueryBindings,
        String target)
    {
        StringBuilder b = new StringBuilder();
        if (ancestorNonQueryBindings == null)
        {
            b.append(ancestorQueryBinding.target);
        }
        else
        {
            for (Binding nonQuerybinding : ancestorNonQueryBindings)
            {
                if (b.length() > 0)
                {
                    b.append(".");
                }
                b.append(nonQuerybinding.target);
            }
        }
        if (b.length() > 0)
        {
            b.append(".");
        }
        return b.append(target).toString();
    }

    /**
     * Only attributes not bound to an order get an aggregate when totals are computed in the
     * database, because ordered attributes become group items. Such an attribute without an
     * aggregate function throws.
     */
    static String getAggregateFunctionName(Binding binding, boolean isDBTotal)
    {
        if (isDBTotal && binding.iParentOrder == -1) 
        {
            if (binding.aggregateFunction == null)
            {
                throw new IllegalArgumentException("Aggregate function is not defined for " + binding.target);
            }
            return binding.aggregateFunction.name();
        }
        return null;
    }

}
