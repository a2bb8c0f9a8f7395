/*
 * Builds one `union all` query out of several parsed select statements, so that rows of different
 * kinds share one column layout. Each added statement becomes an SQLDef. Its constructor splits
 * the text into select list, tail and order by, maps every column to a target path in the shared
 * targetPaths array, and merges its orders into a shared list. transform then writes each def's
 * select: a row-type discriminator as col_1, its columns at their shared positions, and null in
 * every other position. When aggregates were seen, transform also builds an outer select and group
 * by. getSQL unions the included defs, wraps them for distinct, grouping, ordering and rownum
 * paging, and binds parameters and tags when a DAPI context applies; it relies on transform having
 * filled each def's sql, and the outer order by appears only after setOuterOrderBy.
 */
package com.syvitra.framework.service.sqltojsonbuild;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIContext;
import com.syvitra.framework.service.dapi.DAPISQL;
import com.syvitra.framework.service.sqltojson.SQLToJSONConverter;
import com.syvitra.framework.service.sqltojson.SQLToJSONExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds the SQL select union for the declared rows. Selects aliased columns with a type-expanded padded
 * tail. Optionally wraps in supersets for orders. Can aggregate. Can add fills.
 */
public final class SQLUnionizer {
	/**
	 * Logger name passed to every MessageController.log call in this class.
	 */
	private static final String FQCN = SQLUnionizer.class.getName();

	/** Shift used to combine type and subtype into a single row type. */
	public static final int I_TYPE_SHIFT = 1000;

	/**
	 * Prefix used to tell nvl expressions apart from other function calls when parsing and
	 * matching columns.
	 */
	public static final String NVL = "nvl(";
	/**
	 * Padding value written for every shared column position a select does not fill.
	 */
	public static final String NULL = "null";
	public static final String FROM = " from ";
	public static final String NULL_RN = ", null as RN ";
	/**
	 * Separator written before every unioned select except the first.
	 */
	private static final Object UNION_ALL = "\n union all\n";

	/**
	 * Keys are qualified column names, possibly wrapped in a function or nvl(...). getTargetPaths
	 * scans the entries in map order and returns the first match, so when several keys fit,
	 * iteration order decides.
	 */
	private final Map<String, String[]> targetPathsByQualifiedColumnName;

	/**
	 * One entry per add call, in call order; initColDefs uses the position as the top-level
	 * subtype index.
	 */
	public SQLDef[] sqlDefs;
	/**
	 * Shared by every SQLDef; index 0 is the discriminator and index i becomes alias col_(i+1), so
	 * paths are only ever appended to keep earlier positions stable.
	 */
	private String[] targetPaths;
	/** Tracks row changing orders. */
	private List<Integer> iOrderCols = new ArrayList<Integer>();
	/**
	 * Indexed by a def's iIncluded, or entry 0 when that is -1; see SQLDef.appendSql.
	 */
	public SQLUnionizerFill[] fills;
	/**
	 * The rownum cap is applied one level above any outer order by, so rows are numbered only
	 * after they are sorted.
	 */
	private String topSelect = "select * \n from (\n ";
	private String topWhere = "\n ) where rownum <= ";
	/**
	 * Paging numbers the rows as rn, then keeps rn > skip and rn <= skip + top; for skip 20 and
	 * top 10 that is rows 21 to 30.
	 */
	private String pageSelect = "select * \n from (\n select q.*, rownum as rn \n from (\n";
	private String pageWhereSkip = "\n ) q \n ) where rn > ";
	private String pageWhereTop = " and rn <= ";
	private String outerSelect = "select * \n from (\n";
	private String outerSelectDistinct = "select distinct * \n from (\n";
	/**
	 * Set by the constructor of any def whose text starts with "select distinct "; the whole union
	 * is then wrapped in select distinct.
	 */
	private boolean isOuterDistinct;
	/** Tracks and merges orders. */
	private Object[][] mergedOrderICols;
	public int nOuterOrders;
	private String outerOrderBy;
	private String outerGroupBy;
	/**
	 * Set by init as soon as an aggregate column is parsed; defs built afterwards, including the
	 * current one, drop their own group by from the tail.
	 */
	private boolean isBuildGroupBy;
	/**
	 * Stays -1 until appendCols writes a count(*) column; it then holds that column's 1-based
	 * number.
	 */
	private int iCountCol = -1;
	/**
	 * When true, the discriminator carries only the type level, so every subtype of that level
	 * shares one row type.
	 */
	private boolean isDBTotal;
	private boolean isAddFillSql;

	public SQLUnionizer(Map<String, String[]> targetPathsByQualifiedColumnName, boolean isDBTotal, SQLUnionizerFill[] fills,
			boolean isAddFillSql) {
		this.targetPathsByQualifiedColumnName = targetPathsByQualifiedColumnName;
		this.isDBTotal = isDBTotal;
		this.fills = fills;
		// targetPaths starts null here, so the discriminator path becomes entry 0, before any def
		// adds paths.
		this.isAddFillSql = isAddFillSql;
		// first column is the discriminator
		targetPaths = ArrayUtil.appendElement(String.class, targetPaths, "#Discriminator");
	}

	/** Generates unioned select with optional supersetting. */
	public String getSQL(int skip, int top, boolean isPrepass, SQLToJSONExecutor executor, Object[][] externalParams) {
		// An outer wrapper is needed for distinct, group by or order by because these refer to the
		// col_N aliases of the union. With top 50 and an order, the text reads select * from (
		// select * from ( union ) order by ... ) where rownum <= 50.
		boolean isOuter = isOuterDistinct || outerOrderBy != null || outerGroupBy != null;
		StringBuilder sqlb = new StringBuilder();
		if (skip > 0)
			sqlb.append(pageSelect);
		else if (top > 0)
			sqlb.append(topSelect);
		String useSelect;
		// With aggregates, outerSelect holds the aggregate select built by
		// setOuterSelectAndGroupBy; distinct takes precedence over it.
		if (isOuter)
			sqlb.append(useSelect = isOuterDistinct ? outerSelectDistinct : outerSelect);
		else
			useSelect = null;
		sqlb.append(getSQL(useSelect, isPrepass, executor, externalParams));
		if (isOuter)
			sqlb.append("\n)");
		if (outerGroupBy != null) {
			sqlb.append(outerGroupBy);
		}
		if (outerOrderBy != null)
			sqlb.append(outerOrderBy);
		// skip alone gives only the lower bound rn > skip; top alone uses the simpler rownum cap.
		if (skip > 0) {
			sqlb.append(pageWhereSkip).append(skip);
			if (top > 0)
				sqlb.append(pageWhereTop).append(skip + top);
		} else if (top > 0)
			sqlb.append(topWhere).append(top);
		return sqlb.toString();
	}

