/*
 * Turns a binding's condition groups into a MongoDB filter string and stores it on
 * binding.noSqlBinding.criteria. Conditions are rendered one by one and gathered into a
 * conjunction buffer. An entry whose logical operator is "or" flushes that buffer into a "$or"
 * array, so AND binds tighter than OR. Nested groups recurse with a fresh buffer.
 */
package com.syvitra.framework.service.nosql.mongoDB;

import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dao.Enums.Op;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef.Condition;
import com.syvitra.framework.service.binding.BindingDef.ConditionGroup;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.metamodel.SdmType;

public class MongoCriteriaBuilder
{
    private static final String NULL = "null", AND = "\"$and\":[" , OR = "\"$or\":["; 
    
    public static void completeConditions(Binding binding, Context context)
    {
        if (binding.conditionGroups == null)
            return;
        
        StringBuilder criteria = getConds(binding, getRootConditionGroup(binding), binding.noSqlBinding.sdmType, context);
        // A lone nested group comes back as "{{...}}". When the second character is a brace, the
        // redundant outer pair is dropped. Criteria beginning with "$or" are kept without braces.
        binding.noSqlBinding.criteria = criteria.charAt(1) == '{' ? criteria.deleteCharAt(criteria.length() - 1).deleteCharAt(0) : criteria;
    }
    
    private static ConditionGroup getRootConditionGroup(Binding binding)
    {
        // Several top-level groups are joined under a synthetic "and" group, while a single group
        // is used as it is.
        if (binding.conditionGroups.length == 1)
            return binding.conditionGroups[0];
        
        ConditionGroup rootConditionGroup = new ConditionGroup("and", false);
        for (ConditionGroup conditionGroup : binding.conditionGroups)
            rootConditionGroup.addEntry(conditionGroup);
        
        return rootConditionGroup;
    }
     
    private static StringBuilder getConds(Binding binding, ConditionGroup conditionGroup, SdmType sdmType, Context context)
    {
        String cond, logicalOp;
        // The buffer starts from any criteria already on the binding, so those are ANDed with the
        // first conditions here. Flushing clears that shared builder.
        StringBuilder criteria = new StringBuilder(), conjs = binding.noSqlBinding.criteria == null ? new StringBuilder() : binding.noSqlBinding.criteria; 
        for (Object entry : conditionGroup.entries)
        {
            if (entry instanceof Condition)
            {
                Condition condition = (Condition)entry;
                cond= getCond(binding, condition.isNegation, condition.op, condition.operands, sdmType, context);
                logicalOp= condition.logicalOp;
            }
            else
            {
                ConditionGroup childConditionGroup = (ConditionGroup)entry;
                // Clearing the binding's criteria makes the recursive call start with an empty
                // buffer. The saved builder is then put back so the outer loop keeps its own.
                StringBuilder parentConjs = binding.noSqlBinding.criteria;
                binding.noSqlBinding.criteria = null;
                cond = getConds(binding, childConditionGroup, sdmType, context).toString();
                binding.noSqlBinding.criteria = parentConjs;
                logicalOp = childConditionGroup.logicalOp;
            }
            
            // Example: A(and), B(or), C(and) gives "$or":[{A}, {"$and":[{B}, {C}]}], that is, A or
            // (B and C). An unknown operator name makes valueOf throw.
            if (Enums.LogicalOp.valueOf(logicalOp.toLowerCase()) == Enums.LogicalOp.or)
            {
                boolean isFirst;
                if (isFirst = (criteria.length() == 0))
                    criteria.append(OR);
                addConjs(criteria, conjs, isFirst);
            }
            addCond(conjs, cond);
        }
        boolean hasOr= criteria.length() > 0;
        addConjs(criteria, conjs, !hasOr);
        if (hasOr)
            criteria.append("]");
        
        return criteria;
    }

    public static void addCond(StringBuilder conjs, String cond)
    {                     
        // The first condition stays bare. The second turns the buffer into "$and":[{first} and
        // appends ", {second}", leaving the array open for addConjs to close.
        if (conjs == null || conjs.length() == 0)
        {
            conjs.append(cond);
        }
        else
        {
            if (!conjs.toString().startsWith(AND))
                conjs.insert(0, "{").insert(0, AND).append("}");
            
            conjs.append(", {").append(cond).append("}");
        }
    }

    public static void addConjs(StringBuilder criteria,  StringBuilder conjs, boolean isFirst)
    {
        if (conjs == null || conjs.length() == 0)
            return;

        if (!isFirst)
            criteria.append(", ");
        
        criteria.append("{").append(conjs);
        // A buffer holding "$and" still lacks its closing bracket, which is added here. Clearing
        // the buffer afterwards lets the next conjunction start empty.
        if (conjs.toString().startsWith(AND))
            criteria.append("]"); // TODO Check if $and is needed throughout, even for the first condition.
        criteria.append("}");
        conjs.setLength(0);
    }
    
    private static String getCond(Binding binding, boolean isNegation, Op op, String[] operands, SdmType sdmType, Context context)
    {
        StringBuilder b= new StringBuilder();
        String cond = setCond(binding, isNegation, b, sdmType.getAttr(operands[0]).getRelativePathName(), op, MongoValueHelper.getValue(binding, operands, sdmType, context), sdmType, context)
            .toString();
        // Negation wraps the rendered condition as the only member of a "$nor" array.
        return isNegation ? "\"$nor\":[{" + cond + "}]" : cond;
    }
    
    private static StringBuilder setCond(Binding binding, boolean isNegation, StringBuilder b, String op0, Op op, String op1, SdmType sdmType, Context context)
    {
        b.setLength(0);
        // A value beginning with "$" is registered as an external parameter before
        // MongoValueHelper resolves it. A null or "null" value is rejected.
        if (op1 != null && op1.startsWith("$"))
            binding.addExternalParamName(op1, context);
        if (op1 != null)
            op1= MongoValueHelper.getValue(binding, op1, context);
        if (op1 == null || NULL.equals(op1.toLowerCase()))
            throw new UnsupportedOperationException("sjr TODO Null ");
        
        if (op == Op.like || op == Op.notLike); // TODO Add % if missing as opposed to (. or *). Strip them at the MongoDB layer. 
        b.append("\"").append(op0).append("\":");
        
        // Equality on a field ending in "Id" writes the value unquoted, and other fields get it
        // quoted. gt and lt wrap it as {$gt:ISODate("v")}. Any other operator becomes {"$op":"v"},
        // with like mapped to regex.
        if (op == Op.equals || op == Op.eq)
            if (op0.endsWith("Id"))
                b.append(op1);
            else
                b.append("\"").append(op1).append("\"");
        else if (op == Op.gt || op == Op.lt)
            b.append("{$").append(op).append(":").append("ISODate(\"").append(op1).append("\")").append("}");
        else
            b.append("{\"$").append(op == Op.like ? "regex" : op).append("\":\"").append(op1).append("\"}"); // TODO Strip % from "."/"*" only for LIKE/NOTLIKE. Else leave them as is.
        
        return b;
    } 
    
}
