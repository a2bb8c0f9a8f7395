/*
 * Builds coalesce expressions over alternative attribute paths. setCoalesceBinding expands an ext
 * binding into one child per attribute of its target sdm type, each holding copies of the original
 * children. getCoalesce turns the hierarchies of an order, via getPathName, into dotted path names
 * joined by DAORequest.coalesce. setCoalesceIndex rewrites the root order binding into a single
 * AttrGetter over that expression and registers its projection index. setCoalesceCondition adds a
 * criteria condition over the same expression. getIRoot locates the root binding for all of them,
 * and a root already marked isCoalesce short-circuits later calls.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.binding.ConverterHelper;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

import javax.persistence.metamodel.Attribute;

/**
 * Service bindings complete for coalesce
 */
public class CompleteCoalesce {
    /**
     * isCoalesceBindings is set even when the method returns early because neither the parent nor
     * the binding is ext.
     */
    public static void setCoalesceBinding(Binding binding, 
                                   SdmType parentSdmType, MetamodelHelper.DomTypeExt parentDomType, boolean parentIsExt) {
        binding.isCoalesceBindings = true;
        if (!(parentIsExt || binding.isExt)) return;
        // A missing parent sdm type is resolved from the domain type; if none matches, a
        // RuntimeException is thrown.
        if (parentSdmType == null) {
            if ((parentSdmType = ServiceMetamodelHelper.getSdmTypeByDomType(parentDomType)) == null)
                throw new RuntimeException("Sdm type not found for [" + parentDomType.getJavaTypeName() + "]");
        }
        SdmAttr sdmAttr = binding.getSdmAttr(parentSdmType);
        if (sdmAttr == null)
            throw new RuntimeException("Sdm attribute [" + binding.sdmAttrName + "] not found in [" + parentSdmType.getName() + "]");
        if (sdmAttr.targetSdmType == null)
            Builder.assertOutOfSequence("ext " + binding.target);
        
        // Example: target type attrs x, y and children a, b give bindings [x{a', b'}, y{a', b'}];
        // each copy has target and sdmSubAttrName set to "x" or "y".
        Binding[] fromBindings = binding.bindings;
        binding.bindings = null;
        for (SdmAttr fromSdmAttr : sdmAttr.targetSdmType.getAttrs()) {
            Binding sdmBinding = new Binding(binding);
            sdmBinding.target = fromSdmAttr.sdmName;
            // Each generated child is a plain, non-ext binding flagged for coalescing.
            sdmBinding.isExt = false;
            sdmBinding.isCoalesceBindings = true;
            sdmBinding.bindings = null;
            for (Binding fromBinding : fromBindings) {
                Binding sdmSubBinding = new Binding(fromBinding);
                sdmBinding.bindings = ArrayUtil.appendElement(Binding.class, sdmBinding.bindings, sdmSubBinding);
                sdmSubBinding.target = sdmSubBinding.sdmSubAttrName = sdmBinding.target;
            }
            binding.bindings = ArrayUtil.appendElement(Binding.class, binding.bindings, sdmBinding);
        }
    }

    /**
     * Returns false when the first hierarchy has no non-ext attr binding; the innermost binding is
     * the last element of that first hierarchy.
     */
    public static boolean setCoalesceIndex(int iOrder, Binding[/*ancestor*/][/*hier*/] orderBindings, Binding ancestorQueryBinding,
                                    Binding ancestorCollectionQueryBinding, DataAccessor ancestorDataAccessor) {
        // find the first non-ext attr binding, if any
        int iRoot = getIRoot(orderBindings[0]);
        if (iRoot >= orderBindings[0].length) return false;
        Binding rootBinding = orderBindings[0][iRoot];
        return setCoalesceIndex(iOrder, rootBinding, orderBindings, ancestorQueryBinding,
                ancestorCollectionQueryBinding, ancestorDataAccessor, orderBindings[0][orderBindings[0].length - 1]);
    }