	/** Unions the included SQL defs, binding tags and parameters when a DAPI context applies. */
	private String getSQL(String useSelect, boolean isPrepass, SQLToJSONExecutor executor, Object[][] externalParams) {
		SQLToJSONConverter converter = executor != null ? executor.converter : null;
		// Prepass builds (as transform does for logging) skip the DAPI context, so they produce
		// the SQL without inclusion checks, tags or parameter rewriting.
		DAPIContext dapiContext = !isPrepass && converter != null && converter.dapiContext != null ? converter.dapiContext : null;
		// Option values are set before the inclusion pass because isUseSQL runs inside it.
		if (dapiContext != null && dapiContext.dapi != null)
			dapiContext.setOptionValues();
		SQLToJSONConverter.Type[] types = converter != null ? converter.types : null;
		StringBuilder sqlb = new StringBuilder();
		int nDefs = sqlDefs.length;
		boolean[] isIncludeSql = new boolean[nDefs];
		int[] iTags = new int[nDefs];
		Object[][] useOptionValues = new Object[nDefs][];
		Arrays.fill(iTags, -1);
		// First pass: decide which defs are included and assign their tag ids, before any SQL is
		// appended or parameters are set.
		for (int iDef = 0; iDef < nDefs; ++iDef) {
			if (dapiContext == null)
				isIncludeSql[iDef] = true;
			else if (dapiContext.isUseSQL(sqlDefs[iDef], types)) {
				String tag = sqlDefs[iDef].tag;
				if (tag != null) {
					// tag ids are set before any SQL is appended
					iTags[iDef] = dapiContext.setTag(tag);
				}
				// isUseSQL leaves per-def option values on the context; they are saved and cleared
				// so the next def's check starts empty, and are put back before this def's SQL is
				// built.
				useOptionValues[iDef] = dapiContext.useOptionValues;
				dapiContext.useOptionValues = null;
				isIncludeSql[iDef] = true;
			}
		}
		// Parameters are set after all tags exist and before appendSql reads executor.paramValues.
		if (executor != null)
			executor.setParams(externalParams);
		// Counts the selects appended so far across all defs and children, so union all goes
		// between them and never before the first.
		int iSql = 0;
		for (int iDef = 0; iDef < nDefs; ++iDef) {
			if (isIncludeSql[iDef]) {
				SQLDef sqlDef = sqlDefs[iDef];
				if (dapiContext != null)
					dapiContext.useOptionValues = useOptionValues[iDef];
				iSql = sqlDef.appendSql(sqlb, iSql, isPrepass, sqlDef.sql, sqlDef, dapiContext, types,
						executor != null ? executor.paramValues : null, iTags[iDef] != -1 ? Integer.valueOf(iTags[iDef]) : null);
				// Parameter index lists are appended in the same order as the SQL, so the nth
				// placeholder lines up with the nth entry.
				if (executor != null)
					executor.iParamsByISqlParam = appendIParamsByISqlParam(executor.iParamsByISqlParam, dapiContext, sqlDef,
							iTags[iDef]);
			}
		}
		return sqlb.toString();
	}

	/**
	 * Walks the def tree in the same order as appendSql, skipping a def's own parameters when it
	 * is an advanced join with children, as appendSql skips its SQL. An entry for the def in the
	 * context's map takes precedence over the def's own list.
	 */
	public Integer[] appendIParamsByISqlParam(Integer[] iToParamsByISqlParam, DAPIContext dapiContext, SQLDef sqlDef,
			int iTag) {
		Integer[] iParamsByISqlParam = dapiContext != null && dapiContext.iParamsByISqlParam != null ? dapiContext.iParamsByISqlParam.get(sqlDef) : null;
		if (!sqlDef.isAdvancedJoin || sqlDef.childSQLDefs == null)
			iToParamsByISqlParam = doAppendIParamsByISqlParam(iToParamsByISqlParam, iParamsByISqlParam, dapiContext, sqlDef,
					iTag);
		if (sqlDef.childSQLDefs != null) {
			for (SQLDef childSqlDef : sqlDef.childSQLDefs) {
				iToParamsByISqlParam = appendIParamsByISqlParam(iToParamsByISqlParam, dapiContext, childSqlDef, iTag);
			}
		}
		return iToParamsByISqlParam;
	}

	private Integer[] doAppendIParamsByISqlParam(Integer[] iToParamsByISqlParam, Integer[] iParamsByISqlParam,
			DAPIContext dapiContext, SQLDef sqlDef, int iTag) {
		// Falls back to the indexes parsed with the def when the context has none for it.
		if (iParamsByISqlParam == null)
			iParamsByISqlParam = sqlDef.iParamsByISqlParam;
		iToParamsByISqlParam = ArrayUtil.mergeArrays(Integer.class, iToParamsByISqlParam, iParamsByISqlParam);
		if (dapiContext != null) {
			// Keeps dapiContext.iTagsByISqlParam parallel to the parameter list: one copy of this
			// def's tag for each of its parameters.
			Integer[] iTagsByISqlParam = new Integer[iParamsByISqlParam.length];
			Arrays.fill(iTagsByISqlParam, Integer.valueOf(iTag));
			dapiContext.iTagsByISqlParam = ArrayUtil.mergeArrays(Integer.class, dapiContext.iTagsByISqlParam,
					iTagsByISqlParam);
		}
		return iToParamsByISqlParam;
	}

	/** Appends the SQL def built from the details. */
	public void add(SQLToJSONBuilder.SQLDetails sqlDetails, int iSubtype, int nSubtypes) {
		// Parsing happens in the SQLDef constructor, which rewrites sqlDetails.sql in place and
		// may grow targetPaths, set isOuterDistinct and merge orders.
		sqlDefs = ArrayUtil.appendElement(SQLDef.class, sqlDefs, createSqlDef(sqlDetails, iSubtype, null));
	}

	/**
	 * Builds the def tree recursively; each child takes the subtype from its own details and links
	 * back to its parent for getUseSqlDef.
	 */
	public SQLDef createSqlDef(SQLToJSONBuilder.SQLDetails sqlDetails, int iSubtype, SQLDef parentSqlDef) {
		SQLDef sqlDef = new SQLDef(sqlDetails, iSubtype, parentSqlDef);
		if (sqlDetails.childSqlDetails != null) {
			int n = sqlDetails.childSqlDetails.length;
			sqlDef.childSQLDefs = new SQLDef[n];
			for (int i = 0; i < n; ++i)
				sqlDef.childSQLDefs[i] = createSqlDef(sqlDetails.childSqlDetails[i],
						sqlDetails.childSqlDetails[i].iSubtype, sqlDef);
		}
		return sqlDef;
	}

