package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.Params;
import com.syvitra.framework.service.sql.SQLBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONConverter;
import com.syvitra.framework.service.sqltojsonbuild.SQLUnionizer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Context for building DAPI SQL bindings
 */
public class DAPIContext {
    /** DAPI */
    public DAPI dapi;
    
    /** Option value names */
    public String[] optionValueNames;
    
    // SQL Parameters
    /** Option values to be used  */
    public Object[] useOptionValues;
    /** True if has an option value detail */
    public boolean[] hasOptionDetails;
    /** Missing external parameters */
    public Integer[] iMissingExternalParams;
    /** SQL param indexes to DAPI param indexes map by SQLDef */
    public Map<SQLUnionizer.SQLDef, Integer[]> iParamsByISqlParam;

    /** Supertype ID parameter index */
    public int iSupertypeIdParam = -1;

    /** Tags */
    private String[] tags;
    /** SQL parameter indexes to tag indexes map */
    public Integer[] iTagsByISqlParam;
    /** Ids by tag map */
    public Map<String, List<Object>> idsByTag;
    
    /**
     * Constructs with DAPI
     * @param dapi DAPI
     */
    public DAPIContext(final DAPI dapi) {
        this.dapi = dapi;
    }

    /**
     * Initializes context
     * @param optionValueNames ALL option value names
     * @param hasOptionDetails Indicate if has an option value Detail
     */
    public void init(final String[] optionValueNames, final boolean[] hasOptionDetails) {
        this.optionValueNames = optionValueNames;
        this.hasOptionDetails = hasOptionDetails;
    }
    
    /**
     * Sets option values
     */
    public void setOptionValues() {
        // If init never supplied detail flags, no default option values are added and the names
        // are left unsorted.
        if (hasOptionDetails == null) return;
        
        for (DAPIOptionDetails optionDetails : dapi.optionDetailsByOptionName.values()) {
            // hasOptionDetails is indexed by DAPIOptionDetails.iOption, so it must cover every
            // option's index.
            if (!hasOptionDetails[optionDetails.iOption]) {
                /**
                 * If details are not set, the default option value name is used
                 */
                if (optionDetails.optionValues != null && optionDetails.defaultOptionValueName != null) {
                    // A default is appended only for an option without set details that has both
                    // option values and a default name.
                    optionValueNames = ArrayUtil.appendElement(String.class, optionValueNames, optionDetails.defaultOptionValueName);
                }
            }
        }
        
        // Sorted in place: when nothing was appended, this reorders the very array passed to init.
        if (optionValueNames != null) {
            // Sort optionValueNames
            Arrays.sort(optionValueNames);
        }
    }
    
    /**
     * Sets missing external parameters
     * @param binding SQLToJSONBinding with param bindings
     * @param externalParams Positional or named params
     */
    public void setIMissingExternalParams(final SQLToJSONBinding binding, final Object[][] externalParams) {
        // If any entry is positional, no check is made and iMissingExternalParams keeps whatever
        // it already held.
        if (externalParams != null && hasPositionalExternalParams(externalParams)) {
            /** Positional parameters: nothing to check */
            return;
        }
        
        // The label lets the inner loop skip straight to the next binding once a named value
        // matches.
        nextParam:
        for (SQLBinding.ParamBinding paramBinding : binding.paramBindings) {
            if (paramBinding.category == Params.ParamCategory.EXTERNAL) {
                // The supertype ID index is recorded even when the caller supplies a value for it.
                if (paramBinding.name.equalsIgnoreCase(dapi.supertypeIdParamName)) {
                    /**
                     * Remembers the supertype ID parameter index
                     */
                    iSupertypeIdParam = paramBinding.iParam;
                }
                if (externalParams != null) {
                    /**
                     * Skip parameter bindings that have values
                     */
                    for (Object[] externalParam : externalParams) {
                        // Names are matched case-insensitively against the first element of each
                        // named parameter entry.
                        if (paramBinding.name.equalsIgnoreCase((String)externalParam[0])) {
                            continue nextParam;
                        }
                    }
                }
                // Indexes are appended in binding order, so a repeated binding is listed again.
                iMissingExternalParams = ArrayUtil.appendElement(Integer.class, iMissingExternalParams, paramBinding.iParam);
            }
        }
    }
    
    /**
     * Indicates if positional parameters are passed
     * @param externalParams External parameters
     * @return True if yes
     */
    private boolean hasPositionalExternalParams(final Object[][] externalParams) {
        for (Object[] externalParam : externalParams) {
            // One Integer name is enough to treat the whole set as positional.
            if (externalParam[0] instanceof Integer) {
                return true;
            }
        }

        return false;
    }

