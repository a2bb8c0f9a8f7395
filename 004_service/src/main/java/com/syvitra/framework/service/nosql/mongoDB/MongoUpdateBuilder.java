/*
 * Renders a binding's assignments as comma-separated name:value pairs and stores them as
 * binding.noSqlBinding.update, which MongoExecutor then applies with updateMany. Bindings without
 * assignments keep their previous update.
 */
package com.syvitra.framework.service.nosql.mongoDB;

import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.metamodel.SdmType;

public class MongoUpdateBuilder
{
    public static void completeAssignments(Binding binding, Context context)
    {
        if (binding.assignments != null)
            binding.noSqlBinding.update = getAssignments(binding, binding.noSqlBinding.sdmType, context);
    }
    
    private static StringBuilder getAssignments(Binding binding, SdmType sdmType, Context context)
    {
        StringBuilder set = new StringBuilder();
        for (String[] assignment : binding.assignments)
            addAssignment(set, getAssignment(binding, assignment, sdmType, context));
        return set;
    }
    
    private static String getAssignment(Binding binding, String[] assignment, SdmType sdmType, Context context)
    {
        Object value = MongoValueHelper.getValue(binding, assignment, sdmType, context);
        // An assignment whose value resolves to null is dropped. Example: a resolving to 1, b to
        // null and c to x gives "a:1, c:x", since addAssignment adds the separator only before a
        // kept pair.
        if (value == null)
            return null;
        return new StringBuilder(assignment[0]).append(":")
            .append(value)
            .toString();
    }
    
    private static void addAssignment(StringBuilder set, String assignment)
    {
        if (assignment == null)
            return;
        if (set.length() != 0)
            set.append(", ");
        set.append(assignment);
    }
}