	/**
	 * One entry per top-level def, in sqlDefs order. Each entry gets one constant-column list for
	 * every def in that subtree, taken depth first.
	 */
	public ColDef[][][] initColDefs(SQLToJSONBuilder.SQLDetails[] sqlDetails) {
		int nSubtypes = sqlDefs.length;
		ColDef[][][] colDefs = new ColDef[nSubtypes][][];
		for (int iSubtype = 0; iSubtype < nSubtypes; ++iSubtype) {
			colDefs[iSubtype] = sqlDefs[iSubtype].initColDefs(sqlDetails, sqlDefs[iSubtype].iType, sqlDefs[iSubtype].iSubtype,
					colDefs[iSubtype]);
		}
		return colDefs;
	}

	/**
	 * Threads one shared aggregate-function array through every def, so any def with an aggregate
	 * turns on the outer select and group by.
	 */
	public void transform(SQLToJSONBuilder.SQLDetails[] sqlDetails, String[][][] functionNamesByTypeAndSubtypeAndCol,
			ColDef[][][] colDefs, DAPI dapi) {
		String[] colAggrFunctionNamesByICol = null;
		for (SQLDef sqlDef : sqlDefs) {
			colAggrFunctionNamesByICol = sqlDef.transform(sqlDetails, functionNamesByTypeAndSubtypeAndCol,
					colAggrFunctionNamesByICol, sqlDef.iType, sqlDef.iSubtype, colDefs, dapi);
		}
		setOuterSelectAndGroupBy(colAggrFunctionNamesByICol);
		if (SQLToJSONBuilder.IS_LOG) {
			MessageController.log(FQCN, 1001l, "", 10);
			MessageController.log(FQCN, 1001l, "START SQL:", 10);
			MessageController.log(FQCN, 1002l, getSQL(0, 0, true, null, (Object[][]) null), 10);
			MessageController.log(FQCN, 1003l, "END SQL:", 10);
		}
	}

	/**
	 * Aggregated columns are wrapped by their function and all others are grouped. For [null,
	 * null, sum, null] the result is select col_1, sum(col_2) as col_2, col_3 and group by col_1,
	 * col_3. Index 0 is unused because the array is indexed by column number.
	 */
	private void setOuterSelectAndGroupBy(String[] colAggrFunctionNamesByICol) {
		if (colAggrFunctionNamesByICol == null)
			return;
		StringBuilder select = new StringBuilder();
		StringBuilder groupBy = new StringBuilder();
		for (int n = colAggrFunctionNamesByICol.length, iCol = 1; iCol < n; ++iCol) {
			if (select.length() > 0)
				select.append(", ");
			if (colAggrFunctionNamesByICol[iCol] != null)
				select.append(colAggrFunctionNamesByICol[iCol]).append("(");
			select.append("col_").append(iCol);
			if (colAggrFunctionNamesByICol[iCol] != null)
				select.append(") as ").append("col_").append(iCol);
			else {
				if (groupBy.length() > 0)
					groupBy.append(", ");
				groupBy.append("col_" + iCol);
			}
		}
		outerSelect = select.insert(0, "select ").append(" from (\n").toString();
		// When every column is aggregated there is no group by.
		if (groupBy.length() > 0)
			outerGroupBy = groupBy.insert(0, " group by ").toString();
	}

	/**
	 * Column numbers are also recorded in iOrderCols, which doAppendSql passes on to the fill SQL.
	 * For {{1, null}, {3, desc}} the text is order by col_1, col_3 desc NULLS LAST.
	 */
	public void setOuterOrderBy() {
		if (mergedOrderICols == null)
			return;
		StringBuilder orderBy = new StringBuilder();
		boolean isFirst = true;
		for (Object[] iCol : mergedOrderICols) {
			if (isFirst)
				isFirst = false;
			else
				orderBy.append(", ");
			iOrderCols.add((Integer) iCol[0]);
			orderBy.append("col_" + iCol[0]);
			if (iCol[1] != null)
				orderBy.append(" ").append(iCol[1]).append(" NULLS LAST");
		}
		nOuterOrders = mergedOrderICols.length;
		outerOrderBy = orderBy.insert(0, " order by ").toString();
	}

	/**
	 * Returns the 0-based index into targetPaths (0 is the discriminator), matched without regard
	 * to case; null gives -1 and an unknown path throws. SQLDef.getICol returns the 1-based column
	 * number instead.
	 */
	public int getICol(String targetPath) {
		if (targetPath == null)
			return -1;
		int iCol = doGetICol(targetPath);
		if (iCol != -1)
			return iCol;
		throw new RuntimeException("Column target [" + targetPath + "] not found");
	}

	private int doGetICol(String targetPath) {
		for (int n = targetPaths.length, i = 0; i < n; ++i) {
			if (targetPath.equalsIgnoreCase(targetPaths[i])) {
				if (SQLToJSONBuilder.IS_LOG)
					MessageController.log(FQCN, 1005l, "COLUMN INDEX: " + targetPath + " " + i, 10);
				return i;
			}
		}
		return -1;
	}

	/**
	 * count(*) maps to itself. Any non-nvl function is stripped and its name kept, so only keys
	 * with the same function can match. nvl expressions are matched entry by entry, and other
	 * columns go through the table-alias search.
	 */
	private String[] getColTargetPaths(String colName, boolean isOrder, int nTypes, int iType, int iSubtype) {
		if ("count(*)".equals(colName))
			return logColumnMap(iType, iSubtype, colName, new String[] { colName }, isOrder);
		String functionName = getNonNvlFunctionName(colName);
		String useColName = functionName != null ? parseOutFunctionName(colName) : colName;
		return colName.contains(NVL) ? logColumnMap(iType, iSubtype, colName,
				getTargetPaths(null, useColName, iType, iSubtype, functionName), isOrder) : logColumnMap(iType, iSubtype,
				colName, (String[]) getColTargetPathsOrQualifier(useColName, nTypes, true, iSubtype, functionName), isOrder);
	}

	private String[] logColumnMap(int iType, int iSubtype, String colName, String[] targetPaths, boolean isOrder) {
		if (SQLToJSONBuilder.IS_LOG)
			MessageController.log(FQCN, 1006l, (isOrder ? "ORDER " : "") + "SUBTYPE COLUMN TARGET PATH MAP: " + iType + "#"
					+ iSubtype + " " + colName + " -> " + (targetPaths != null ? Arrays.toString(targetPaths) : "?"), 10);
		return targetPaths;
	}

	/**
	 * Tries the table alias with type suffixes from the parsed type upward and returns the first match.
	 */
	private Object getColTargetPathsOrQualifier(String colName, int nTypes, boolean isTargetPath, int iSubtype,
			String aggrFunctionName) {
		String[] split = colName.trim().split("_\\.");
		String tableAlias = split[0];
		int l = tableAlias.length();
		int iType = tableAlias.charAt(l - 2) == '_' ? Integer.parseInt(String.valueOf(tableAlias.charAt(l - 1))) : 0;
		Object result = null;
		for (; iType < nTypes; ++iType) {
			tableAlias = tableAlias.substring(0, l - 1) + iType;
			result = getColTargetPathsOrQualifier(split[1], iType, iSubtype, tableAlias, isTargetPath, aggrFunctionName);
			if (result != null)
				break;
		}
		return result;
	}