    /**
     * Finds option value
     * @param optionValue Option value
     * @return True if found
     */
    public boolean hasOptionValue(final String optionValue) {
        // Null until addUseOptionValue runs; isUseSQL clears it for each SQLDef.
        if (useOptionValues == null) return false;

        for (Object value : useOptionValues) {
            // Compared case-insensitively through DAPI.getOptionName.
            if (optionValue.equalsIgnoreCase(DAPI.getOptionName(value))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds param mapping between SQL and DAPI
     * @param sqlDef SQLDef
     * @param iParamsByISqlParam SQL parameter index to DAPI parameter index map
     */
    public void addIParamsByISqlParam(final SQLUnionizer.SQLDef sqlDef, final Integer[] iParamsByISqlParam) {
        if (this.iParamsByISqlParam == null) {
            this.iParamsByISqlParam = new HashMap<>();
        }
        // A later mapping for the same SQLDef replaces the earlier one.
        this.iParamsByISqlParam.put(sqlDef, iParamsByISqlParam);
    }
    
    /**
     * Removes missing option parameter indexes
     * @param iParamsByISqlParam SQL parameter index to DAPI parameter index map
     * @return SQL parameter index to DAPI parameter index map
     */
    public static Integer[] removeMissingOptionsByISqlParam(final Integer[] iParamsByISqlParam) {
        // Keeps non-null entries in order, e.g. [3, null, 5] gives [3, 5]; all nulls give an empty
        // array; with no nulls a new array of the same length is returned.
        Integer[] result = new Integer[iParamsByISqlParam.length];

        int i = 0;
        for (Integer iParam : iParamsByISqlParam) {
            if (iParam != null) {
                result[i++] = iParam;
            }
        }

        return i < result.length ? Arrays.copyOf(result, i) : result; 
    }

    /**
     * Indicates if the SQL should be used for requested option values
     * @param sqlDef SQLDef
     * @param qualifierTypes Types
     * @return True if yes
     */
    public boolean isUseSQL(final SQLUnionizer.SQLDef sqlDef, final SQLToJSONConverter.Type[] qualifierTypes) {
        // A context without a DAPI, as DAPIEmulator creates, accepts every SQL.
        if (dapi == null) return true;

        // Cleared so option values of a previous SQLDef do not leak into this check.
        useOptionValues = null;
        int iRowType = SQLUnionizer.getIRowType(sqlDef.iType, sqlDef.iSubtype);
        return DAPISQL.isUseSQL(this, iRowType);
    }
    
    /**
     * Adds option value to use
     * @param optionValue Option value
     */
    public void addUseOptionValue(final Object optionValue) {
        useOptionValues = ArrayUtil.appendElement(Object.class, useOptionValues, optionValue);
    }
    
    /**
     * Gets IDs for the SQL parameter (not supported, always null)
     * @param iSqlParam SQL parameter index
     * @return IDs
     */
    public List<Object> getIds(final int iSqlParam) {
        return null;
    }
    
    /**
     * Gets parameter value to use
     * @param iParam DAPI parameter index
     * @param iSqlParam SQL parameter index
     * @param paramValue Parameter value
     * @param iTag Tag index
     * @return Use parameter value
     */
    public Object getUseParamValue(final int iParam, final int iSqlParam, final Object paramValue, final Integer iTag) { 
        // Only the supertype ID parameter is filtered, and only when a tag is given or
        // per-SQL-parameter tags exist; iSupertypeIdParam stays -1 until a binding sets it.
        if (iParam == iSupertypeIdParam && (iTag != null || iTagsByISqlParam != null)) {
            // Supertype ID filter conditions
            Integer useITag = iTag == null ? iTagsByISqlParam[iSqlParam] : iTag;
            if (useITag == null) return paramValue;
            
            // idsByTag must hold an entry for every tag reached here.
            List<Object> ids = idsByTag.get(tags[useITag]);
            if (paramValue == null) {
                // No value means every ID of the tag.
                return ids;
            } else if (!(paramValue instanceof List)) {
                // Value must be one of the ids
                if (ids.contains(paramValue.toString())) {
                    return paramValue;
                }
            } else {
                // Intersection of values and ids must not be empty
                ((List<?>)paramValue).retainAll(ids);
                if (!((List<?>)paramValue).isEmpty()) {
                    return paramValue;
                }
            }
            
            // Any value outside the tag's IDs is rejected.
            throw new RuntimeException("Wrong ids");
        }
        
        return paramValue;
    }
    
    /**
     * Sets tag
     * @param tag Tag
     * @return Tag index
     */
    public int setTag(final String tag) {
        // Tag indexes are stable: the first tag is 0, a known tag (case-sensitive) keeps its
        // index, a new one gets the next.
        if (tags == null) {
            tags = new String[]{tag};
            return 0;
        }
        
        int iTag = 0;
        for (int nTags = tags.length; iTag < nTags; ++iTag) {
            if (tag.equals(tags[iTag])) {
                return iTag;
            }
        }
        
        tags = ArrayUtil.appendElement(String.class, tags, tag);
        // After the loop iTag equals the old length, which is the appended tag's index.
        return iTag;
    }
}