    private static boolean setCoalesceIndex(int iOrder, Binding orderBinding, Binding[] /*ancestor*/[/*hier*/] orderBindings,
                                            Binding ancestorQueryBinding, Binding ancestorCollectionQueryBinding,
                                            DataAccessor ancestorDataAccessor, Binding innermostOrderBinding) {
        // An already rewritten root reports success without a second projection.
        if (orderBinding.isCoalesce) return true;
        String coalesce = null;
        // null when there is only one hierarchy or the root is neither coalesce nor
        // coalesce-bindings.
        if ((coalesce = getCoalesce(orderBindings, ancestorQueryBinding)) == null) return false;
        // The new getter is named by the coalesce expression and keeps the innermost getter's Java
        // type.
        AttrGetter attrGetter = new AttrGetter(coalesce,
                ((AttrGetter) innermostOrderBinding.getter).getJavaType());
        CompleteProjection.setProjectionIndex(ancestorQueryBinding, ancestorDataAccessor,
                orderBinding, null/*stmtAttr*/, coalesce, attrGetter,
                CompleteProjection.getAggregateFunctionName(
                        innermostOrderBinding, ancestorQueryBinding.isDBTotal),
                false);
        // The root becomes a leaf coalesce attr; isCoalesce makes later getCoalesce calls return
        // this getter's name directly.
        orderBinding.getter = attrGetter;
        orderBinding.iParentOrder = iOrder;
        orderBinding.bindings = null;
        orderBinding.isComponent = false;
        orderBinding.isCoalesceBindings = false;
        orderBinding.isCoalesce = true;
        // Conversion and aggregation are taken from the innermost binding, because the coalesced
        // value has that binding's type.
        orderBinding.converter = innermostOrderBinding.converter;
        orderBinding.converterJavaTypeParm = innermostOrderBinding.converterJavaTypeParm;
        orderBinding.convertersByParamName = innermostOrderBinding.convertersByParamName;
        orderBinding.convertersByParamOrdinal = innermostOrderBinding.convertersByParamOrdinal;
        orderBinding.aggregateFunction = innermostOrderBinding.aggregateFunction;
        
        return true;
    }
    
    // mark the orders matching the coalesce binding target as coalesce
    public static void setCoalesceOrder(Binding ancestorCollectionQueryBinding, Binding coalesceBinding) {
        // Does nothing when there is no collection query binding or it has no orders.
        if (ancestorCollectionQueryBinding != null &&
                ancestorCollectionQueryBinding.orders != null) {
            int n = ancestorCollectionQueryBinding.orders.length;
            for (int i = 0; i < n; ++i) {
                BindingDef.Order order = ancestorCollectionQueryBinding.orders[i];
                if (order.isMatched(coalesceBinding.target))
                    order.setCoalesce(true);
            }
        }
    }

    // find the first order whose root binding is the given component binding
    // return [Int, String] - iOrder, coalesce attr name
    public static Object[] getIOrderCoalesce(Binding ancestorQueryBinding, Binding coalesceComponentBinding) {
        // iOrder counts every entry, including null ones, so it stays equal to the position in
        // getOrderAttrBindings.
        int iOrder = -1;
        if (ancestorQueryBinding.getOrderAttrBindings() == null)
            return null;
        for (Binding[/*ancestor*/][/*order hier*/] orderBindings : ancestorQueryBinding.getOrderAttrBindings()) {
            ++iOrder;
            if (orderBindings == null) continue;
            // find the first non-ext attr binding, if any
            int iRoot = getIRoot(orderBindings[0]);
            if (iRoot >= orderBindings[0].length) continue;
            if (orderBindings[0][iRoot] != coalesceComponentBinding)
                continue;
            // Returns the order index with its coalesce name; the name may be null when
            // getCoalesce finds nothing to coalesce.
            return new Object[] {iOrder, getCoalesce(orderBindings, ancestorQueryBinding)};
        }
        return null;
    }
    
    public static String getCoalesce(Binding[][] orderBindings, Binding ancestorQueryBinding) {
        int nEntries = orderBindings.length;
        // One hierarchy has nothing to combine.
        if (nEntries == 1) return null; // no coalesce
        int iLevel = getIRoot(orderBindings[0]);
        if (iLevel >= orderBindings[0].length) return null;
        Binding binding = orderBindings[0][iLevel];
        // A root rewritten by setCoalesceIndex already holds the expression as its attr name.
        if (binding.isCoalesce)
            return ((AttrGetter) binding.getter).getAttrName();
            
        if (!binding.isCoalesceBindings) return null;
        // The canonical name of the query's domain type serves as the root prefix of every path.
        String ancestorQueryDomTypeName = PathNameUtil.getCanonicalName(ancestorQueryBinding.getDomType().getJavaTypeName());
        String[] pathNames = new String[nEntries];
        // One path name per hierarchy, in order, so the coalesce arguments follow the hierarchy
        // order.
        for (int iEntry = 0; iEntry < nEntries; ++iEntry)
            pathNames[iEntry] = getPathName(ancestorQueryBinding, ancestorQueryDomTypeName, orderBindings[iEntry]);
        
        return DAORequest.coalesce(pathNames);
    }
    