	private Object getColTargetPathsOrQualifier(String name, int iType, int iSubtype, String tableAlias,
			boolean isTargetPath, String aggrFunctionName) {
		// Returns the qualifier itself when isTargetPath is false, otherwise the target paths it
		// leads to.
		String qualifier = SQLToJSONBuilder.getQualifier(trimTableAliasSuffix(tableAlias, iType), iType);
		return isTargetPath ? getTargetPaths(qualifier, name, iType, iSubtype, aggrFunctionName) : qualifier;
	}

	private String[] getTargetPaths(String qualifier, String colName, int iType, int iSubtype, String functionName) {
		String[] nvlQualifiers = null;
		String[] nvlColNames = null;
		// Each nvl entry "alias.col" is qualified and then cut to the text before the character
		// that precedes its first underscore, so a qualifier "ab1_x" becomes "ab".
		if (colName.startsWith(NVL)) {
			String[] nvlEntries = parseNVL(colName);
			int n = nvlEntries.length;
			nvlQualifiers = new String[n];
			nvlColNames = new String[n];
			for (int i = 0; i < n; ++i) {
				String[] split = nvlEntries[i].split("\\.");
				nvlQualifiers[i] = SQLToJSONBuilder.getQualifier(split[0], iType);
				nvlQualifiers[i] = nvlQualifiers[i].substring(0, nvlQualifiers[i].indexOf("_") - 1);
				nvlColNames[i] = split[1];
			}
		}
		for (Map.Entry<String, String[]> entry : targetPathsByQualifiedColumnName.entrySet()) {
			String key = entry.getKey();
			String functionName2 = getNonNvlFunctionName(key);
			if (functionName2 != null)
				key = parseOutFunctionName(key);
			// A key is skipped unless its wrapping function matches the column's (both absent or
			// equal) and unless both or neither are nvl expressions.
			if (((functionName2 == null && functionName != null) || (functionName2 != null && !functionName2
					.equals(functionName))) || ((nvlQualifiers != null && !key.startsWith(NVL)) || nvlQualifiers == null
					&& key.startsWith(NVL)))
				continue;
			boolean isMatch = false;
			isMatch = nvlQualifiers == null ? isMatch(key, qualifier, iSubtype, colName) : key.startsWith(NVL) ? isMatchNVL(key,
					nvlQualifiers, nvlColNames, functionName, iSubtype) : false;
			if (isMatch)
				return entry.getValue();
		}
		return null;
	}

	/**
	 * An nvl key matches only if it has as many entries as the column and each entry matches at
	 * the same position.
	 */
	private boolean isMatchNVL(String key, String[] nvlQualifiers, String[] nvlColNames, String aggrFunctionName,
			int iSubtype) {
		String[] nvlEntries = parseNVL(key);
		if (nvlEntries.length != nvlQualifiers.length)
			return false;
		int n = nvlQualifiers.length;
		for (int i = 0; i < n; ++i) {
			if (!isMatch(nvlEntries[i], nvlQualifiers[i], iSubtype, nvlColNames[i]))
				return false;
		}
		return true;
	}

	/**
	 * A qualifier ending in a digit also accepts keys that start with the qualifier minus that
	 * digit: for "emp1", keys starting with "emp" pass. The key must still end with the
	 * subtype-qualified column name.
	 */
	private boolean isMatch(String key, String qualifier, int iSubtype, String colName) {
		char c;
		return (key.startsWith(qualifier) || ((c = qualifier.charAt(qualifier.length() - 1)) >= '0' && c <= '9' && key
				.startsWith(qualifier.substring(0, qualifier.length() - 1)))) && key
				.endsWith(SQLToJSONBuilder.getSubtypeQualifiedColName(iSubtype, colName));
	}

	/**
	 * "sum(x)" gives "sum", "count(*)" gives "count", while "nvl(a, b)" and a plain name give
	 * null.
	 */
	private String getNonNvlFunctionName(String name) {
		int i = name.indexOf("(");
		return i != -1 && !NVL.equals(name.substring(0, i + 1)) ? name.substring(0, i) : null;
	}

	/**
	 * "sum(x)" gives "x"; the text is taken to end with the closing bracket.
	 */
	private String parseOutFunctionName(String name) {
		return name.substring(name.indexOf("(") + 1, name.length() - 1);
	}

	/**
	 * Only names known to Enums.AggregateFunction count; other functions such as column functions
	 * give false.
	 */
	public boolean isAggregateFunction(String colAggrFunctionName) {
		return colAggrFunctionName != null && Enums.AggregateFunction.getValue(colAggrFunctionName) != null;
	}

	/**
	 * Unfolds the iType into unique positions in the row set.
	 */
	public static int getIRowType(int iType, int iSubtype) {
		// Type 2, subtype 3 gives 2003; the result stays unique while subtypes stay below 1000.
		return iType * I_TYPE_SHIFT + iSubtype;
	}

	/**
	 * Searches every type level and returns the SQL expression of the first column with exactly
	 * this target path (case-sensitive here), or null.
	 */
	public static String getColName(SQLDef sqlDef, String fillKeyTargetPath) {
		for (int nTypes = sqlDef.colTargetPaths.length, iType = 0; iType < nTypes; ++iType) {
			for (int nCols = sqlDef.colTargetPaths[iType].length, iCol = 0; iCol < nCols; ++iCol)
				if (fillKeyTargetPath.equals(sqlDef.colTargetPaths[iType][iCol])) {
					return sqlDef.colNames[iType][iCol];
				}
		}
		return null;
	}

	public static String[] getColFunctionNamesByICol(String[][][] functionNamesByTypeAndSubtypeAndCol, int iType,
			int iSubtype) {
		// Null when there is no function table or none for this type.
		return functionNamesByTypeAndSubtypeAndCol == null || functionNamesByTypeAndSubtypeAndCol[iType] == null ? null
				: functionNamesByTypeAndSubtypeAndCol[iType][iSubtype];
	}

	/** SQLDef represent the queries being joined. */
	public final class SQLDef {
		/**
		 * If advanced join with children, only the child SQLs are unioned.
		 */
		public boolean isAdvancedJoin;
		/**
		 * Null for top-level defs; getUseSqlDef climbs it to find the def that owns a lower type
		 * level.
		 */
		private final SQLDef parentSqlDef;
		public SQLDef[] childSQLDefs;
		public final int iType;
		public final int iSubtype;
		public final String tag;
		private final String head;
		/**
		 * Per type level: the SQL expression of each kept column, with the same positions as
		 * colAggrFunctionNames and colTargetPaths.
		 */
		public String[][] colNames;
		private String[][] colAggrFunctionNames;
		public String[][] colTargetPaths;
		/**
		 * The text after the select list's first " from ", stopping before order by and, when
		 * grouping, before group by.
		 */
		private final String tail;
		/**
		 * Number of columns appended to this def's select so far, which is also the number in the
		 * last col_N alias written.
		 */
		private int iCol;
		/** Eventual sql text to run against the db. */
		public String sql;
		public Map<String, String> optionCriteriaByName;
		public String[] optionNamesByISqlParam;
		public Integer[] iParamsByISqlParam;
		/**
		 * Index into fills; -1 selects fills[0].
		 */
		private int iIncluded;

