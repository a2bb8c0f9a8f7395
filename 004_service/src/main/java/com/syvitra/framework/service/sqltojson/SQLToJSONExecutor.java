/*
 * Runs one generated SQL query and turns its rows into JSON text or RON groups, using either one
 * SQLToJSONConverter or one converter per included part. execute builds the SQL from the binding,
 * opens a statement and result set, and hands the rows to doConvert, which wraps them in a RowSet.
 * When a fill converter exists, the rows are first read fully into a FillResultSet, which adds
 * gap-filling rows. When the binding sorts in memory, a ConvertedRowSet first runs a whole
 * prepass, then sorts and pages the collected keys and replays them. paramValues must be filled by
 * setParams before statement parameters are bound or result filters are built, since both read it.
 * The isPrepass and isPostpass flags are shared by all converters through init.
 */
package com.syvitra.framework.service.sqltojson;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.SortUtil;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.dapiService.DAPIService;
import com.syvitra.framework.runtime.dao.Params;
import com.syvitra.framework.runtime.db.SQLExecutor;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.ResultFilter;
import com.syvitra.framework.service.dapi.DAPIContext;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.sql.SQLBinding;
import com.syvitra.framework.service.sqltojsonbuild.SQLUnionizer;
import com.syvitra.framework.service.sqltojsonbuild.SQLUnionizerFill;
import com.syvitra.framework.service.util.JSONUtil;
import com.syvitra.framework.service.util.RONUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Inherits getConnection, getPreparedStatement and getResultSet; this class adds the parameter
 * binding, the row-type dispatch to converters and the in-memory caching, filling and sorting
 * layers.
 */
public class SQLToJSONExecutor extends SQLExecutor
{
    /**
     * Process-wide switch for logging SQL, parameter values and row counts; it affects every
     * instance.
     */
    public static boolean IS_LOG_BINDING = false;
    /**
     * Process-wide switch for per-row, per-attribute and sort-order logging; several inner classes
     * check it.
     */
    public static boolean IS_LOG_ROW = false;

    private final static String FQCN = SQLToJSONExecutor.class.getName();

    public final SQLToJSONBinding binding;
    /**
     * Set only when the first type binding has no included parts (nIncluded == -1); otherwise it
     * stays null and includedConverters is used. The constructor sets exactly one of the two.
     */
    public SQLToJSONConverter converter;
    /**
     * One converter per included part, indexed by the iIncluded value of each subtype; null in
     * single-converter mode.
     */
    private SQLToJSONConverter[] includedConverters;
    /**
     * When true, an absent result set yields null instead of an empty JSON object string, and
     * nested components are built as RONDetail values instead of JSON text.
     */
    private boolean isRON;
    /**
     * Always binding.types[0]; its subtype details drive the result filters and the lookup of each
     * row's included index, whatever the row's type.
     */
    private SQLToJSONBinding.TypeBinding typeBinding;

    /**
     * Column that holds a pre-aggregated row count, taken from the unionizer; -1 means there is
     * none, and RowSet.getCount then counts each row as 1.
     */
    public int iCountCol;
    public int nKeys;
    /**
     * Template sort key built from the binding's minimum key values; the same instance is handed
     * to every converter.
     */
    private SortUtil.Key key;
    /**
     * Non-null only while an in-memory sort is running; it is passed to each converter in init so
     * the prepass can report rows and keys to it.
     */
    private ConvertedRowSet convertedRowSet;

    private CachedRow resultSetRow = new CachedRow(); // reused for every RS row, containing values and meta data
    /**
     * isPrepass is true while ConvertedRowSet collects rows, and isPostpass is true while it
     * replays them in sorted order. Both are read in init, so they must be set before
     * doConvert(IRowSet) starts.
     */
    private boolean isPrepass;
    private boolean isPostpass;

    /**
     * skip and top are fixed at construction and given to the converters. ConvertedRowSet pages
     * with these fields, not with the values passed to execute.
     */
    public int skip;
    public int top;

    /**
     * Values indexed by ParamBinding.iParam; setParams replaces the array on each call.
     */
    public Object[] paramValues;
    /**
     * Maps each SQL placeholder position to an index into paramValues; when null, no statement
     * parameters are bound at all.
     */
    public Integer[] iParamsByISqlParam;
    /**
     * Indexed by subtype; stays null when no subtype has a result filter definition, and entries
     * for subtypes without one stay null.
     */
    private ResultFilter[] resultFilters;
    /**
     * May be null; null disables header-parameter names and the context's substitution of
     * parameter values.
     */
    private DAPIContext dapiContext;

    /**
     * Builds converters from the first type binding. With included parts, every converter is
     * created in RON mode. Otherwise, one converter is created and RON mode is used only if
     * isExternalIncluded is set.
     */
    public SQLToJSONExecutor(SQLToJSONBinding binding, DAPIContext dapiContext, int skip, int top, boolean isExternalIncluded) {
        this.binding = binding;
        iCountCol = binding.unionizer.getICountCol();
        nKeys = binding.nKeys;
        // The key is built before the converters, which share it.
        key = createKey(binding.minKeyValues, nKeys, binding.isDescKeys);
        this.dapiContext = dapiContext;
        this.skip = skip;
        this.top = top;
        typeBinding = binding.types[0];
        // nIncluded == -1 marks a type without included parts.
        if (typeBinding.nIncluded != -1) {
            isRON = true;
            includedConverters = new SQLToJSONConverter[typeBinding.nIncluded];
            for (int iIncluded = 0; iIncluded < typeBinding.nIncluded; iIncluded++)
                includedConverters[iIncluded] =
                        new SQLToJSONConverter(binding, iIncluded, true, iCountCol, nKeys, key, skip, top, dapiContext);
        } else {
            if (isExternalIncluded) {
                isRON = true;
            }
            converter = new SQLToJSONConverter(binding, -1, isRON, iCountCol, nKeys, key, skip, top, dapiContext);
        }
    }

    /**
     * Differs from the next overload only by argument order. For an in-memory sort, skip and top
     * are forced to 0 so the SQL returns every row, and paging happens later in ConvertedRowSet.
     * For example, skip 20 and top 10 reach the SQL as 0 and 0.
     */
    public Object execute(String persistenceUnitName, Object[][] externalParams, boolean isSuppressLogResult, int skip, int top, boolean isGetCachedRows)
        throws SQLException {
    	return execute(persistenceUnitName, externalParams, !binding.isInMemorySort ? skip : 0, !binding.isInMemorySort ? top : 0, isSuppressLogResult, isGetCachedRows);
    }
    
    public Object execute(String persistenceUnitName, Object[][] externalParams, int skip, int top, boolean isSuppressLogResult, boolean isGetCachedRows) throws SQLException {

        // The binding receives this executor along with the external parameters while it builds
        // the SQL text.
        String sql = getSQL(skip, top, this, externalParams);
        // The flag turns on connection timing logs only when both general and time logging are
        // enabled.
        Connection conn = getConnection(persistenceUnitName, Processor.IS_LOG && Processor.IS_LOG_TIME);
        Object result = null;

        result = execute(sql, conn, externalParams, skip, top, isSuppressLogResult, isGetCachedRows);
        return result;
    }