    /**
     * Navigation bindings are deferred and written out only when a following attr flushes them;
     * e.g. component attrName "addr" then attr "city" under "Order" gives "Order.addr.city", and
     * attrs a, b give "Order.a.b".
     */
    public static String getPathName(Binding ancestorQueryBinding, String ancestorQueryDomTypeName, Binding[] orderBindings) {
        StringBuilder pathName = new StringBuilder();
        String deferredPathName = null;
        MetamodelHelper.DomTypeExt deferredDomType = null;
        for (Binding orderBinding : orderBindings) {
            boolean joinAdded = false;
            // A join-fetch binding without a getter takes the query getter and a join; a name
            // added by that join is not prefixed with the root type.
            if (orderBinding.isJoinFetch && orderBinding.getter == null) {
                orderBinding.getter = ancestorQueryBinding.getter;
                joinAdded = CompleteQueryBinding.addJoin(ancestorQueryBinding, ancestorQueryBinding, orderBinding);                    
            }
            // The domain type name is null for attrs and for the query binding itself.
            String domTypeName = ((orderBinding.isAttr || orderBinding == ancestorQueryBinding) ?
                    null : (orderBinding.domType != null ? PathNameUtil.getCanonicalName(orderBinding.domType.getJavaTypeName()) : null));
            if (orderBinding.attrName != null || (!orderBinding.isCoalesceBindings &&
                     (orderBinding.isAttr || (domTypeName != null &&
                                             !domTypeName.equals(ancestorQueryDomTypeName)))) ) {
                if (!orderBinding.isAttr) {
                    String name = ((orderBinding.attrName != null) ? orderBinding.attrName : domTypeName);
                    // A pending navigation name is appended only when the new name is an attribute
                    // of its domain type; otherwise the pending one is replaced.
                    if (deferredPathName != null &&
                        (deferredDomType.getAttribute(name) != null)) {
                        pathName.append(".").append(deferredPathName); 
                    } else if (!joinAdded) {
                        name = ancestorQueryDomTypeName + "." + name;
                    }
                    deferredPathName = name;
                    deferredDomType = orderBinding.domType;
                } else {
                    if (deferredPathName != null) {
                        pathName.append(".").append(deferredPathName);
                        deferredPathName = null;
                        deferredDomType = null;
                    } else if (pathName.length() == 0) {
                        pathName.append(ancestorQueryDomTypeName);
                    }
                    pathName.append(".").append(((AttrGetter) orderBinding.getter).getAttrName());
                }
            }
        }
        String strPathName = pathName.toString();
        // The leading dot left by the first append is removed.
        return (strPathName.startsWith(".") ? strPathName.substring(1) : strPathName);
    }
    
    // index of the first non-ext attr binding, or the length if there is none
    public static int getIRoot(Binding[] orderBindings) {
        int i = 0, n = orderBindings.length;
        for (; i < n; ++i)
            if (orderBindings[i].isAttr && !orderBindings[i].isExt)
                return i;
        return i;
    }

    /**
     * Walks the builder tree, extending the qualifiers with each builder's binding and using that
     * binding's domain type as parent for its children; returns true if any leaf produced a
     * condition.
     */
    public static boolean setCoalesceCondition(Binding parentBinding, Binding ancestorQueryBinding, Builder attrBuilder,
                                        Binding[] qualifierBindings, Criteria criteria, String logicalOpName, boolean notFlag, Enums.Op op, 
                                        String op1, MetamodelHelper.DomTypeExt parentDomType, Context context) {
        qualifierBindings = ArrayUtil.appendElement(Binding.class, qualifierBindings, attrBuilder.binding);
        if (attrBuilder.childBuilders == null)
            return setCoalesceCondition(ancestorQueryBinding, attrBuilder.binding, qualifierBindings, criteria, logicalOpName, notFlag, op, op1, parentDomType, context);
        boolean isCoalesceCondition = false;
        parentDomType = attrBuilder.binding.domType;
        for (Builder childBuilder : attrBuilder.childBuilders) {
            if (setCoalesceCondition(parentBinding, ancestorQueryBinding, childBuilder, qualifierBindings, criteria,
                                     logicalOpName, notFlag, op, op1, parentDomType, context))
                isCoalesceCondition = true;
        }
        return isCoalesceCondition;
    }