		private SQLDef(SQLToJSONBuilder.SQLDetails sqlDetails, int iSubtype, SQLDef parentSqlDef) {
			this.parentSqlDef = parentSqlDef;
			iType = sqlDetails.iType;
			this.iSubtype = iSubtype;
			iIncluded = sqlDetails.iIncluded;
			tag = sqlDetails.tag;
			isAdvancedJoin = sqlDetails.isAdvancedJoin;
			// Any distinct def makes the whole union distinct in the outer wrapper, since each
			// select here is written without it.
			if (sqlDetails.sql.startsWith("select distinct ")) {
				sqlDetails.sql = sqlDetails.sql.substring("select distinct ".length());
				isOuterDistinct = true;
			} else
				sqlDetails.sql = sqlDetails.sql.substring("select ".length());
			head = "select ";
			String[] split = sqlDetails.sql.split(" from ");
			// nvl commas are masked as ';' first so the split on ',' keeps nvl(a, b) as one
			// column; init turns them back.
			processSelect(sqlDetails, replaceNVLInnerCommas(split[0]).split("\\,"));
			// Orders are merged after processSelect because getOrderICols needs this def's
			// colNames and targets.
			String[] tailSplit = split[1].split(" order by ");
			// processSelect above may already have set isBuildGroupBy for this same def.
			if (isBuildGroupBy) {
				String[] groupSplit = tailSplit[0].split(" group by ");
				tail = groupSplit[0];
			} else
				tail = tailSplit[0];
			if (tailSplit.length > 1) {
				mergeOrders(replaceNVLInnerCommas(tailSplit[1]).split("\\, "), colNames);
			}
			iParamsByISqlParam = sqlDetails.iParamsByISqlParam;
		}

		/** Accepts the columns and maps them to their targets, noting aggregates. */
		private int init(int nTypeCols, String[] cols, int iTypeColOffset, int iCol, int nTypes, int iType,
				SQLToJSONBuilder.SQLDetails sqlDetails) {
			// The arrays start at the declared count and then grow by one slot for each extra
			// target of a column and shrink by one for each unmapped column. iToTypeCol is the
			// write position; for 3 columns where the second maps to 2 targets, the arrays grow to
			// 4 and the third column lands at position 3.
			String typeColNames[] = colNames[iType] = new String[nTypeCols];
			String typeColAggrFunctionNames[] = colAggrFunctionNames[iType] = new String[nTypeCols];
			String typeColTargetPaths[] = colTargetPaths[iType] = new String[nTypeCols];
			int iToTypeCol = -1;
			for (int iTypeCol = 0; iTypeCol < nTypeCols; ++iTypeCol) {
				++iToTypeCol;
				String col = cols[iTypeColOffset + iTypeCol];
				// The " as " alias is dropped and masked nvl commas are restored.
				String colName = col.split(" as ")[0].trim().replace(";", ", ");
				String colAggrFunctionName = null;
				// count(*) is marked as sum because appendCols writes it as 1 per row, so the
				// outer sum counts rows.
				if ("count(*)".equals(colName)) {
					colAggrFunctionName = Enums.AggregateFunction.sum.name();
				} else
					colAggrFunctionName = getNonNvlFunctionName(colName);
				boolean isAggregated = isAggregateFunction(colAggrFunctionName);
				if (isAggregated) {
					isBuildGroupBy = true;
					// aggregate columns are only taken from the last type
					if (iType < nTypes - 1)
						continue;
				}
				// Matching uses the subtype of the def that owns this type level: the last level
				// is this def and each level below is one parent further up.
				String[] targetPaths = getColTargetPaths(colName, false, nTypes, iType, getUseSqlDef(iType, nTypes).iSubtype);
				if (targetPaths != null) {
					int n = targetPaths.length;
					typeColNames[iToTypeCol] = colName;
					typeColAggrFunctionNames[iToTypeCol] = colAggrFunctionName;
					typeColTargetPaths[iToTypeCol] = targetPaths[0];
					if (n > 1) {
						for (int i = 1; i < n; ++i) {
							typeColNames = colNames[iType] = ArrayUtil.insertElement(String.class, typeColNames,
									colName, iToTypeCol + i);
							typeColAggrFunctionNames = colAggrFunctionNames[iType] = ArrayUtil.insertElement(
									String.class, typeColAggrFunctionNames, colAggrFunctionName, iToTypeCol + i);
							typeColTargetPaths = colTargetPaths[iType] = ArrayUtil.insertElement(String.class,
									typeColTargetPaths, targetPaths[i], iToTypeCol + i);
						}
						// The grown count is written back into sqlDetails.nTypeCols.
						sqlDetails.nTypeCols[iType] = iToTypeCol += n - 1;
					}
					// Registers any target paths not yet in the shared targetPaths.
					iCol = ensureICol(targetPaths, iCol);
				} else {
					typeColNames = colNames[iType] = Arrays.copyOf(typeColNames, typeColNames.length - 1);
					typeColAggrFunctionNames = colAggrFunctionNames[iType] = Arrays.copyOf(typeColAggrFunctionNames,
							typeColAggrFunctionNames.length - 1);
					typeColTargetPaths = colTargetPaths[iType] = Arrays.copyOf(typeColTargetPaths,
							typeColTargetPaths.length - 1);
					// The next column reuses the freed write position.
					sqlDetails.nTypeCols[iType] = --iToTypeCol;
				}
			}
			return iCol;
		}

		/**
		 * For nTypes 3 and iType 0, the walk climbs two parents; a chain that is too short throws.
		 */
		public SQLDef getUseSqlDef(int iType, int nTypes) {
			SQLDef useSqlDef = this;
			for (int i = nTypes - 1; i > iType; --i) {
				useSqlDef = useSqlDef.parentSqlDef;
				if (useSqlDef == null)
					throw new RuntimeException("Parent SQLDef is null");
			}
			return useSqlDef;
		}