    /**
     * Either returns the raw cached rows, skipping conversion, or converts the rows. The nested
     * finally blocks close the statement even if closing the result set throws.
     */
    public Object execute(String sql, Connection conn, Object[][] externalParams, int skip, int top, boolean isSuppressLogResult,  boolean isGetCachedRows)
            throws SQLException {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = getPreparedStatement(conn, sql);
            rs = getResultSet(stmt, externalParams, Processor.IS_LOG && Processor.IS_LOG_TIME);
            if (isGetCachedRows) {
				// Reads the whole result set into CachedRow objects before returning, because the
				// result set is closed in the finally block below.
				return new CachedResultSet(rs).rows;
		    }
            // A null result set gives null in RON mode, or the string form of a fresh JSON object
            // otherwise.
            return rs != null ? doConvert(rs, isSuppressLogResult) : isRON ? null : JSONUtil.createJSONObject().toString();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } finally {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }
            }
        }
    }
    
    /**
     * Chooses the row source. Gap filling, which reads every row into memory first, is chosen from
     * the first converter only: the single converter or included converter 0.
     */
    private Object doConvert(ResultSet rs, boolean isSuppressLogResult) throws SQLException {

        IRowSet rowSet = (converter != null ? converter : includedConverters[0]).fillConverter != null ? new RowSet(new FillResultSet(rs))
                : new RowSet(rs);
        // With in-memory sort, the ConvertedRowSet constructor runs a full conversion prepass over
        // rowSet. The outer doConvert then converts a second time from the sorted replay.
        Object result = doConvert(binding.isInMemorySort ? new ConvertedRowSet(rowSet) : rowSet);
        // Only the final result is logged, and only when result logging is on and the caller has
        // not suppressed it.
        if (Processor.IS_LOG_RESULT && !isSuppressLogResult)
            MessageController.log(FQCN, 1005L, result.toString(), 10);
        return result;
    }

    /**
     * Shared by the prepass and the final pass. init runs before the first row and end runs after
     * the last, so converters see a clean start each pass. Rows are numbered from 0.
     */
    private Object doConvert(IRowSet rs) throws SQLException {
        init();
        int nRows = 0;
        while (rs.next())
            convertRow(rs, nRows++);
        if (IS_LOG_BINDING)
            MessageController.log(FQCN, 1006L, "nRows = "+nRows, 10);
        return end();
    }

    /**
     * Converters are initialised before the filters. Filters are rebuilt on every pass from the
     * current paramValues.
     */
    private void init() {
        initConverters();
        initResultFilters();
    }

    private void initConverters() {
        if (includedConverters != null)
            for (SQLToJSONConverter converter : includedConverters)
                converter.init(convertedRowSet, isPrepass, isPostpass);
        else
            converter.init(convertedRowSet, isPrepass, isPostpass);
    }

    /**
     * Builds a filter only for subtypes with a resultFilterDef. The array is allocated on the
     * first such subtype, sized to all subtypes.
     */
    private void initResultFilters() {
        int nSubtypes = typeBinding.subtypeDetails.length;
        for (int iSubtype = 0; iSubtype < nSubtypes; iSubtype++) {
            SQLToJSONBinding.SubtypeDetails subtypeDetails = typeBinding.subtypeDetails[iSubtype];
            if (subtypeDetails.resultFilterDef != null) {
                if (resultFilters == null)
                    resultFilters = new ResultFilter[nSubtypes];
                resultFilters[iSubtype] = createResultFilter(subtypeDetails);
            }
        }
    }

    /**
     * Each condition pairs one attribute binding of the subtype, chosen by iCondAttrBinding, with
     * its Java type, the operator and the value of the named parameter. The conditions keep the
     * order of the definition.
     */
    private ResultFilter createResultFilter(SQLToJSONBinding.SubtypeDetails subtypeDetails) {
        int nConditions = subtypeDetails.resultFilterDef.conditionDefs.length;
        ResultFilter.Condition[] conditions = new ResultFilter.Condition[nConditions];
        for (int iCondition = 0; iCondition < nConditions; iCondition++) {
            ResultFilter.ConditionDef condDef = subtypeDetails.resultFilterDef.conditionDefs[iCondition];
            SQLToJSONBinding.AttrBinding condAttrBinding = subtypeDetails.attrBindings[condDef.iCondAttrBinding];
            conditions[iCondition] =
                    new ResultFilter.Condition(condAttrBinding, condAttrBinding.javaType, condDef.op,
                            getParamValue(condDef.paramName, binding.paramBindings, paramValues));
        }
        return new ResultFilter(conditions);
    }

    /**
     * Linear search by name; the first match wins. The binding's position in paramBindings is used
     * as the index into paramValues. An unknown name throws IllegalArgumentException.
     */
    private Object getParamValue(String paramName, SQLBinding.ParamBinding[] paramBindings, Object[] paramValues) {
        int nParams = paramBindings.length;
        for (int iParam = 0; iParam < nParams; iParam++)
            if (paramName.equals(paramBindings[iParam].name)) 
                return paramValues[iParam];
        throw new IllegalArgumentException("Value not found for parameter ["+paramName+"]");
    }

    /**
     * In included mode, the first included converter's group becomes the result, and each later
     * group is merged into it with its index. For three parts, groups 1 and 2 are merged into
     * group 0.
     */
    private Object end() {
        if (includedConverters != null) {
            RONUtil.RONGroup result = null;
            RONUtil.RONGroup includedResult;
            int nIncluded = includedConverters.length;
            for (int iIncluded = 0; iIncluded < nIncluded; iIncluded++) {
                SQLToJSONConverter converter = includedConverters[iIncluded];
                includedResult = (RONUtil.RONGroup) converter.end();
                if (result == null)
                    result = includedResult;
                else
                    RONUtil.mergeGroup(result, includedResult, null, iIncluded);
            }
            return result;
        } else
            return converter.end();
    }

    /**
     * Decodes the row type into the reused resultSetRow, routes the row to the converter for its
     * included index, and passes the decoded type and subtype with the result filters.
     */
    private void convertRow(IRowSet rs, int iRow) throws SQLException {
        if (IS_LOG_ROW) MessageController.log(FQCN, 1007L, "START ROW " + iRow + " " + rs.logRow(),
                10);
        // The same CachedRow instance is reused for every row, so only its type, subtype and
        // included index are refreshed here.
        resultSetRow.init(rs.getIRowType());
        SQLToJSONConverter converter =
                includedConverters != null ? includedConverters[resultSetRow.iIncluded] : this.converter;
        converter.convertRow(rs, iRow, resultSetRow.iType, resultSetRow.iSubtype, resultFilters);
    }

    /**
     * Wraps a converted row for the sort buffer. The object argument is ignored, values are left
     * null, and totals become the aggregatable values.
     */
    public ConvertedRow getRow(int iType, Object detail, Object object, Object[] totals, int count, int iRowSubtype) {
        return new ConvertedRow(iType, detail, null, totals, count, iRowSubtype);
    }

    /**
     * Returns its argument unchanged, so it can be used inline while logging.
     */
    public static Object logRON(RONUtil.RONGroup rootGroup) {
        if (IS_LOG_ROW)
            MessageController.log(FQCN, 1020L, "INCLUDED " + rootGroup);
        return rootGroup;
    }

    public static SortUtil.Key createKey(Object[] values, int nKeys, boolean[] isDescKeys) {
        return new SortUtil.Key(nKeys, isDescKeys, values);
    }

    /**
     * Reads from the first type binding only, so every type shares the subtype-to-included mapping
     * of types[0].
     */
    private int getIncludedIndex(int iSubtype) {
        return typeBinding.subtypeDetails[iSubtype].iIncluded;
    }

    private final String getSQL(int skip, int top, SQLToJSONExecutor executor, Object[][] externalParams) {
        String sql = binding.getSQL(skip, top, executor, externalParams);
        if (IS_LOG_BINDING)
            MessageController.log(FQCN, 1002L, "SQL " + sql,
                    10);
        return sql;
    }

    /**
     * Does nothing for a null statement; otherwise binds this executor's current parameter state.
     */
    protected void setStmtParams(PreparedStatement stmt) {
        if (stmt != null)
        	setStmtParams(stmt, paramValues, binding.paramBindings, iParamsByISqlParam, dapiContext);
    }

    /**
     * Resets paramValues, fills every non-external parameter from its category and configured
     * value, then overlays the caller's named external values. The caller's array is returned as
     * given.
     */
    public final Object[][] setParams(Object[][] externalParams) {
        paramValues = new Object[binding.paramBindings.length];
        for (SQLBinding.ParamBinding paramBinding : binding.paramBindings) {
            if (paramBinding.category != Params.ParamCategory.EXTERNAL)
                setParamValue(paramBinding, Params.getValue(paramBinding.category, paramBinding.value));
        }
        setExternalParams(binding.paramBindingsByName, externalParams);
        return externalParams;
    }

    /**
     * Each entry is a [name, value] pair. The reserved "$" entry is skipped, and a name of "p" in
     * any case is rejected. An unknown name is tolerated only if it is a DAPI header parameter.
     * When several bindings share a name, only the first one receives the value.
     */
    protected final void setExternalParams(Map<String, SQLBinding.ParamBinding[]> paramBindingsByName, Object[][] externalParams) {
        if (externalParams == null)
            return;
        for (Object[] externalParam : externalParams) {
            Object key = externalParam[0];
            if ("$".equals(key)) // reserved placeholder key
                continue;
            if ("p".equalsIgnoreCase(key.toString()))
                throw new IllegalArgumentException("Positional parameters are not supported");
            SQLBinding.ParamBinding[] paramBindings = paramBindingsByName.get(key);
            if (paramBindings == null) {
                if (!isHeaderParam(key)) {
                    throw new IllegalArgumentException("Wrong parameter name [" + key + "]");
                }
            } else {
                // The raw external value is converted by the binding before it is stored.
                setParamValue(paramBindings[0], paramBindings[0].convertExternalParamValue(externalParam[1]));
            }
        }
    }

    /**
     * Scans every header-parameter name across all entries of the DAPI map. Without a context or
     * DAPI, no name counts as a header parameter.
     */
    private boolean isHeaderParam(Object paramName) {
        if (dapiContext == null || dapiContext.dapi == null) return false;
        for (String[] headerParamNames : dapiContext.dapi.headerParamNamesByParamValue.values())
            for (String headerParamName : headerParamNames)
                if (paramName.equals(headerParamName)) return true;
        return false;
    }


    /**
     * Fill converters receive the value before the date conversion, so they see the raw value. The
     * class check is exact, so subclasses of java.util.Date such as java.sql.Timestamp are stored
     * unchanged.
     */
    protected void setParamValue(SQLBinding.ParamBinding paramBinding, Object value) {
        setFillRangeEndValue(paramBinding.iParam, value, paramBinding.parser);
        // plain java.util.Date values are bound as java.sql.Date
        if(value != null && value.getClass() == Date.class) {
        	value = Enums.JavaTypes.convertUtilToSqlDate((Date)value);
        }
        paramValues[paramBinding.iParam] = value;
        if (IS_LOG_BINDING)
        	MessageController.log(FQCN, 1012L, new StringBuilder("").append(paramBinding.iParam).append(" ").append(paramBinding.category.name()).append(" PARAM ").append(paramBinding.name).append(" VALUE ").append(value).toString(), 10);
    }

    /**
     * Forwards the value to every fill converter present, whether in single or included mode, so
     * range ends stay in line with the bound parameters.
     */
    private void setFillRangeEndValue(int iParam, Object value, Method parser) {
        if (includedConverters != null)
            for (SQLToJSONConverter includedConverter : includedConverters) {
                if (includedConverter.fillConverter != null)
                    includedConverter.fillConverter.setRangeEndValue(iParam, value, parser);
            }
        else if (converter.fillConverter != null)
            converter.fillConverter.setRangeEndValue(iParam, value, parser);
    }

    /**
     * Sets the derived value on the entity object for the given subtype and domain Java type, held
     * in type.entities[iSubtype][iDomJavaType], through the binding's setter.
     */
    protected static void setDerivedArgValue(SQLToJSONConverter.Type type, SQLToJSONBinding.DerivedArgBinding derivedArgBinding, Object value, int iSubtype) {
        if (IS_LOG_ROW)
        	MessageController.log(SQLToJSONConverter.FQCN, 1018L, new StringBuilder("    SET DERIVED ARG ").append(type.iType).append(" ").append(iSubtype).append(" ").append(type.binding.subtypeDetails[iSubtype].entityJavaTypes[derivedArgBinding.iDomJavaType]).append(".").append(derivedArgBinding.target).append(" = ").append(value).toString(), 10);
        ReflectionUtil.invokeSetter(derivedArgBinding.setter, type.entities[iSubtype][derivedArgBinding.iDomJavaType], value);
    }

    /**
     * JDBC indexes placeholders from 1. A List value expands into consecutive placeholders. For
     * example, map [0, 2] with paramValues[2] a three-element list binds index 1 from param 0 and
     * indexes 2, 3 and 4 from the list. Each value is bound through the DAPI context's substitute
     * value when a context exists.
     */
    protected static void setStmtParams(PreparedStatement stmt, Object[] paramValues, SQLBinding.ParamBinding[] paramBindings, Integer[] iParamsByISqlParam, DAPIContext dapiContext) {
		int iStmtParam = 1;
		if (iParamsByISqlParam == null) return;
		int nSqlParams = iParamsByISqlParam.length;
		for (int iSqlParam = 0; iSqlParam < nSqlParams; iSqlParam++) {
			Integer iParam = iParamsByISqlParam[iSqlParam];
			// the DAPI context may override the raw parameter value
			Object useParamValue = dapiContext != null ? dapiContext.getUseParamValue(iParam, iSqlParam,
					paramValues[iParam], null) : paramValues[iParam];
			if (useParamValue instanceof List) {
				for (Object value : (List) useParamValue)
					setStmtParam(iParam, value, iStmtParam++, stmt, paramValues, paramBindings, iParamsByISqlParam, dapiContext);
			} else
				setStmtParam(iParam, useParamValue, iStmtParam++, stmt, paramValues, paramBindings, iParamsByISqlParam, dapiContext);
		}
	}

    /**
     * Converts the value to the type of the setter's second parameter, then calls the setter on
     * the statement with the placeholder index and that value. A SQLException becomes an unchecked
     * RuntimeException.
     */
    private static void setStmtParam(int iParam, Object paramValue, int iStmtParam, PreparedStatement stmt,
			Object[] paramValues, SQLBinding.ParamBinding[] paramBindings, Integer[] iParamsByISqlParam, DAPIContext dapiContext) {
		try {
			Object value = getUseValue(stmt.getConnection(), paramBindings[iParam].setter, paramValue);
			if (IS_LOG_BINDING)
				MessageController.log(FQCN, 1002L, new StringBuilder("").append(iParam)
						.append(" SET PARAM ").append(iStmtParam).append(" VALUE ").append(value).toString(),
						10);
			ReflectionUtil.invokeMethod(paramBindings[iParam].setter, stmt, new Object[]{iStmtParam, value});
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} 
	}

    /**
     * The target type is the setter's second parameter, because PreparedStatement setters take
     * (index, value).
     */
    private static Object getUseValue(Connection conn, Method setter, Object value) throws SQLException {
        return To.toType(setter.getParameterTypes()[1], value, false);
    }

    private Object getValue(ResultSet rs, CachedResultSet crs, SQLToJSONBinding.SyntheticBinding binding) throws SQLException {
    	return getValue(rs, crs, binding, false);
    }
    /**
     * A plain binding reads its own column. A coalescing binding returns the first non-null value
     * among its nested bindings, or null if all are null. Any other nested binding throws
     * UnsupportedOperationException.
     */
    private Object getValue(ResultSet rs, CachedResultSet crs, SQLToJSONBinding.SyntheticBinding binding, boolean isCheckForNull) throws SQLException {
        if (binding.attrBindings == null)
            return doGetValue(rs, crs, binding, isCheckForNull);
        if (binding.isCoalesce) {
            int n = binding.attrBindings.length;
            for (int i = 0; i < n; i++) {
                Object value = doGetValue(rs, crs, binding.attrBindings[i], isCheckForNull);
                if (value != null)
                    return value;
            }
            return null;
        } else
            throw new UnsupportedOperationException("dev TODO Support non-disjunctive nested binding");
    }

    /**
     * A live result set is read through the binding's getter and a cached one through its cgetter,
     * both with iCol. The wasNull check must follow the read directly and applies only to the live
     * result set. The cached numeric getters already return 0 for null.
     */
    private Object doGetValue(ResultSet rs, CachedResultSet crs, SQLToJSONBinding.ColumnBinding binding, boolean isCheckForNull) throws SQLException {
    	Object value = rs != null ? ReflectionUtil.invokeMethod(binding.getter, rs, new Object[]{binding.iCol}) : ReflectionUtil.invokeMethod(binding.cgetter, crs, new Object[]{binding.iCol});
		if (!isCheckForNull) return value;
		try {
			if (rs != null && rs.wasNull()) return null;
		} catch (SQLException e) {
			throw new UnsupportedOperationException(e);
		}
		return value;
    }

	/**
	 * Without a post converter, the value is written straight into the JSON text. With one, the
	 * caller passes attributes from the last to the first. Later indexes are held in postValues,
	 * and index 0 triggers the conversion with postValues[1]. For n = 2, j = 1 stores
	 * postValues[1], then j = 0 replaces postValues[0] and [1] with the converter's pair, or with
	 * nulls if it returns null.
	 */
	public static void putNestedToJSON(StringBuilder jsonComponent, Method postConverter, Object postConverterParam, SQLToJSONBinding.AttrBinding attrBinding, Object value, Object[] postValues, int n, int i) {
		if (postConverter == null) {
			JSONUtil.putx(jsonComponent, attrBinding.target, value);
		} else if (i != 0) {
			postValues[n - i] = value;
		} else {
			Object[] res = SQLToJSONBinding.callPostConverter(postConverter, postConverterParam, value, postValues[1]);
			if (res == null) {
				postValues[0] = null;
				postValues[1] = null;
			} else {
				postValues[0] = res[0];
				postValues[1] = res[1];
			}
		}
	}

    /**
     * Exposes a row's values by column index through the DAPI result interface.
     */
    public class Result implements DAPIService.IResult {
        public Object[] values;

        public Object getValue(int iCol) {
            return values[iCol];
        }

    }

    /**
     * Cached copy of one result row. values is indexed by JDBC column number, and the type,
     * subtype and included index come from column 1.
     */
    public class CachedRow extends Result implements Cloneable {
        public int iIncluded;
        public int iType;
        public int iSubtype;
        public SQLToJSONBinding.ColumnBinding[] aggregateModifiersBindings;
        public boolean isFilled;

        public CachedRow() {}

        /**
         * Copies the values array and the running-column list, so changing the copy's slots does
         * not affect the original. isFilled is not copied, so a clone starts with it false.
         */
        public CachedRow(CachedRow from) {
            iIncluded = from.iIncluded;
            iType = from.iType;
            iSubtype = from.iSubtype;
            values = Arrays.copyOf(from.values, from.values.length);
            aggregateModifiersBindings = from.aggregateModifiersBindings != null ? Arrays.copyOf(
                    from.aggregateModifiersBindings, from.aggregateModifiersBindings.length) : null;
        }

        /**
         * Removes the fill-seed mark, then splits the rest into type and subtype by
         * SQLUnionizer.I_TYPE_SHIFT. With a shift of S, the value 2*S+3 gives type 2 and subtype
         * 3. The included index then comes from the subtype.
         */
        public void init(int iRowType) {
            int i = SQLUnionizerFill.unmarkFillSeed(iRowType);
            iType = i / SQLUnionizer.I_TYPE_SHIFT;
            iSubtype = i % SQLUnionizer.I_TYPE_SHIFT;
            iIncluded = getIncludedIndex(iSubtype);
        }

        /**
         * Records a column whose aggregate is running. Duplicates are not checked, so a binding
         * added twice is cleared twice.
         */
        public void addIsRunningCol(SQLToJSONBinding.ColumnBinding aggregateModifiersBinding) {
            aggregateModifiersBindings =
                    ArrayUtil.appendElement(SQLToJSONBinding.ColumnBinding.class, aggregateModifiersBindings, aggregateModifiersBinding);
        }

        /**
         * Resets every running-aggregate column of this row to its binding's zero value.
         */
        public void clearIsRunningCols() {
            if (aggregateModifiersBindings == null)
                return;
            for (SQLToJSONBinding.ColumnBinding aggregateModifiersBinding : aggregateModifiersBindings)
                values[aggregateModifiersBinding.iCol] = aggregateModifiersBinding.zero;
        }

        @Override
        public Object clone() {
            return new CachedRow(this);
        }

        @Override
        public String toString() {
            return new StringBuilder().append(iType).append(" ").append(iSubtype).append(" ").append(Arrays.toString(values)).toString();
        }

    }

    /**
     * Reads the whole result set in its constructor and then behaves like a cursor over the cached
     * rows. In included mode, rows are kept in one list per included index and walked list by
     * list.
     */
    public class CachedResultSet {
        protected ResultSet rs;
        protected List<CachedRow>[] rowsByIncluded;
        protected int iIncluded;
        protected int iRow;
        protected List<CachedRow> rows;
        protected CachedRow row;
        protected int nCols;

        private CachedResultSet(ResultSet rs) {
            this.rs = rs;
            try {
                init();
                // In included mode, -1 makes the first next move to list 0. In single mode, iRow
                // starts at 0 in the only list.
                iRow = rowsByIncluded != null ? -1 : 0; // fully initialized for RON vs. pending next's for non-RON
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }

        protected void init() throws SQLException { // read everything at once and process in-memory
            initRows();
            while (rs.next()) {
                row = new CachedRow();
                // Column 1 carries the encoded row type, which decides the included list.
                row.init(rs.getInt(1));
                if (rowsByIncluded == null)
                    rows.add(row);
                else
                    rowsByIncluded[row.iIncluded].add(row);
                populateRow();
            }
        }

        /**
         * Picks single or per-included storage from which converter field the constructor set.
         */
        protected void initRows() throws SQLException {
            if (converter != null)
                rows = new ArrayList<>();
            else {
                int n = includedConverters.length;
                rowsByIncluded = (List<CachedRow>[]) new ArrayList[n];
                for (int i = 0; i < n; i++)
                    rowsByIncluded[i] = new ArrayList<>();
            }
            nCols = rs.getMetaData().getColumnCount() + 1; // 1-based column indexing
        }

        /**
         * Caches, for every type, the group columns and the attribute and derived-argument columns
         * of the row's subtype. Only bound columns are read. Slot 1 keeps the row type for
         * getIRowType.
         */
        protected void populateRow() throws SQLException {
            row.values = new Object[nCols];
            row.values[1] = rs.getInt(1);
            int nTypes = binding.types.length;
            for (int iType = 0; iType < nTypes; iType++) {
                if (binding.types[iType].groups != null) {
                    for (SQLToJSONBinding.GroupBinding groupBinding : binding.types[iType].groups)
                        setBindingColValues(groupBinding, false);
                }
                if (binding.types[iType].subtypeDetails[row.iSubtype].attrBindings != null) {
                    for (SQLToJSONBinding.AttrBinding attrBinding : binding.types[iType].subtypeDetails[row.iSubtype].attrBindings)
                        setBindingColValues(attrBinding, false);
                }
                if (binding.types[iType].subtypeDetails[row.iSubtype].derivedArgBindings != null) {
                    for (SQLToJSONBinding.DerivedArgBinding derivedArgBinding : binding.types[iType].subtypeDetails[row.iSubtype].derivedArgBindings)
                        setBindingColValues(derivedArgBinding, true);
                }
            }
        }

        /**
         * For nested bindings, each nested attribute that has a column is stored. For plain
         * bindings, the binding's own column is stored. Derived component arguments without their
         * own column store each component part that has a column. Running aggregates are
         * registered so clearIsRunningCols can reset them.
         */
        private void setBindingColValues(SQLToJSONBinding.SyntheticBinding binding, boolean isDerivedArgBinding) throws SQLException {
            if (binding.attrBindings != null) { // nested
                for (SQLToJSONBinding.AttrBinding attrBinding : binding.attrBindings)
                    if (attrBinding.iCol != -1) {
                        row.values[attrBinding.iCol] = getValue(rs, null, attrBinding);
                        if (attrBinding.aggregateModifiers != null && attrBinding.aggregateModifiers.isRunning)
                            row.addIsRunningCol(attrBinding);
                    }
            } else {
                if (binding.iCol != -1) {
                    row.values[binding.iCol] =
                            getValue(rs, null, binding);
                    if (binding.aggregateModifiers != null && binding.aggregateModifiers.isRunning &&
                    	// running columns are not tracked for group bindings
                        !(binding instanceof SQLToJSONBinding.GroupBinding))
                        row.addIsRunningCol(binding);
                } else if (isDerivedArgBinding && (binding instanceof SQLToJSONBinding.DerivedComponentArgBinding)){
                	SQLToJSONBinding.DerivedArgBinding[] bindings = ((SQLToJSONBinding.DerivedComponentArgBinding) binding).bindings;
                	for(SQLToJSONBinding.DerivedArgBinding derivedArgBinding : bindings) {
                		// Add only if the component value is part of the Resultset
                		if (derivedArgBinding.iCol != -1) {  
                            row.values[derivedArgBinding.iCol] =
                                    getValue(rs, null, derivedArgBinding);
                            if (derivedArgBinding.aggregateModifiers != null && derivedArgBinding.aggregateModifiers.isRunning)
                                row.addIsRunningCol(derivedArgBinding);
                        }
                	}
                }
            }
        }

        /***** Value getters */

        public Short getShort(int iCol) {
            // The numeric getters return 0 for a null slot, while the date, decimal, string and
            // boolean getters return null. Each getter casts, so the cached object must already be
            // of that class.
            Short value = (Short) row.values[iCol];
            return value != null ? value.shortValue() : 0;
        }

        public Integer getInt(int iCol) {
            Integer value = (Integer) row.values[iCol];
            return value != null ? value.intValue() : 0;
        }

        public java.sql.Date getDate(int iCol) {
            return (java.sql.Date) row.values[iCol];
        }

        public Long getLong(int iCol) {
            Long value = (Long) row.values[iCol];
            return value != null ? value.longValue() : 0;
        }

        public Float getFloat(int iCol) {
            Float value = (Float) row.values[iCol];
            return value != null ? value.floatValue() : 0;
        }

        public Double getDouble(int iCol) {
            Double value = (Double) row.values[iCol];
            return value != null ? value.doubleValue() : 0;
        }

        public BigDecimal getBigDecimal(int iCol) {
            return (BigDecimal) row.values[iCol];
        }

        public String getString(int iCol) {
            return (String) row.values[iCol];
        }

        public Boolean getBoolean(int iCol) {
            return (Boolean) row.values[iCol];
        }

        public Object getObject(int iCol) {
            return row.values[iCol];
        }

        /***** Navigation methods */

        public boolean next() {
            if (iRow != -1 && iRow < rows.size()) {
                row = rows.get(iRow++);
                return true;
            } else if (rowsByIncluded != null && iIncluded < rowsByIncluded.length) {
                rows = rowsByIncluded[iIncluded++];
                iRow = 0;
                return next();
            }
            row = null;
            return false;
        }

    }

    /**
     * Gap-filled ResultSet including original and gap-filled rows
     */
    protected class FillResultSet extends CachedResultSet {
        private List<FillDetails>[] fillKeyDetailsByIncluded;
        /**
         * In included mode, this is pointed at the list of the current row's included index before
         * each use.
         */
        private List<FillDetails> fillKeyDetails;

        private FillResultSet(ResultSet rs) {
            super(rs);
        }

        @Override
        protected void init() throws SQLException {
            // The order matters: the parent's read calls the overridden populateRow, which records
            // fill-key runs, and fill needs all the runs.
            super.init(); // read and cache RS
            logFillKeyDetails();
            fill(); // fill rows for each filling group, including leaf type
        }

        @Override
        protected void populateRow() throws SQLException {
            super.populateRow();
            setFillKeyDetails();
        }

        private void fill() {
            if (rowsByIncluded != null) {
                int nIncluded = rowsByIncluded.length;
                for (int iIncluded = 0; iIncluded < nIncluded; iIncluded++)
                    rowsByIncluded[iIncluded] =
                            fill(includedConverters[iIncluded].fillConverter, fillKeyDetailsByIncluded[iIncluded],
                                    rowsByIncluded[iIncluded]);
            } else
                rows = fill(converter.fillConverter, fillKeyDetails, rows);
        }

        /**
         * Closes a group before each run that starts under new ancestors, adds the run, and closes
         * the last group at the end. For runs A(new), B, C(new), the calls are: close, add A, add
         * B, close, add C, close. The first run is always marked new, so an empty first close
         * always happens.
         */
        private List<CachedRow> fill(SQLToJSONConverterFill fillConverter, List<FillDetails> fillKeyDetails, List<CachedRow> srcRows) {
            List<CachedRow> resultRows = new ArrayList<>();
            for (FillDetails fillKeyDtls : fillKeyDetails) {
                if (fillKeyDtls.isNewAncestors) // close previous group
                    fillConverter.add(null, srcRows, resultRows, true);
                fillConverter.add(fillKeyDtls, srcRows, resultRows, false);
            }
            fillConverter.add(null, srcRows, resultRows, true); // close last group
            return resultRows;
        }

        /**
         * A row whose fill key is null is not recorded. A row with the same key and ancestors as
         * the previous run extends that run's iToRow, and any other row starts a new run. For keys
         * 1, 1, 2 under unchanged ancestors, the runs are key 1 over rows [0, 1] and key 2 over
         * [2, 2].
         */
        private void setFillKeyDetails() throws SQLException {
            SQLToJSONConverter converter;
            SQLToJSONConverterFill fillConverter;
            List<CachedRow> rows;
            if (includedConverters != null) {
                converter = includedConverters[row.iIncluded];
                fillConverter = converter.fillConverter;
                rows = rowsByIncluded[row.iIncluded];
                fillKeyDetails = fillKeyDetailsByIncluded[row.iIncluded];
            } else {
                converter = SQLToJSONExecutor.this.converter;
                fillConverter = converter.fillConverter;
                rows = this.rows;
            }
            // The row was added before it was populated, so this is its own index.
            int iRow = rows.size() - 1;
            int iFillKey = fillKeyDetails.size() - 1;
            FillDetails fillKeyDtls = iFillKey != -1 ? fillKeyDetails.get(iFillKey) : null;
            Object fillKeyValue = getValue(rs, null, fillConverter.fillBinding.fillKeyBinding);
            if (fillKeyValue == null)
                return;
            Object[] ancestorKeyValues = getNewAncestorKeyValues(iFillKey, fillKeyDtls, converter, fillConverter);
            if (iFillKey != -1 && ancestorKeyValues == null && fillKeyValue.equals(fillKeyDtls.fillKeyValue))
                fillKeyDtls.iToRow = iRow;
            else
                fillKeyDetails.add(new FillDetails(ancestorKeyValues != null,
                        ancestorKeyValues != null ? ancestorKeyValues : fillKeyDtls.ancestorKeyValues, fillKeyValue, iRow,
                        iRow));
        }

        /**
         * Compares the row's ancestor group keys with the previous run's, from the deepest
         * ancestor up, skipping root group 0. It returns null when nothing changed. For the first
         * run it always returns an array, empty if no ancestor has a column.
         */
        private Object[] getNewAncestorKeyValues(int iFillKey, FillDetails fillKeyDtls, SQLToJSONConverter converter,
                SQLToJSONConverterFill fillConverter) throws SQLException {
            Object[] ancestorKeyValues = null;
            // A group-keyed fill uses its own group index as the count of ancestors; otherwise the
            // count is the parent group plus one.
            int nAncestorGroups =
                    fillConverter.fillBinding.fillKeyBinding instanceof SQLToJSONBinding.GroupBinding ? ((SQLToJSONBinding.GroupBinding) fillConverter.fillBinding.fillKeyBinding).iGroup
                            : fillConverter.fillBinding.iParentGroup + 1;
            for (int iGroup = nAncestorGroups - 1; iGroup > 0; iGroup--) { // skip root
                SQLToJSONBinding.GroupBinding binding = converter.groups[iGroup].binding;
                if (binding.iCol != -1) {
                    Object fillKeyValue = getValue(rs, null, binding);
                    if (ancestorKeyValues == null
                            && (iFillKey == -1
                                    || fillKeyValue == null && fillKeyDtls.ancestorKeyValues[iGroup] != null || fillKeyValue != null && !fillKeyValue
                                        .equals(fillKeyDtls.ancestorKeyValues[iGroup]))) {
                        // On the first difference, the deeper ancestors already found equal are
                        // copied from the previous run, and this and all higher ancestors are
                        // taken from the row. With 3 groups and a change at group 1, index 2 is
                        // copied and index 1 is read. Index 0 stays null.
                        ancestorKeyValues = new Object[nAncestorGroups];
                        if (iFillKey != -1)
                            for (int i = nAncestorGroups - 1, iTo = iGroup + 1; i >= iTo; i--)
                                ancestorKeyValues[i] = fillKeyDtls.ancestorKeyValues[i]; // initialize ancestors as earlier
                    }
                    if (ancestorKeyValues != null)
                        ancestorKeyValues[iGroup] = fillKeyValue;
                }
            }
            return iFillKey == -1 && ancestorKeyValues == null ? new Object[nAncestorGroups] : ancestorKeyValues;
        }

        /**
         * Creates fill-run lists in the same shape as the row lists, before any row is read.
         */
        @Override
        protected void initRows() throws SQLException {
            super.initRows();
            if (converter != null)
                fillKeyDetails = new ArrayList<>();
            else {
                int n = includedConverters.length;
                fillKeyDetailsByIncluded = (List<FillDetails>[]) new ArrayList[n];
                for (int i = 0; i < n; i++)
                    fillKeyDetailsByIncluded[i] = new ArrayList<>();
            }
        }

        private void logFillKeyDetails() throws SQLException {
            if (!IS_LOG_ROW)
                return;
            if (fillKeyDetailsByIncluded != null) {
                int iIncluded = 0;
                for (List<FillDetails> fillKeyDetails : fillKeyDetailsByIncluded) {
                    MessageController.log(FQCN, 1001L, "FILL KEY DETAILS ("+iIncluded++ + ")", 10);
                    logFillKeyDetails(fillKeyDetails);
                }
            } else {
                MessageController.log(FQCN, 1001L, "FILL KEY DETAILS", 10);
                logFillKeyDetails(fillKeyDetails);
            }
        }

        private void logFillKeyDetails(List<FillDetails> fillKeyDetails) {
            for (FillDetails fillKeyDtls : fillKeyDetails)
            	MessageController.log(FQCN, 1001L, " FILL KEY "+fillKeyDtls, 10);
        }

    }

    /**
     * Wrapper for rows that could be aggregatable result sets or gap-filled result sets (including original values)
     */
    public class RowSet implements IRowSet {
        private final ResultSet rs;
        private final CachedResultSet crs;

        public RowSet(ResultSet rs) {
            this.rs = rs;
            this.crs = null;
        }

        public RowSet(CachedResultSet crs) {
            this.rs = null;
            this.crs = crs;
        }

        @Override
        public boolean next() throws SQLException {
            return rs != null ? rs.next() : crs.next();
        }

        @Override
        public boolean isChanged(SQLToJSONConverter.Group group) throws SQLException {
            return processGroupKey(group, true);
        }

        @Override
        public void setKey(SortUtil.Key key, int iKey, Object value) {
            key.keys[iKey] = value;
        }

        /**
         * Sets the group key without checking for changes
         */
        @Override
        public void setGroupKey(SQLToJSONConverter.Group group) throws SQLException {
            processGroupKey(group, false);
        }

        /**
         * Type groups never report a change. When the row's subtype has an extension binding, the
         * key comes from the type's extension value; otherwise it comes from the group column
         * without a null check. The check mode reports a change when the key becomes null or
         * differs from the stored key after conversion. The set mode stores the key.
         */
        public boolean processGroupKey(SQLToJSONConverter.Group group, boolean isCheck) throws SQLException {
        	if(group.binding.isType) {
        		return false;
        	}
        	
        	SQLToJSONBinding.AttrExtBinding attrExtBinding;
        	Object keyExt;
            boolean isAttrExt;
            // the extension binding is chosen by the row subtype
            if(group.binding.attrExtBindings != null && group.type.iRowSubtype != -1 && group.type.iRowSubtype < group.binding.attrExtBindings.length
            		&& (attrExtBinding = group.binding.attrExtBindings[group.type.iRowSubtype]) != null) {
            	keyExt = group.type.getValueExt(attrExtBinding); 
            	isAttrExt = true;
            } else {
            	keyExt = null;
            	isAttrExt = false;
            }
            
        	Object key = isAttrExt ? keyExt : getValue(group.binding, false);
            if (isCheck)
                return key == null && group.key != null || key != null && !getUseKey(group, key).equals(group.key);
            else {
                group.key = getUseKey(group, key);
                return false;
            }
        }

        /**
         * During the prepass, raw keys are kept so the sort keys copied from groups hold raw
         * values. Conversion happens when ConvertedRowSet compares or sets keys.
         */
        private Object getUseKey(SQLToJSONConverter.Group group, Object key) {
            return !isPrepass ? group.binding.convert(key) : key;
        }

        /**
         * Column 1 holds the encoded row type in both live and cached modes.
         */
        @Override
        public int getIRowType() throws SQLException {
            return rs != null ? rs.getInt(1) : crs.getInt(1);  
        }

        @Override
        public void setDerivedArgs(SQLToJSONConverter.Type type) throws SQLException {
            // A subtype of -1, or one outside the subtype details, has no derived arguments.
            SQLToJSONBinding.DerivedArgBinding[] derivedArgBindings = type.iRowSubtype != -1 && type.iRowSubtype < type.binding.subtypeDetails.length ?  type.binding.subtypeDetails[type.iRowSubtype].derivedArgBindings : null;
            if (derivedArgBindings == null)
                return;
            int nArgs = derivedArgBindings.length;
            for (int iArg = 0; iArg < nArgs; iArg++)
            	setDerivedArg(type, derivedArgBindings[iArg]);
        }

        public void setDerivedArg(SQLToJSONConverter.Type type,SQLToJSONBinding.DerivedArgBinding derivedArgBinding) throws SQLException { 
            if (derivedArgBinding.isComponent)
                setComponentDerivedArg(type, type.iRowSubtype, (SQLToJSONBinding.DerivedComponentArgBinding) derivedArgBinding);
            else
                setDerivedArgValue(type, derivedArgBinding, getDerivedArgValue(derivedArgBinding), type.iRowSubtype);
        }

        /**
         * Builds a fresh component object, sets each part read from the row, then assigns the
         * whole component to the entity.
         */
        private void setComponentDerivedArg(SQLToJSONConverter.Type type, int iSubtype, SQLToJSONBinding.DerivedComponentArgBinding derivedArgBinding) throws SQLException {
        	Object component = ReflectionUtil.createInstance(derivedArgBinding.componentJavaType);
            int n = derivedArgBinding.bindings.length;
            for (int i = 0; i < n; i++) {
                Object value = getDerivedArgValue(derivedArgBinding.bindings[i]);
                ReflectionUtil.invokeSetter(derivedArgBinding.bindings[i].setter, component, value);
            }
            setDerivedArgValue(type, derivedArgBinding, component, iSubtype);
        }

        /**
         * Reads without a null check and passes the raw value through the binding's conversion.
         */
        private Object getDerivedArgValue(SQLToJSONBinding.DerivedArgBinding derivedArgBinding)
                throws SQLException {
            return derivedArgBinding.convert(getValue(derivedArgBinding, false));
        }

        /**
         * Uses the count column when there is one; otherwise each row counts as 1.
         */
        @Override
        public int getCount() throws SQLException {
            return iCountCol != -1 ? (rs != null ? rs.getInt(iCountCol) : crs.getInt(iCountCol)) : 1;
        }

        /**
         * A coalescing binding returns its first non-null nested value. A component binding is
         * assembled attribute by attribute into a RONDetail or JSON text. Any other nested binding
         * throws UnsupportedOperationException.
         */
        @Override
        public Object getNestedValue(SQLToJSONConverter.Type type, SQLToJSONBinding.AttrBinding binding) throws SQLException {
        	// coalesce: first non-null nested value
            if (binding.isCoalesce) {
            	int n = binding.attrBindings.length;
                for (int i = 0; i < n; i++) {
                    Object value = getValue(type, binding.attrBindings[i]);
                    if (value != null)
                        return value;
                }
                return null;
            }
            if (binding.isComponent) {
                // An extension-backed component is fetched once and each attribute is read from
                // it. A missing extension value makes the whole component null.
                Object componentValue = binding.attrExtBinding != null ? getValue(type, binding) : null;
                if (binding.attrExtBinding != null && componentValue == null) 
                	return null;
                // RON output is used in RON mode and whenever the component or its first attribute
                // aggregates.
                boolean isUseRON = SQLToJSONExecutor.this.isRON || binding.aggregate != null || (binding.attrBindings != null && binding.attrBindings[0].aggregate != null);
            	// detect null components
            	Object component = isUseRON ? new RONUtil.RONDetail(-1, binding.attrBindings, (String)null) : JSONUtil.createJSONObject();
            	boolean isNotNull = false;
            	boolean isComponentNotPopulated = false;
            	int componentAttributeLength = binding.attrBindings.length;
            	Object key = null;
            	boolean isUseConvertableTotal = isUseRON && binding.attrBindings[0].aggregate != null && binding.attrBindings[0].aggregate.postConverter != null;
            	Method postConverter = binding.attrBindings[0].postConverter;
            	Object[] postValues = postConverter != null ? new Object[binding.attrBindings.length] : null;
            	int n = binding.attrBindings.length;
                for (int i = 0; i < n; i++) {
                	// With a convertible total or a post converter, attributes are visited from
                	// last to first, so attribute 1 (the key) is read before attribute 0 needs it.
                	int j = isUseConvertableTotal || postConverter != null ? n-1-i : i;
                    Object value = componentValue != null ? getValueFromComponent(binding.attrBindings[j], componentValue)
                        : getValue(type, binding.attrBindings[j]); 
                    // The "amount" attribute is matched case-insensitively.
                    if ((binding.attrBindings[j].target).equalsIgnoreCase("amount")) {
                    	if (value == null ) {
                    		// a two-attribute component without amount is omitted
                            isComponentNotPopulated = true;
                    	} else if(value instanceof BigDecimal) {
                    		// truncate to two decimal places
                    		value = value.toString().indexOf(".") != - 1 && (value.toString().length() - value.toString().indexOf(".")) >= 3 ? new BigDecimal(value.toString().substring(0, value.toString().indexOf(".") + 3)) : value; 
                    	}
                    }
                    if (value != null) {
                    	isNotNull = true;
                    	if (isUseRON) {
                			// Attribute 0 is wrapped with the key from attribute 1 and the type's
                			// post-converter parameter, so the total can be converted later.
                			if (isUseConvertableTotal) {
                				if (j == 0)
                					value = new SQLToJSONBinding.ConvertableTotal(key, value, type.getPostConverterParam());
                				else if (j == 1)
                					key = value;
                			} 
                			((RONUtil.RONDetail) component).addValue(j, value);
                    	} else
                    		putNestedToJSON((StringBuilder) component, postConverter, type.getPostConverterParam(), binding.attrBindings[j], value, postValues, n, j);
                    } else if (binding.attrBindings[j].isComponentDefault) {
                        isNotNull = false;
                        break;
                    }
                }
                // Post-converted JSON values are written after the loop, in ascending attribute
                // order.
                if (!isUseRON && postConverter != null) {
                	for (int i = 0; i < n; i++)
            			JSONUtil.putx((StringBuilder) component, binding.attrBindings[i].target, postValues[i]);
                }
                // Null when every attribute was null or a default attribute was null, and also for
                // a two-attribute component without an amount. Otherwise the built component.
                return (isNotNull ? isComponentNotPopulated && componentAttributeLength == 2 ? null : component : null);
            } else
                throw new UnsupportedOperationException("dev TODO Support non-disjunctive nested binding");
        }

        /**
         * Reads one attribute from a component object through its getter, then applies the
         * binding's conversion. A null component gives null.
         */
        private Object getValueFromComponent(SQLToJSONBinding.AttrBinding attrBinding, Object componentValue) {
            if (componentValue == null)
                return null;
            Object value = attrBinding.convert(attrBinding.attrGetter.get(componentValue));
            if (IS_LOG_ROW)
            	MessageController.log(FQCN, 1022L, "       COMPONENT ATTR "+attrBinding.target+" VALUE "+value, 10);
            return value;
        }

        /**
         * Looks for the value in this order: the type's extension value, reduced to one attribute
         * when there is a getter; a no-SQL constant; the bound column; otherwise null.
         */
        @Override
        public Object getValue(SQLToJSONConverter.Type type, SQLToJSONBinding.AttrBinding attrBinding) throws SQLException {
            if (attrBinding.attrExtBinding != null) {
                Object componentValue = type.getValueExt(attrBinding.attrExtBinding);
                return attrBinding.attrGetter != null ? getValueFromComponent(attrBinding, componentValue) : componentValue;
            }
            return attrBinding.noSqlBinding != null ? Binding.convertNoSql(attrBinding.noSqlBinding) :
            		attrBinding.iCol != -1 ? getAttrValue(type, attrBinding) : null;
        }

        /**
         * Reads with a null check. A non-null raw value is handed to the type as a post-converter
         * parameter before conversion, so the converter sees the unconverted value.
         */
        private Object getAttrValue(SQLToJSONConverter.Type type, SQLToJSONBinding.AttrBinding attrBinding) throws SQLException {
            Object value = getValue(attrBinding, true);
            if (value == null)
            	return null;
            type.setPostConverterParamValue(attrBinding, value);
            value = attrBinding.convert(value);
            if (IS_LOG_ROW)
            	MessageController.log(FQCN, 1021L, "       ATTR "+attrBinding.target+" VALUE "+value, 10);
            return value;
        }

        /**
         * Delegates to the executor with whichever of rs and crs is set.
         */
        private Object getValue(SQLToJSONBinding.SyntheticBinding attrBinding, boolean isCheckForNull) throws SQLException {
            return SQLToJSONExecutor.this.getValue(rs, crs, attrBinding, isCheckForNull);
        }

        @Override
        public String logRow() {
            return "";
        }
    }

    /**
     * Buffers converted rows and their sort keys during the prepass, sorts the keys, then replays
     * only the requested page. key.ref ties each sorted key back to its row.
     */
    protected class ConvertedRowSet implements IRowSet {
        private List<ConvertedRow> rows = new ArrayList<>();
        private List<SortUtil.Key> keyList = new ArrayList<>();
        private SortUtil.Key[] keys;
        protected ConvertedRow convertedRow;
        private SortUtil.Key key;
        private int iRow = -1;
        private int nRows;

        /**
         * Registers itself first so init passes it to the converters, and runs the whole prepass
         * from the constructor.
         */
        private ConvertedRowSet(IRowSet rs) throws SQLException {
            convertedRowSet = this;
            // prepass converts and collects rows and keys, which are then sorted and paged
            isPrepass = true;
            SQLToJSONExecutor.this.doConvert(rs);
            isPrepass = false;
            isPostpass = true;
            // Paging with skip 10 and top 5 over 30 rows gives iRow 9 and nRows 15, so next
            // returns sorted positions 10 to 14. Top 0 means all rows. With skip 40 over 30 rows
            // nothing is returned and no sort is done.
            iRow = skip - 1; 
            nRows = top == 0 ? rows.size() : Math.min(skip + top, rows.size());
            if (iRow < nRows - 1)
                sort();
        }

        /**
         * Sorting keys only, not rows, keeps rows in arrival order for key.ref. Arrays.sort on
         * objects is stable, so equal keys keep their collection order.
         */
        private void sort() {
            keys = keyList.toArray(new SortUtil.Key[keyList.size()]);
            Arrays.sort(keys);
            if (IS_LOG_ROW)
                logSorted();
        }

        private void logSorted() {
            int iKey = 0;
            MessageController.log(FQCN, 1018L, "SORTED START ------------------------------------------------", 10);
            for (SortUtil.Key key : keys) {
                key.log(iKey);
                rows.get(key.ref).log(iKey++);
            }
            MessageController.log(FQCN, 1019L, "SORTED END ------------------------------------------------", 10);
        }

        /**
         * Copies each keyed group's current key into its slot; groups with iKey -1 are skipped.
         * ref is the key's position in keyList and is later used as an index into rows, so each
         * addKey must pair with exactly one add, in the same order.
         */
        public void addKey(SortUtil.Key key, SQLToJSONConverter.Group[] groups) {
            int nGroups = groups.length;
            for (int iGroup = 0; iGroup < nGroups; iGroup++) {
                int iKey = groups[iGroup].binding.iKey;
                if (iKey != -1)
                    key.keys[iKey] = groups[iGroup].key; // copy references
            }
            key.ref = keyList.size();
            if (IS_LOG_ROW)
                key.log(key.ref);
            keyList.add(key);
        }

        public void add(ConvertedRow row) {
            if (IS_LOG_ROW)
                row.log(rows.size());
            rows.add(row);
        }

        public ConvertedRow getRow(int iType, Object detail, Object object, Object[] totals, int count, int iRowSubtype) {
            return SQLToJSONExecutor.this.getRow(iType, detail, object, totals, count, iRowSubtype);
        }

        /**
         * Walks the sorted keys from the page start to its end and loads the row each key refers
         * to.
         */
        @Override
        public boolean next() throws SQLException {
            if (++iRow < nRows) {
                key = keys[iRow];
                convertedRow = rows.get(key.ref);
                return true;
            } else {
                convertedRow = null;
                key = null;
                return false;
            }
        }

        /**
         * Converts the stored raw key on comparison, which matches the raw keys kept during the
         * prepass. A group without a key index never changes.
         */
        @Override
        public boolean isChanged(SQLToJSONConverter.Group group) throws SQLException {
            int iKey = group.binding.iKey;
            Object key;
            return iKey != -1 ? (key = group.binding.convert(this.key.keys[iKey])) == null && group.key != null
                    || key != null && !key.equals(group.key) : false;
        }

        @Override
        public void setGroupKey(SQLToJSONConverter.Group group) throws SQLException {
            if (group.binding.iKey != -1)
                group.key = group.binding.convert(key.keys[group.binding.iKey]);
        }

        /**
         * Keys are fixed once sorted, so the replay refuses to change them.
         */
        @Override
        public void setKey(SortUtil.Key key, int iKey, Object value) {
            throw new UnsupportedOperationException("Method not supported");
        }

        /**
         * Rebuilds the encoded row type from the stored type and subtype, so convertRow can decode
         * it as for a live row.
         */
        @Override
        public int getIRowType() {
            return SQLUnionizer.getIRowType(convertedRow.iType, convertedRow.iSubtype);
        }

        /**
         * Does nothing for replayed rows.
         */
        @Override
        public void setDerivedArgs(SQLToJSONConverter.Type type) {
        }

        @Override
        public int getCount() throws SQLException {
            return convertedRow.count;
        }

        /**
         * Replayed rows keep no column values, so column access is refused.
         */
        @Override
        public Object getNestedValue(SQLToJSONConverter.Type type, SQLToJSONBinding.AttrBinding binding) {
            throw new UnsupportedOperationException("Method not supported");
        }

        @Override
        public Object getValue(SQLToJSONConverter.Type type, SQLToJSONBinding.AttrBinding attrBinding) {
            throw new UnsupportedOperationException("Method not supported");
        }

        @Override
        public String logRow() {
            return convertedRow != null && convertedRow.detail == null ? null : convertedRow.detail.toString();
        }

    }

    /**
     * Immutable snapshot of one converted row kept for the sorted replay.
     */
    protected static class ConvertedRow {
        protected final int iType;
        protected final Object detail;
        protected final Object[] values;
        protected final Object[] aggregatableValues;
        protected final int count;
        protected final int iSubtype;

        public ConvertedRow(int iType, Object detail, Object[] values, Object[] aggregatableValues, int count, int iSubtype) {
            this.iType = iType;
            this.detail = detail;
            this.values = values;
            this.aggregatableValues = aggregatableValues;
            this.count = count;
            this.iSubtype = iSubtype;
        }

        public void log(int iRow) {
            MessageController.log(FQCN, 1022L, "      ROW[" + iRow + "] " + iSubtype + " " + count + " " + iType + ": "
                    + Arrays.toString(aggregatableValues) + " " + detail, 10);
        }

    }

    /**
     * One run of consecutive cached rows with the same fill key under the same ancestor keys.
     * iFromRow and iToRow are inclusive indexes into that included part's row list.
     */
    protected static class FillDetails implements Cloneable {
        protected boolean isNewAncestors;
        protected Object[] ancestorKeyValues;
        protected Object fillKeyValue; // single or compound type fill key
        protected int iFromRow;
        protected int iToRow;

        protected FillDetails(boolean isNewAncestors, Object[] ancestorKeyValues, Object fillKeyValue, int iFromRow, int iToRow) {
            this.isNewAncestors = isNewAncestors;
            this.ancestorKeyValues = ancestorKeyValues;
            this.fillKeyValue = fillKeyValue;
            this.iFromRow = iFromRow;
            this.iToRow = iToRow;
        }

        /**
         * A clone keeps the key and row range, starts with isNewAncestors false and has null
         * ancestorKeyValues.
         */
        protected FillDetails(FillDetails from) {
            // ancestor state is not copied
            this.fillKeyValue = from.fillKeyValue;
            this.iFromRow = from.iFromRow;
            this.iToRow = from.iToRow;
        }

        @Override
        protected Object clone() {
            return new FillDetails(this);
        }

        @Override
        public String toString() {
            return new StringBuilder().append(isNewAncestors).append(" ").append(Arrays.toString(ancestorKeyValues)).append(" ")
                    .append(fillKeyValue).append(" ").append(" [").append(iFromRow).append(", ").append(iToRow).append("]").toString();
        }

    }

    /**
     * Row source that converters are driven from. RowSet reads live or cached rows, and
     * ConvertedRowSet replays sorted prepass rows and refuses direct value access.
     */
    protected interface IRowSet {
        boolean next() throws SQLException;

        boolean isChanged(SQLToJSONConverter.Group group) throws SQLException;

        void setGroupKey(SQLToJSONConverter.Group group) throws SQLException;

        void setKey(SortUtil.Key key, int iKey, Object value);

        int getIRowType() throws SQLException;

        void setDerivedArgs(SQLToJSONConverter.Type type) throws SQLException;

        int getCount() throws SQLException;

        Object getNestedValue(SQLToJSONConverter.Type type, SQLToJSONBinding.AttrBinding binding) throws SQLException;

        Object getValue(SQLToJSONConverter.Type type, SQLToJSONBinding.AttrBinding attrBinding) throws SQLException;

        String logRow();

    }

}