    public static boolean setCoalesceCondition(Binding ancestorQueryBinding, Binding attrBinding,
                                        Binding[] qualifierBindings, Criteria criteria, String logicalOpName, boolean notFlag, Enums.Op op, 
                                        String op1, MetamodelHelper.DomTypeExt parentDomType, Context context) {
        // Only coalesce-shaped bindings are handled: an attr with children and no getter of its
        // own, and a criteria to add to.
        if (criteria == null || !attrBinding.isAttr || attrBinding.getter != null || attrBinding.bindings == null)
            return false;

        // A nested criteria is attached with the caller's logical op and not flag, and the single
        // coalesce condition goes inside it.
        Criteria c = new Criteria();
        CompleteConditionOrAssignment.set(criteria, logicalOpName, notFlag, c);
        int nBindings = attrBinding.bindings.length;
        // Each child yields one hierarchy: the qualifiers, the child, then its first grandchild or
        // a synthesised first attribute.
        Binding[/*ancestor*/][/*hier*/] orderBindings = new Binding[nBindings][];
        String useOp1 = null;
        for (int iBinding = 0; iBinding < nBindings; ++iBinding) {
            Binding binding = attrBinding.bindings[iBinding];
            if (binding.isJoinFetch || binding.isComponent) {
                if (binding.bindings != null) {
                    orderBindings[iBinding] = ArrayUtil.mergeArrays(Binding.class, qualifierBindings, new Binding[]{binding, binding.bindings[0]});
                    // The operand is converted once, against the first child that reaches this
                    // point; later children keep that value.
                    useOp1 = (useOp1 != null ? useOp1 : String.valueOf(ConverterHelper.ensureParamValueConversion(binding, binding.bindings[0], op1, false/*convertedValue*/, context)));
                } else {
                    // Without children, the foreign key attribute's component type is looked up,
                    // and a binding on its first sdm attribute's domain name is synthesised.
                    Attribute<?, ?> fKeyAttr = parentDomType.getAttributeExt(((AttrGetter) attrBinding.bindings[iBinding].getter).getAttrName());
                    MetamodelHelper.ComponentTypeExt componentDomType = MetamodelHelper.getComponentType(MetamodelHelper.getDomType(fKeyAttr).typeName);
                    String attrName = (String) ServiceMetamodelHelper.getSdmTypeByDomType(componentDomType).getFirstAttr().getAttrEntry().domNames;
                    Binding attrBindingBinding = new Binding(new AttrGetter(attrName, null), null, null, true, false, false, false, -1, true);
                    orderBindings[iBinding] = ArrayUtil.mergeArrays(Binding.class, qualifierBindings, new Binding[]{attrBinding.bindings[iBinding], attrBindingBinding});
                    useOp1 = (useOp1 != null ? useOp1 : String.valueOf(ConverterHelper.ensureParamValueConversion(binding, attrBindingBinding, op1, false/*convertedValue*/, context)));
                }
            } else {
                orderBindings[iBinding] = ArrayUtil.appendElement(Binding.class, qualifierBindings, binding);
                useOp1 = (useOp1 != null ? useOp1 : String.valueOf(ConverterHelper.ensureParamValueConversion(attrBinding, binding, op1, false/*convertedValue*/, context)));
            }
        }
        // A non-null operand starting with "$" is registered as an external parameter on the query
        // binding, or on the attr binding when there is no query binding.
        if (useOp1 instanceof String && useOp1.startsWith("$"))
            (ancestorQueryBinding != null ? ancestorQueryBinding : attrBinding).addExternalParamName(useOp1, context);
        // The function name comes from the first child binding only.
        CompleteConditionOrAssignment.set(c, Enums.LogicalOp.and.name(), false/*notFlag*/, getCoalesce(orderBindings, ancestorQueryBinding),
                CompleteConditionOrAssignment.getFunctionName(attrBinding.bindings[0]), op, useOp1);
        return true;
    }
}