		private void processSelect(SQLToJSONBuilder.SQLDetails sqlDetails, String[] cols) {
			// Without per-type counts, all columns belong to a single type level.
			if (sqlDetails.nTypeCols == null)
				sqlDetails.nTypeCols = new Integer[] { cols.length };
			int nTypes = sqlDetails.nTypeCols.length;
			colNames = new String[nTypes][];
			colAggrFunctionNames = new String[nTypes][];
			colTargetPaths = new String[nTypes][];
			int iCol = 0;
			// Type levels take consecutive slices of the columns: counts {2, 3} give columns 0-1
			// to type 0 and 2-4 to type 1.
			for (int iType = 0, iTypeColOffset = 0; iType < nTypes; ++iType) {
				int nTypeCols = sqlDetails.nTypeCols[iType];
				iCol = init(nTypeCols, cols, iTypeColOffset, iCol, nTypes, iType, sqlDetails);
				if (SQLToJSONBuilder.IS_LOG)
					MessageController.log(FQCN, 1007l, "TYPE " + iType + " COLUMN NAMES: " + Arrays.toString(colNames[iType])
							+ " TARGETS " + Arrays.toString(colTargetPaths[iType]), 10);
				iTypeColOffset += nTypeCols;
			}
			if (SQLToJSONBuilder.IS_LOG)
				MessageController.log(FQCN, 1008l, "COLUMN ENTRIES: [" + Arrays.toString(targetPaths) + "]", 10);
		}

		private void mergeOrders(String[] orders, String[][] colNames) {
			if (orders == null)
				return;
			Object[][] orderICols = getOrderICols(orders, colNames);
			// The first def's orders are taken as they are; later ones are merged, using the
			// longer list as the base.
			if (mergedOrderICols == null) {
				mergedOrderICols = orderICols;
				return;
			}
			mergedOrderICols = mergeOrders(orderICols.length > mergedOrderICols.length ? orderICols : mergedOrderICols,
					orderICols.length > mergedOrderICols.length ? mergedOrderICols : orderICols);
		}

		/**
		 * Keeps the base order and inserts the other list's extra columns where they fall,
		 * comparing column numbers only. For bases [1, 3, 5] and [3, 7] the result is [1, 3, 7,
		 * 5], and a matched column keeps the base's direction.
		 */
		private Object[][] mergeOrders(Object[][] iCols1, Object[][] iCols2) {
			int i = 0;
			int n = iCols1.length;
			Object[][] mergedICols = null;
			for (Object[] iCol2 : iCols2) {
				int j = i;
				while (j < n && !iCols1[j][0].equals(iCol2[0]))
					++j;
				if (j < n) {
					for (int k = i; k <= j; ++k)
						mergedICols = ArrayUtil.appendElement(Object[].class, mergedICols, iCols1[k]);
					i = j + 1;
				} else
					mergedICols = ArrayUtil.appendElement(Object[].class, mergedICols, iCol2);
			}
			for (int k = i; k < n; ++k)
				mergedICols = ArrayUtil.appendElement(Object[].class, mergedICols, iCols1[k]);
			return mergedICols;
		}

		private Object[][] getOrderICols(String[] orders, String[][] colNames) {
			int nOrders = orders.length;
			int iPreviousType = -1;
			Object[][] orderICols = null;
			for (int iOrder = 0; iOrder < nOrders; ++iOrder) {
				String[] split = orders[iOrder].trim().split(" ");
				String colName = split[0].replace(";", ", ");
				int iType = getITypeByColName(colNames, colName);
				// When the ordered column moves to a type level above 0, an order on col_1, the
				// discriminator, is inserted first without a direction.
				if (iType != iPreviousType) {
					if (iType > 0)
						orderICols = ArrayUtil.appendElement(Object[].class, orderICols, new Object[] {
								new Integer(1), null });
					iPreviousType = iType;
				}
				// Columns not found in colNames, or without a target, are dropped from the order.
				String[] targetPaths = iType != -1 ? getColTargetPaths(colName, true, colNames.length, iType,
						getUseSqlDef(iType, colNames.length).iSubtype) : null;
				if (targetPaths != null)
					orderICols = ArrayUtil.appendElement(Object[].class, orderICols, new Object[] {
							new Integer(getICol(targetPaths[0])), split.length > 1 ? split[1] : null });
			}
			return orderICols;
		}

		/**
		 * Exact text match against the parsed column expressions; the lowest type level wins and
		 * -1 means not found.
		 */
		private int getITypeByColName(String[][] colNames, String colName) {
			for (int nTypes = colNames.length, iType = 0; iType < nTypes; ++iType) {
				for (String name : colNames[iType])
					if (colName.equals(name))
						return iType;
			}
			return -1;
		}

		public ColDef[][] initColDefs(SQLToJSONBuilder.SQLDetails[] sqlDetails, int iAncestorType, int iAncestorSubtype,
				ColDef[][] colDefs) {
			// Constants always come from the top-level def's details (iAncestorSubtype) and are
			// appended depth first, one entry per def.
			colDefs = initColDefs(sqlDetails, iSubtype, iAncestorSubtype, 0, colDefs);
			if (childSQLDefs != null) {
				for (SQLDef childSqlDef : childSQLDefs)
					colDefs = childSqlDef.initColDefs(sqlDetails, childSqlDef.iType, iAncestorSubtype, colDefs);
			}
			return colDefs;
		}

		public ColDef[][] initColDefs(SQLToJSONBuilder.SQLDetails[] sqlDetails, int iSubtype, int iAncestorSubtype, int iType,
				ColDef[][] colDefs) {
			return ArrayUtil.appendElement(ColDef[].class, colDefs,
					addConstColDefs(sqlDetails[iAncestorSubtype], iSubtype));
		}

		public String[] transform(SQLToJSONBuilder.SQLDetails[] sqlDetails, String[][][] functionNamesByTypeAndSubtypeAndCol,
				String[] colAggrFunctionNamesByICol, int iAncestorType, int iAncestorSubtype, ColDef[][][] colDefs, DAPI dapi) {
			// Takes the constant column defs stored for the ancestor subtype at this def's type,
			// plus any column functions for this type and subtype.
			colAggrFunctionNamesByICol = transform(sqlDetails, iSubtype, iAncestorSubtype, 0,
					colDefs[iAncestorSubtype][iAncestorType],
					SQLUnionizer.getColFunctionNamesByICol(functionNamesByTypeAndSubtypeAndCol, iType, iSubtype),
					colAggrFunctionNamesByICol, dapi);
			if (childSQLDefs != null) {
				for (SQLDef childSqlDef : childSQLDefs)
					colAggrFunctionNamesByICol = childSqlDef.transform(sqlDetails, functionNamesByTypeAndSubtypeAndCol,
							colAggrFunctionNamesByICol, childSqlDef.iType, iAncestorSubtype, colDefs, dapi);
			}
			return colAggrFunctionNamesByICol;
		}

