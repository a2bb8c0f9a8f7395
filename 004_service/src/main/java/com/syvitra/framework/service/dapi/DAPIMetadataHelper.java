/*
 * Reads DAPI metadata sheets through the CSVUtil file callbacks and builds one DAPI per group of
 * rows. processHeader finds the columns by case-insensitive header name, and processDetail tracks
 * the current entity and DAPI name. A change of either, and the end of a file, calls onDAPIEnd,
 * which assembles a source query from the remembered row and passes it to DAPIManager.getCall with
 * a non-null file path, so the DAPI is persisted. The pending DAPI state is static, so it is
 * shared by all instances and carries across files.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.service.util.CSVUtil;

import java.io.File;

/**
 * DAPI Metadata Helper
 */
public class DAPIMetadataHelper extends CSVUtil {
    /** Show debug logs? */
    public static boolean IS_LOG = false;

    /** Skip flag after DAPI name */
    public static final String IS_SKIP = "<SKIP>";
    /** Column names */
    private static final String ENTITY = "Entity";
    private static final String DAPI = "DAPI";
    private static final String QUALIFIER = "Qualifier";
    private static final String SELECT = "Select";
    private static final String WHERE = "Where";
    private static final String SUMMARY = "Summary";
    private static final String DESCRIPTION = "Description";
    /** Column indexes */
    private int iEntity, iDAPI, iQualifier, iSelect, iWhere, iSummary, iDescription;
    /** Variant index for DAPI building */
    private Integer iVariant;
    /** Directory path names */
    private String[] useDirPathNames;
    
    /**
     * Because these fields are static and onProcessFileStart does not reset them, entityName keeps
     * the previous file's value until a new Entity cell appears.
     */
    private static String entityName, DAPIName, DAPISummary, DAPIDescription, filePathName;
    private static String[] DAPIColumns;
    
    /* Logging */
    private static final String FQCN = DAPIMetadataHelper.class.getName();

    /**
     * Builds DAPIs defined in the source directory
     * @param srcPathName Source DAPI directory path name
     * @param useDirPathNames Use directory path names
     * @param ignoreErrors Show/save DAPI errors
     */
    public static void process(final String srcPathName, final String[] useDirPathNames, final boolean ignoreErrors) {
        new DAPIMetadataHelper().doProcess(srcPathName, useDirPathNames, ignoreErrors);
    }

    /**
     * Does actual processing
     * @param srcPathName Source DAPI directory path name
     * @param useDirPathNames Use directory path names
     * @param ignoreErrors Show/save DAPI errors
     */
    private void doProcess(final String srcPathName, final String[] useDirPathNames, final boolean ignoreErrors) {
        this.useDirPathNames = useDirPathNames;
        isIgnoreErrors = ignoreErrors;
        totalErrors = 0;
        
        File srcDir = new File(srcPathName);
        if (!srcDir.exists() || !srcDir.isDirectory()) {
            throw new IllegalArgumentException("Source DAPI directory [" + srcPathName + "] doesn't exist");
        }

        process(srcDir);
        
        // The error total is logged only in ignore-errors mode.
        if (isIgnoreErrors) {
            MessageController.log(FQCN, 1000, "", 10);
            MessageController.log(FQCN, 1000, "TOTAL NUMBER OF DAPI ERRORS = " + totalErrors, 10);
        }
    }    

    @Override
    protected String getTopicName() {
        return "DAPI";
    }

    @Override
    protected boolean onProcessFileStart(final File file) {
        iVariant = 0; // DAPIs are stored by name only (DAPILibrary.getPathName): every file is a base one
        return true;
    }

    @Override
    protected void processHeader(String[] columns, int nColumns) {
        // Resetting to -1 marks any column missing from this header as absent, instead of keeping
        // an index from an earlier header.
        iEntity = iDAPI = iQualifier = iSelect = iWhere = iSummary = iDescription = -1;
        
        for (int iColumn = 0; iColumn < nColumns; ++iColumn) {
            String column = columns[iColumn];
            if (ENTITY.equalsIgnoreCase(column)) {
                iEntity = iColumn;
            } else if (DAPI.equalsIgnoreCase(column)) {
                iDAPI = iColumn;
            } else if (QUALIFIER.equalsIgnoreCase(column)) {
                iQualifier = iColumn;
            } else if (SELECT.equalsIgnoreCase(column)) {
                iSelect = iColumn;
            } else if (WHERE.equalsIgnoreCase(column)) {
                iWhere = iColumn;
            } else if (SUMMARY.equalsIgnoreCase(column)) {
                iSummary = iColumn;
            } else if (DESCRIPTION.equalsIgnoreCase(column)) {
                iDescription = iColumn;
            }
        }
    }

