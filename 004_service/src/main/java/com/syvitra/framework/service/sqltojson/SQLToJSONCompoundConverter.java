/*
 * Runs each included binding of a compound binding through its own executor, using the same
 * parameter values, and merges the root groups they return into the first one. The string form of
 * that merged group is the result.
 */
package com.syvitra.framework.service.sqltojson;

import com.syvitra.framework.service.dapi.DAPIContext;
import com.syvitra.framework.service.util.RONUtil;

import java.sql.SQLException;

public class SQLToJSONCompoundConverter
{
    private SQLToJSONBinding binding;
    private DAPIContext dapiContext;
    
    public SQLToJSONCompoundConverter(SQLToJSONBinding binding, DAPIContext dapiContext)
    {
        this.binding = binding;
        this.dapiContext = dapiContext;
    }

    /**
     * Executes each included binding and merges the resulting root groups.
     */
    public String execute(Object parameterValues[][], boolean isSuppressLogResult) throws SQLException
    {
        RONUtil.RONGroup rootGroup = null;
        int nIncluded = this.binding.includedBindings.length;
        for (int iIncluded = 0; iIncluded < nIncluded; iIncluded++)
        {
            SQLToJSONBinding RONBinding = this.binding.includedBindings[iIncluded];
            // Skip and top are looked up per included binding from the shared parameter values;
            // the boolean selects skip (true) or top (false).
            int skip = SQLToJSONProcessor.getUseSkipTop(RONBinding, parameterValues, true);
            int top = SQLToJSONProcessor.getUseSkipTop(RONBinding, parameterValues, false);
            RONUtil.RONGroup RONRootGroup = (RONUtil.RONGroup)new SQLToJSONExecutor(RONBinding, this.dapiContext, skip, top, true)
                .execute(RONBinding.persistenceUnitName, parameterValues, isSuppressLogResult, skip, top, false);
            if (rootGroup == null)
            {
                rootGroup = RONRootGroup;
            }
            else
            {
                // Each later result is merged into the first root group, with a fresh MergeContext
                // each time and the included index passed along.
                RONUtil.mergeGroup(rootGroup, RONRootGroup, new RONUtil.MergeContext(), iIncluded);
            }
        }
        return rootGroup.toString();
    }
}