		public String[] transform(SQLToJSONBuilder.SQLDetails[] sqlDetails, int iSubtype, int iAncestorSubtype, int iLevel,
				ColDef[] colDefs, String[] colFunctionNamesByICol, String[] colAggrFunctionNamesByICol, DAPI dapi) {
			StringBuilder b = new StringBuilder(head);
			colAggrFunctionNamesByICol = transformHead(iSubtype, colDefs, colFunctionNamesByICol, colAggrFunctionNamesByICol,
					b, dapi);
			// When no aggregate has been seen yet, any count(*) left in the select list is written
			// as 1. The tail is rebuilt by transformTail.
			sql = new StringBuilder(colAggrFunctionNamesByICol == null ? b.toString().replace("count(*)", "1") : b.toString())
					.append(" from ").append(transformTail()).toString();
			DAPISQL.factorOutOptionCriteria(this);
			return colAggrFunctionNamesByICol;
		}

		private String[] transformHead(int iSubtype, ColDef[] colDefs, String[] colFunctionNamesByICol,
				String[] colAggrFunctionNamesByICol, StringBuilder b, DAPI dapi) {
			int nTypes = colNames.length;
			// The discriminator equals getIRowType(nTypes - 1, iSubtype): 2 levels with subtype 3
			// give 1003, and with isDBTotal 1000.
			appendCol(b, "" + ((nTypes - 1) * I_TYPE_SHIFT + (!isDBTotal ? iSubtype : 0)));
			for (int iType = 0; iType < nTypes; ++iType) {
				colDefs = addColDefs(colNames[iType], colAggrFunctionNames[iType], colTargetPaths[iType], colDefs, iSubtype,
						dapi);
			}
			return appendCols(b, colDefs, colFunctionNamesByICol, colAggrFunctionNamesByICol);
		}

		/** Applies the epoch to date conversion inside nested truncs of a tail with a where clause. */
		private String transformTail() {
			// Only tails with a where clause are rewritten.
			int iStart = tail.indexOf(" where ");
			if (iStart == -1)
				return tail;
			int iEnd;
			String tail = this.tail;
			// For each doubled TRUNC_OPEN, the first opener is kept, the text up to the next "))"
			// is passed through EPOCH_TO_DATE, and one of the two closing brackets is dropped. The
			// loop repeats until no doubled opener remains.
			for (String nestedTrunc = Enums.TRUNC_OPEN + Enums.TRUNC_OPEN; (iStart = tail.indexOf(nestedTrunc)) != -1; tail = tail
					.substring(0, iStart + Enums.TRUNC_OPEN.length())
					+ SQLColumnFunction.ColumnFunction.EPOCH_TO_DATE.apply(tail.substring(iStart + nestedTrunc.length(), iEnd))
					+ tail.substring(iEnd + 1)) {
				iEnd = tail.indexOf("))", iStart);
			}
			return tail;
		}

		private int appendSql(StringBuilder sqlb, int iSql, boolean isNoFill, String sql, SQLDef sqlDef,
				DAPIContext dapiContext, SQLToJSONConverter.Type[] types, Object[] paramValues, Integer iContainer) {
			// Children choose their own fill through their own iIncluded.
			SQLUnionizerFill fill = iIncluded != -1 ? (fills != null ? fills[iIncluded] : null) : (fills != null ? fills[0]
					: null);
			// An advanced join with children contributes only its children's selects, in order,
			// all sharing the parent's container tag.
			if (!sqlDef.isAdvancedJoin || childSQLDefs == null)
				iSql = doAppendSql(sqlb, iSql, isNoFill, sql, sqlDef, dapiContext, paramValues, types, iContainer, fill);
			if (childSQLDefs != null) {
				for (SQLDef childSqlDef : childSQLDefs)
					iSql = childSqlDef.appendSql(sqlb, iSql, isNoFill, childSqlDef.sql, childSqlDef, dapiContext, types,
							paramValues, iContainer);
			}
			return iSql;
		}

		private int doAppendSql(StringBuilder sqlb, int iSql, boolean isNoFill, String sql, SQLDef sqlDef,
				DAPIContext dapiContext, Object[] paramValues, SQLToJSONConverter.Type[] types, Integer iContainer,
				SQLUnionizerFill fill) {
			if (dapiContext != null)
				sql = DAPISQL.getUseSql(sql, sqlDef, paramValues, dapiContext, iContainer);
			if (iSql++ > 0)
				sqlb.append(UNION_ALL);
			// While fills apply, each select gets an extra null RN column placed before every "
			// from ", so its column count matches the fill select.
			sqlb.append(isNoFill || fill == null || fill.fillBinding.iType <= 0 || !isAddFillSql ? sql : sql.replace(
					" from ", ", null as RN  from "));
			// When the fill is bound to this def's type, the fill SQL is unioned right after it.
			// isNoFill is passed as true there, so the fill SQL gets no further fill or RN column.
			// It is built from outerSelect, group by and order columns, so transform and
			// setOuterOrderBy come first.
			if (!isNoFill && fill != null && fill.fillBinding.iType == iType && fill.fillBinding.isAddFillSql) {
				iSql = appendSql(sqlb, iSql, true, fill.getFillSql(this, sql, outerSelect, outerGroupBy, outerOrderBy,
						iOrderCols, fill.fillBinding.fillKeyTargetPath), sqlDef, dapiContext, types, paramValues, iContainer);
			}
			return iSql;
		}

		/**
		 * Adds a column definition for each constant column of the details, making sure its target has a column.
		 */
		private ColDef[] addConstColDefs(SQLToJSONBuilder.SQLDetails sqlDetails, int iSubtype) {
			if (sqlDetails.constantCols == null)
				return null;
			ColDef[] colDefs = null;
			for (SQLToJSONBuilder.ConstCol col : sqlDetails.constantCols) {
				// The constant's target is registered first so getICol below cannot throw for it.
				ensureICol(new String[] { col.target }, 0);
				colDefs = ArrayUtil.appendElement(ColDef.class, colDefs,
						new ColDef(SQLUnionizer.this.getICol(col.target), col.value, null));
			}
			return colDefs;
		}

		private ColDef[] addColDefs(String[] colNames, String[] colAggrFunctionNames, String[] colTargetPaths,
				ColDef[] colDefs, int iSubtype, DAPI dapi) {
			int nTypeCols = colNames.length;
			ColDef[] typeColDefs = new ColDef[0];
			for (int iTypeCol = 0; iTypeCol < nTypeCols; ++iTypeCol) {
				String targetPath = colTargetPaths[iTypeCol];
				if (targetPath != null) {
					int iCol = SQLUnionizer.this.getICol(targetPath);
					if (dapi != null) {
						// The DAPI attribute map uses the path after its first dot and the 1-based
						// column number: "order.total" at index 4 maps "total" to 5.
						int iDot = targetPath.indexOf(".");
						dapi.getIAttrMap().put(iDot != -1 ? targetPath.substring(iDot + 1) : targetPath, iCol + 1);
					}
					typeColDefs = ArrayUtil.appendElement(ColDef.class, typeColDefs, new ColDef(iCol,
							colNames[iTypeCol], colAggrFunctionNames[iTypeCol]));
				}
			}
			colDefs = ArrayUtil.mergeArrays(ColDef.class, colDefs, typeColDefs);
			return colDefs;
		}