    @Override
    protected void processDetail(String[] columns) {
        // Multiple sections in one sheet
        String newEntityName = getColumn(columns, iEntity);
        // A non-empty Entity cell that differs from the current entity starts a new section. The
        // pending DAPI of the old entity is built first, and the row itself supplies no DAPI.
        if (!newEntityName.isEmpty() && !newEntityName.equals(entityName)) {
            onDAPIEnd();

            entityName = newEntityName;
            return;
        }
        
        String newDAPIName = getColumn(columns, iDAPI).trim();

        // Skip flag or alias after DAPI name
        boolean isSkipDAPI = false;
        String attrAlias = null;
        // For example, "Orders <SKIP>" yields the name "Orders" and the row is dropped, while
        // "Orders o" yields "Orders" with the alias "o". Since iVariant is 0 here, both forms
        // report an error first and parsing then continues.
        int iSkip = newDAPIName.indexOf(IS_SKIP);
        if (iSkip != -1) {
            if (iVariant == 0) {
                // Validation
                handleError("Line " + iLine + IS_SKIP + " is not allowed in a base DAPIM");
            }
            isSkipDAPI = true;
            newDAPIName = newDAPIName.substring(0, iSkip).trim();
        } else {
            int i = newDAPIName.indexOf(" "); 
            if (i != -1) {
                if (iVariant == 0) {
                    // Validation
                    handleError("Line " + iLine + "Alias is not allowed in a base SDM");
                }
                attrAlias = newDAPIName.substring(i + 1).trim();
                newDAPIName = newDAPIName.substring(0, i).trim();
            }
        }
        if (isSkipDAPI) return;

        // A new non-empty name closes the previous DAPI and remembers this row. Later rows with an
        // empty or equal DAPI cell change nothing, so only a DAPI's first row supplies its
        // qualifier, select, where, summary and description.
        if (!newDAPIName.isEmpty() && !newDAPIName.equals(DAPIName)) {
            onDAPIEnd();

            DAPIName = newDAPIName;
            DAPISummary = getColumn(columns, iSummary, false);
            DAPIDescription = getColumn(columns, iDescription, false);
            DAPIColumns = columns;
            // A name without "/" is placed under the view folder, e.g. "Orders" becomes PATH_NAME
            // + "view/Orders".
            filePathName = DAPILibrary.getPathName(DAPIName);
        }
    }
    
    /**
     * For example, entity "Customer", qualifier "q", select "id, name" and where "id > 5" give
     * "Customer q id, name where id > 5"; an empty where adds nothing.
     */
    private String getSourceQuery() {
        String where = getColumn(DAPIColumns, iWhere);
        return entityName + " " + getColumn(DAPIColumns, iQualifier) + " " + getColumn(DAPIColumns, iSelect)
                + (where.isEmpty() ? "" : " where " + where);
    }
    
    /**
     * A runtime failure of one DAPI goes to handleError and processing goes on. The finally clause
     * clears DAPIName, so a later entity change or file end does not build the same DAPI again.
     */
    private void onDAPIEnd() {
        if (DAPIName == null) return; // no DAPI row since the last one
        try {
            DAPIManager.getCall(getSourceQuery(), DAPISummary, DAPIDescription, filePathName, DAPIName, useDirPathNames, null);
        } catch (RuntimeException e) {
            handleError("DAPI [" + DAPIName + "] " + e.getMessage());
        } finally {
            DAPIName = null;
        }
    }

    @Override
    protected void onProcessFileEnd() {
        // Builds the file's last DAPI, which no following row would close.
        onDAPIEnd();
    }
    
    @Override
    protected boolean isLog() {
        return IS_LOG;
    }
}
