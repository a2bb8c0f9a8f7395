/*
 * Wires a collection query's user-specified orders, totals and counts onto its child bindings,
 * then turns the resolved orders into order and group items on each query's data accessor.
 * completeParentOrdersForAttrBinding is the per-attribute entry point. A child under an
 * aggregating component inherits that component's aggregate, gets the index of the order it
 * matches, and is appended to the query's total slots. completeParentOrders(Binding) checks the
 * order sequence, counts groups and decides DB sorting. completeOrders then reads isDBSort and
 * iParentOrder to add accessor items. All state is shared through mutable Binding fields, so the
 * completion steps have to run before completeOrders.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.ConstantBinding;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.process.Processor;

import java.lang.reflect.Method;

public abstract class CompleteOrders
{
    /**
     * Component bindings are left alone. A plain attribute is processed in three steps: it may
     * inherit an aggregate, it gets its order index, and it may be appended as a total.
     */
    static void completeParentOrdersForAttrBinding(Binding parentBinding, Binding ancestorCollectionQueryBinding, 
        DataAccessor ancestorDataAccessor, Binding binding, String target)
    {
        if (!binding.isComponent)
        {
            // A plain attribute under a component that aggregates takes the component's aggregate
            // function and shared count binding, unless it is that count binding itself. For
            // example, an attribute with no aggregate under a sum component is then totalled as a
            // sum.
            if (binding.aggregateFunction == null 
                && parentBinding.isComponent && parentBinding.aggregateFunction != null 
                && binding != parentBinding.countBinding)
            {
                binding.aggregateFunction = parentBinding.aggregateFunction;
                binding.countBinding = parentBinding.countBinding;
            }
            completeParentOrders(ancestorCollectionQueryBinding, parentBinding, binding, target);
            completeParentTotals(ancestorCollectionQueryBinding, ancestorDataAccessor, parentBinding, binding);    
        }
    }
    
    static void completeParentTotals(Binding ancestorCollectionQueryBinding, 
        DataAccessor ancestorDataAccessor, Binding parentBinding, Binding binding) 
    {
        // Totals are only collected for queries flagged total or rollup. Constants, bindings with
        // children and the shared count binding never get a total slot.
        if (binding.aggregateFunction != null && ancestorCollectionQueryBinding != null
            && (ancestorCollectionQueryBinding.isTotal || ancestorCollectionQueryBinding.isRollup)
            && !(binding instanceof ConstantBinding)
            && binding.bindings == null
            && binding != parentBinding.countBinding)
        {
            ancestorCollectionQueryBinding.totalBindings = ArrayUtil.appendElement(
                Binding.class, ancestorCollectionQueryBinding.totalBindings, binding);
            // The slot is the position just appended. For example, with two earlier totals the
            // array length becomes 3 and iParentTotal is 2.
            binding.iParentTotal = ancestorCollectionQueryBinding.totalBindings.length - 1;
            if (binding.aggregateFunction == Enums.AggregateFunction.avg)
            {
                // Records which total slots hold averages, by slot index.
                ancestorCollectionQueryBinding.iAverages = ArrayUtil.appendElement(
                    Integer.class, ancestorCollectionQueryBinding.iAverages, Integer.valueOf(binding.iParentTotal));
            }
        }
    }
    
    /**
     * The check here is the coarse one. createCountBinding further requires avg, isDBTotal and a
     * non-null accessor.
     */
    static void completeCountBinding(Binding ancestorCollectionQueryBinding, 
        DataAccessor ancestorDataAccessor, Binding parentBinding, Binding binding) 
    {
        if (binding.aggregateFunction != null && ancestorCollectionQueryBinding != null
            && (ancestorCollectionQueryBinding.isTotal || ancestorCollectionQueryBinding.isRollup)
            && !(binding instanceof ConstantBinding))
        {
            createCountBinding(ancestorCollectionQueryBinding, ancestorDataAccessor, binding);
        }
    }
    
    /**
     * Every order whose target matches sets iParentOrder, so if several orders match, the last
     * index wins. The order is only marked as DB-sortable when neither the child nor the parent
     * reads through an AttrGetterExt.
     */
    public static void completeParentOrders(Binding ancestorCollectionQueryBinding, Binding parentBinding,
        Binding binding, String target)
    {
        if (ancestorCollectionQueryBinding != null && ancestorCollectionQueryBinding.orders != null)
        {
            int n = ancestorCollectionQueryBinding.orders.length;
            for (int i = 0; i < n; i++)
            {
                BindingDef.Order order = ancestorCollectionQueryBinding.orders[i];
                if (order.isMatched(target))
                {
                    binding.iParentOrder = i;
                    if (!(binding.getter instanceof AttrGetterExt) &&
                        !(parentBinding.getter instanceof AttrGetterExt))
                    {
                        order.setDBSort(true);
                    }
                }
            }
        }
    }

    static void completeParentOrders(Binding parentBinding) 
    {
        if (parentBinding != null && parentBinding.orders != null)
        {
            // The query starts as DB-sortable unless its getter is a QueryGetterExt. Any single
            // order that is not DB-sortable clears the flag again in the loop below.
            if (!(parentBinding.getter instanceof QueryGetterExt))
            {
                parentBinding.isDBSort = true;
            }
            
            //
            // Check User Specified Order of Sort, Group, and Total in orders array
            //
            
            int nOrders = parentBinding.orders.length;
            // Rule: group and total orders must precede plain sort orders. Once a plain order has
            // been seen, any later group or total order calls assertOutOfSequence. nGroups ends up
            // counting the orders flagged as group or total.
            boolean hasOrderOnly = false;
            parentBinding.nGroups = 0;
            for (int iOrder = 0; iOrder < nOrders; iOrder++)
            {
                BindingDef.Order order = parentBinding.orders[iOrder];
                if ((!order.isGroup() && !order.isTotal()))
                {
                    hasOrderOnly = true;
                }
                else
                {
                    if (hasOrderOnly)
                    {
                        Builder.assertOutOfSequence("Order(1)");
                    }
                    if ((!order.isGroup() && !order.isTotal()))
                    {
                        if (order.isTotal() && iOrder != nOrders - 1)
                        {
                            Builder.assertOutOfSequence("Order(2)");
                        }
                    }
                    else
                    {
                        parentBinding.nGroups++;
                    }
                }
                if (!order.isDBSort())
                {
                    parentBinding.isDBSort = false;
                }
            }
        }
    }
    
    //
    // Generate OrderItem for attributes of query handlers that match the user specified Orders in metadata.
    //
    public static void completeOrders(Binding[] queryBindings) 
    {
        // If any one query cannot sort in the database, sorting is disabled for all of them. For
        // example, with three queries where one has isDBSort false, all three end with false.
        // Order items are then added for each query.
        for (Binding queryBinding : queryBindings)
        {
            if (!queryBinding.isDBSort)
            {
                disableDBSort(queryBindings);
                break;
            }
        }
        for (Binding queryBinding : queryBindings)
        {
            completeParentAccessorOrder(queryBinding);
        }
    }

    private static void disableDBSort(Binding[] queryBindings) 
    {
        for (Binding queryBinding : queryBindings)
        {
            queryBinding.isDBSort = false;
        }
    }

    /**
     * orderAttrNames is indexed by order position. A null entry means no child attribute resolved
     * to that order, and that entry is skipped.
     */
    static void completeParentAccessorOrder(Binding parentBinding)
    {
        // TODO: avoid calling accessor if possible (e.g. disableDBSort uniform, or ...)
        
        if (parentBinding.orders == null) return;
        
        // set order conditions in parent data accessor query request
        
        int nOrders = parentBinding.orders.length;
        String[] orderAttrNames = new String[nOrders]; // a column in new query selection list might be multiple columns but parent order is in just one column
        addOrderAttrNames(parentBinding, parentBinding, orderAttrNames, null, nOrders);
        // Assumes the parent's getter is a QueryGetter.
        DataAccessor parentAccessor = ((QueryGetter)parentBinding.getter).accessor;
        String qualifier = parentBinding.getDomType().typeName;
        int iOrder = -1;
        for (String orderAttrName : orderAttrNames)
        {
            iOrder++;
            if (orderAttrName != null)
            {
              	// Names are qualified with the query's dom type name unless they already carry it.
              	// For example, with qualifier "Order", "customer.name" becomes
              	// "Order.customer.name" while "Order.date" stays unchanged.
              	String orderPathName = orderAttrName.startsWith(qualifier + ".") ? orderAttrName :
              		qualifier + "." + orderAttrName;
                if (parentBinding.isDBSort)
                {
                    BindingDef.Order order = parentBinding.orders[iOrder];
                    // A null sort counts as ascending.
                    parentAccessor.addOrderItem(new DAORequest.OrderItem(orderPathName,
                        order.getSort() == null || BindingDef.Sort.ASC.equals(order.getSort())));
                }
                if (parentBinding.isDBTotal)
                {
                    // Group items are added for every resolved order whenever totals are computed
                    // in the database, independent of isDBSort.
                    parentAccessor.addGroupItem(new DAORequest.GroupItem(orderPathName));
                }
            }
        }
    }

    /**
     * Recursively fills orderAttrNames. Each child's order index comes first from the coalesce
     * lookup, otherwise from iParentOrder. A child whose index is -1 or out of range adds no name
     * itself. If it is a non-collection with children, its subtree is searched instead, with its
     * path passed down as the prefix.
     */
    private static void addOrderAttrNames(Binding ancestorQueryBinding, Binding parentBinding, 
        String[] orderAttrNames, String ancestorAttrName, int nOrders)
    {
        // note: join fetch attrs need iParentOrder so don't check isExt unless !isParentOrder

        int iOrder;
        String coalesce;
        for (Binding binding : parentBinding.bindings)
        {
            iOrder = -1;
            coalesce = null;
            Object[] result = CompleteCoalesce.getIOrderCoalesce(ancestorQueryBinding, binding);
            if (result != null)
            {
                iOrder = (Integer)result[0];
                coalesce = (String)result[1];
            }
            if (iOrder == -1)
            {
                if (binding.iParentOrder == -1 || binding.iParentOrder >= nOrders) 
                {
                    if (!binding.isCollection && binding.bindings != null)
                    {
                        addOrderAttrNames(ancestorQueryBinding, binding, orderAttrNames, 
                            getAttrPathName(binding, ancestorAttrName, false), nOrders);
                    }
                    continue;
                }
                iOrder = binding.iParentOrder;
            }
            BindingDef.Order order = ancestorQueryBinding.orders[iOrder];
            // For an extension binding whose first child is a component, the path is taken from
            // that component.
            if (binding.isExt && binding.bindings[0].isComponent) 
            {
                binding = binding.bindings[0];
            }
            orderAttrNames[iOrder] = coalesce != null ? coalesce : getAttrPathName(binding, ancestorAttrName, true); 
            // isDesc is allocated lazily with one flag per order, and only descending orders set a
            // flag.
            if (order.getSort() != null && !BindingDef.Sort.ASC.equals(order.getSort()))
            {
                if (ancestorQueryBinding.isDesc == null)
                {
                    ancestorQueryBinding.isDesc = new boolean[ancestorQueryBinding.orders.length];
                }
                ancestorQueryBinding.isDesc[iOrder] = true;
            }
        }
    }
    
    /**
     * Prefixes the ancestor path. When isDeep is set and the binding has children, the path is
     * resolved through the first child. If that child has its own children, the recursion restarts
     * without a prefix. Otherwise the child's path is appended unless it already starts with this
     * path. For example, "address" with child "city" gives "address.city", and a child path of
     * "address.city" stays "address.city".
     */
    static String getAttrPathName(Binding binding, String ancestorAttrName, boolean isDeep)
    {
        String attrPathName = getAttrPathName(binding);
        if (ancestorAttrName != null)
        {
            attrPathName = ancestorAttrName + "." + attrPathName;
        }
        return !isDeep || binding.bindings == null || binding.bindings.length == 0 ? attrPathName :
            (binding.bindings[0].bindings != null ? getAttrPathName(binding.bindings[0], null, isDeep) :
            (attrPathName != null && 
                    (binding.bindings[0].pathName == null || 
                     !binding.bindings[0].pathName.startsWith(attrPathName + ".")) ? 
                (attrPathName + "." + getAttrPathName(binding.bindings[0])) : getAttrPathName(binding.bindings[0])));
    }
    
    /**
     * Precedence: pathName, then attrName, then the AttrGetter's attribute name. Any other getter
     * yields null.
     */
    static String getAttrPathName(Binding binding) 
    {
        String pathName = binding.pathName != null ? binding.pathName : 
            binding.attrName;
        if (pathName != null)
        {
            return pathName;
        }
        return binding.getter instanceof AttrGetter ? 
            ((AttrGetter)binding.getter).getAttrName() :
            null;
    }

    /**
     * At most one shared "count(*)" binding is created per ancestor query, and only for averages
     * computed in the database. It is registered with the accessor via getIndex, and every average
     * binding shares it.
     */
    static void createCountBinding(Binding ancestorCollectionQueryBinding, 
        DataAccessor ancestorDataAccessor, Binding binding)
    {
        // create a count binding with an attr getter and internal transient attr
        
        if (binding.aggregateFunction == Enums.AggregateFunction.avg && 
            ancestorCollectionQueryBinding.isDBTotal && ancestorDataAccessor != null)
        {
            if (ancestorCollectionQueryBinding.countBinding == null)
            {
                AttrGetter attrGetter = new AttrGetter(
                    (MetamodelHelper.DomTypeExt)null, "count(*)", (Method)null, null);
                attrGetter.setFromAttrArray(true);
                ancestorCollectionQueryBinding.countBinding = 
                    new Binding("count", attrGetter, null, null, "count(*)", 
                    null, null, null, 
                    false, false, false, null, Enums.AggregateFunction.count, null, 
                    null, null, false, false, false);
                ancestorDataAccessor.getIndex("count(*)", attrGetter, null);
            }
            binding.countBinding = ancestorCollectionQueryBinding.countBinding;
        }
    }
    
    /**
     * Returns false for a null query, one that already has groups, or one with no orders, grand
     * order or rollup. Any AttrGetterExt child also blocks it. So does a collection child, unless
     * SQL-to-JSON is on and that child can itself be DB-totalled or gets an implicit grand total.
     * The recursion sets isDBTotal on those children as a side effect.
     */
    static boolean setDBTotal(Binding parentBinding) 
    {
        if (parentBinding == null || parentBinding.nGroups > 0 || 
            (parentBinding.orders == null && parentBinding.grandOrder == null && !parentBinding.isRollup))
        {
            return false;
        }
        for (Binding binding : parentBinding.bindings)
        {
            if (binding.getter instanceof AttrGetterExt || 
                (binding.isCollection && 
                 (!Processor.isSQLToJSON() || 
                   (!setDBTotal(binding) && 
                    !CompleteQueryBinding.isCreateImplicitGrandTotal(binding)))))
            {
                return false;
            }
        }
        // A true result only means totals are possible. isDBTotal itself follows isNoDetails, so
        // it can still be false.
        parentBinding.isDBTotal = parentBinding.isNoDetails;
        return true;
    }
}