		private String[] appendCols(StringBuilder sql, ColDef[] colDefs, String[] colFunctionNamesByICol,
				String[] colAggrFunctionNamesByICol) {
			// Arrays.sort on objects is stable, so among defs at the same index the earlier one
			// wins; constant defs come before column defs here, so a constant overrides a selected
			// column with the same target.
			Arrays.sort(colDefs);
			if (SQLToJSONBuilder.IS_LOG)
				MessageController.log(FQCN, 1010l, "COLUMN DEFS: " + Arrays.toString(colDefs), 10);
			int iToCol = -1;
			for (ColDef colDef : colDefs) {
				// Each index is written once. Gaps are padded with null first: after the
				// discriminator (iCol 1), a def at index 3 pads col_2 and col_3, then writes its
				// expression as col_4.
				if (colDef.iCol != iToCol) {
					iToCol = colDef.iCol;
					while (iCol < iToCol)
						appendCol(sql, NULL);
					String colName = colDef.colName;
					if ("count(*)".equals(colName)) {
						colName = "1";
						iCountCol = colDef.iCol + 1;
					} else {
						// Aggregated expressions lose their function here ("sum(x)" becomes "x"),
						// because the aggregate is applied in the outer select.
						colName = isAggregateFunction(getNonNvlFunctionName(colName)) ? parseOutFunctionName(colName) : colName;
					}
					// Column functions are looked up by the 0-based index of the column being
					// written.
					if (colFunctionNamesByICol != null && colFunctionNamesByICol.length > iCol)
						colName = SQLColumnFunction.ColumnFunction.applyColumnFunctions(colName, colFunctionNamesByICol[iCol]);
					appendCol(sql, colName);
					if (colDef.colAggrFunctionName != null) {
						if (colAggrFunctionNamesByICol == null) {
							// Sized so it can be indexed by column number, 1 to
							// targetPaths.length.
							colAggrFunctionNamesByICol = new String[targetPaths.length + 1];
						}
						colAggrFunctionNamesByICol[iCol] = colDef.colAggrFunctionName;
					}
				}
			}
			// Pads to targetPaths.length columns so every unioned select has the same column
			// count, which union all requires.
			for (int nCols = targetPaths.length; iCol < nCols;)
				appendCol(sql, NULL);
			return colAggrFunctionNamesByICol;
		}

		/**
		 * Also advances iCol, so the order of calls fixes each column's alias.
		 */
		private void appendCol(StringBuilder sql, String colDef) {
			if (iCol > 0)
				sql.append(", ");
			sql.append(colDef).append(" as col_").append(++iCol);
		}

		/**
		 * Returns the 1-based column number, unlike the outer getICol.
		 */
		private int getICol(String colTargetPath) {
			for (int n = targetPaths.length, i = 0; i < n; ++i) {
				if (colTargetPath.equalsIgnoreCase(targetPaths[i]))
					return i + 1;
			}
			return -1;
		}

		/** Can add constant columns and assure that there's a place for data. */
		private int ensureICol(String[] newTargetPaths, int iCol) {
			// Returns the column number of the last path given. With ["#Discriminator", "a"], a
			// new "b" goes to index 2 and 3 is returned.
			for (String targetPath : newTargetPaths) {
				// only not already existing ones can be added
				iCol = getICol(targetPath);
				if (iCol == -1) {
					iCol = targetPaths.length;
					// appended at the end, keeping the existing positions
					targetPaths = ArrayUtil.insertElement(String.class, targetPaths, targetPath, iCol);
				}
				++iCol;
			}
			return iCol;
		}
	}

	/**
	 * Column definition mapping a column index to its SQL expression and aggregate function.
	 */
	public static class ColDef implements Comparable<ColDef> {
		/**
		 * Column index.
		 */
		private final Integer iCol;
		/**
		 * The actual column SQL expression.
		 */
		private final String colName;
		/**
		 * Holds only names known as aggregate functions; any other name passed in is kept as null.
		 */
		private final String colAggrFunctionName;

		private ColDef(Integer iCol, String colName, String colAggrFunctionName) {
			this.iCol = iCol;
			this.colName = colName;
			this.colAggrFunctionName = colAggrFunctionName != null
					&& Enums.AggregateFunction.getValue(colAggrFunctionName) != null ? colAggrFunctionName : null;
		}

		public int compareTo(ColDef colDef) {
			// Only this side's index is checked for null; a null index sorts first.
			return iCol == null ? -1 : iCol.compareTo(colDef.iCol);
		}

		public String toString() {
			return new StringBuilder(colName).append(" ").append(iCol).toString();
		}
	}

	public String trimTableAliasSuffix(String tableAlias, int iType) {
		int l = tableAlias.length();
		// Type 0 drops the last 2 characters and any other type drops the last 4: "abc1" at type 0
		// and "abc1_2" at type 2 both give "ab".
		return tableAlias.substring(0, iType == 0 ? l - 2 : l - 4);
	}

	public int getICountCol() {
		// 1-based number of the count(*) column, or -1 if none was written.
		return iCountCol;
	}

	public static String[] parseNVL(String nvl) {
		// "nvl(a.x, b.y)" gives ["a.x", "b.y"]; parsing stops at the first ')'.
		return nvl.substring(nvl.indexOf("(") + 1, nvl.indexOf(")")).split(", ");
	}

	/** Escapes out commas in nvl functions so str.split(, ) doesn't split on them. */
	public static String replaceNVLInnerCommas(String s) {
		int iNvl = -1;
		// Only ", " up to each nvl's first ')' is masked: "nvl(a, b), c" becomes "nvl(a;b), c".
		while ((iNvl = s.indexOf(NVL, iNvl + 1)) != -1) {
			int iClosingBracket = s.indexOf(")", iNvl);
			s = s.substring(0, iNvl) + s.substring(iNvl, iClosingBracket).replace(", ", ";") + s.substring(iClosingBracket);
		}
		return s;
	}

	/**
	 * Column target path paired with a subtype.
	 */
	public static class ColTokenExt {
		public final String colTargetPath;
		public final int iSubtype;

		public ColTokenExt(String colTargetPath, int iSubtype) {
			this.colTargetPath = colTargetPath;
			this.iSubtype = iSubtype;
		}

		/**
		 * Hash and equality both use the target path and the subtype, so the two stay consistent.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((colTargetPath == null) ? 0 : colTargetPath.hashCode());
			result = prime * result + iSubtype;
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ColTokenExt other = (ColTokenExt) obj;
			if (colTargetPath == null) {
				if (other.colTargetPath != null)
					return false;
			} else if (!colTargetPath.equals(other.colTargetPath))
				return false;
			if (iSubtype != other.iSubtype)
				return false;
			return true;
		}

		public String toString() {
			return colTargetPath + " " + iSubtype;
		}
	}
}
