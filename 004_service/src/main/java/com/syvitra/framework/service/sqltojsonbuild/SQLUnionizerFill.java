/*
 * Turns a generated select into a fill query for one SQLToJSONBindingFill by editing the SQL text.
 * getFillSql negates the seed number after the first blank and inverts the comparisons on the fill
 * key column. When a group by or order by is present, it also prepends the outer select and
 * extends the outer group by. It then caps the rows at NUM_OF_ROWS_LIMIT, by rownum for the root
 * type or per partition with ROW_NUMBER otherwise. The helpers split the SQL text on fixed tokens
 * such as ", ", " as " and " from ", so they depend on the exact layout of the text they receive.
 */
package com.syvitra.framework.service.sqltojsonbuild;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.service.sqltojson.SQLToJSONBindingFill;

import java.util.List;

public class SQLUnionizerFill {

	// comparison operators
	public static final String[] OPS = new String[]{" > :", " >= :", " < :", " <= :"};

	/**
	 * Cap on rows kept by the fill query: overall for the root type, per partition otherwise.
	 */
	private static final int NUM_OF_ROWS_LIMIT = 10;

	public SQLToJSONBindingFill fillBinding;
	
	//=================================================================================================================
	// constructor
	
	public SQLUnionizerFill(SQLToJSONBindingFill fillBinding) {
		this.fillBinding = fillBinding;
	}

	protected String getFillSql(SQLUnionizer.SQLDef sqlDef, String sql, String outerSelect, String outerGroupBy, String outerOrderBy,
			List<Integer> iOrderCols, String fillKeyTargetPath) {
		// The rewritten query is built from sql, while the unchanged sql is also passed on so its
		// column aliases can be listed in the outer select.
		return insertOverPartition(sql, doGetFillSql(sqlDef, sql, outerSelect, outerGroupBy, outerOrderBy, fillKeyTargetPath),
				outerGroupBy, iOrderCols);
	}
	
	protected String doGetFillSql(SQLUnionizer.SQLDef sqlDef, String sql, String outerSelect, String outerGroupBy, String outerOrderBy,
			String fillKeyTargetPath) {
		
        String fillColName = SQLUnionizer.getColName(sqlDef, fillKeyTargetPath);

        StringBuilder b = new StringBuilder();
        
        // Without a group by or order by, the result is just the rewritten sql followed by the
        // closing parenthesis.
        if (outerGroupBy != null || outerOrderBy != null) {

            // the request contains group by or order by
            outerSelect = this.removeNullBasedAggregateFunctionsFromOuterSelect(outerSelect, sql);

            b.append(outerSelect);
        }
        
        // Seed marking runs first, then comparison inversion on the marked text.
        b.append(this.invertFillOrderColComparison(this.markFillSeed(sql), fillColName));
        b.append(")");
           	
    	if (outerGroupBy != null) {
    		b.append(this.addNonAggregatedColumnsToOuterGroupBy(outerGroupBy, outerSelect));
    	}

		return b.toString();
	}
	
	private String removeNullBasedAggregateFunctionsFromOuterSelect(String outerSelect, String sql) {
        String[] outerCols = outerSelect.split("\\, ");
        // NVL inner commas are replaced first so that commas inside NVL arguments do not split sql
        // into extra columns, which keeps the two arrays aligned by position.
        String[] sqlCols = SQLUnionizer.replaceNVLInnerCommas(sql).split("\\, ");

        // Index 0 holds the select keyword part and is skipped. Example: the outer column
        // "sum(col_2) as amt" next to the sql column "null as col_2" becomes "amt".
        for (int i = 1, n = outerCols.length; i < n; i++) {
            if (!outerCols[i].startsWith("col_") && sqlCols[i].startsWith("null ")) {
                int iTo = outerCols[i].length();
                // For the last column, the search stops before " from ", so the alias is taken
                // from before the from clause and the clause itself is kept.
                if (i == n - 1) {
                    int iFrom = outerCols[i].indexOf(" from ");
                    if (iFrom != -1) {
                        iTo = iFrom - 1;
                    }
                }
                outerSelect = outerSelect.replace(outerCols[i], outerCols[i].substring(outerCols[i].lastIndexOf(" ", iTo) + 1));
            }
        }
		return outerSelect;
	}

	private String addNonAggregatedColumnsToOuterGroupBy(String outerGroupBy, String outerSelect) {
        String[] groupCols = outerGroupBy.split(", ");
        String[] selectCols = outerSelect.split(", ");

        // skip the first column
        int iGroupCol = 1;

        // Example: group by "group by a, col_3" with select "select k, col_2, col_3 from (" puts
        // col_2 in front of col_3, giving "group by a, col_2, col_3"; col_3 is matched and
        // advances the group index.
        for (int iSelectCol = 1, nSelectCols = selectCols.length; iSelectCol < nSelectCols; iSelectCol++) {
            if (iGroupCol < groupCols.length && selectCols[iSelectCol].startsWith(groupCols[iGroupCol])) {
                iGroupCol++;
            }
            else if (selectCols[iSelectCol].startsWith("col_")) {
            	// The last select column carries the trailing from clause, which is cut off before
            	// the column goes into the group by.
            	if (iSelectCol == nSelectCols - 1) {
            		int iFrom = selectCols[iSelectCol].indexOf(" from ");
            		if (iFrom != -1) {
            			selectCols[iSelectCol] = selectCols[iSelectCol].substring(0, iFrom);
            		}
            	}
                if (iGroupCol < groupCols.length) {
                    outerGroupBy = outerGroupBy.replace(groupCols[iGroupCol], selectCols[iSelectCol] + ", " + groupCols[iGroupCol]);
                } else {
                    outerGroupBy = outerGroupBy + ", " + selectCols[iSelectCol];
                }
            }
        }
		return outerGroupBy;
	}

	private String insertOverPartition(String originalSql, String sql, String outerGroupBy,
									   List<Integer> iOrderCols) {

		// root type: limit by rownum; otherwise limit per partition
		if (fillBinding.iType == 0) {
			// Root type: order all rows by the order columns, descending with nulls last, and keep
			// the first NUM_OF_ROWS_LIMIT via rownum.
			return new StringBuilder("select * \n from (\n").append(sql).append(" order by ")
					.append(getGroupOrderCols(sql, iOrderCols, true)).append("\n ) where rownum <= ")
					.append(NUM_OF_ROWS_LIMIT).toString();
		}

		// Other types: number the rows within each partition of the order columns and keep rows
		// with RN up to the limit.
		return new StringBuilder()
			.append("select * from (\n")
			.append("select ").append(getSelectCols(originalSql)).append(", ")
			.append("ROW_NUMBER() OVER (PARTITION BY ").append(getGroupOrderCols(sql, iOrderCols, false))
			.append(" ORDER BY ").append(getGroupOrderCols(sql, iOrderCols, true)).append(") AS RN from (\n")
			.append(sql).append(")")
			.append("\n) where RN <= ").append(NUM_OF_ROWS_LIMIT).toString();
	}
	
	private String getSelectCols(String sql) {
		// Example: "select a as col_0, b as col_1 from t" splits into "a", "col_0, b" and "col_1",
		// which gives "col_0, col_1".
		String[] cols = sql.substring("select ".length(), sql.indexOf(" from ")).split(" as ");
		StringBuilder b = new StringBuilder();
		for (int i = 1, n = cols.length; i < n; i++) {
			String col = cols[i];
			int iBlank = col.indexOf(" ");
			if (iBlank != -1) {
				b.append(col.substring(0, iBlank)).append(" ");
			}
			else {
				b.append(col);
			}
		}
		return b.toString();
	}

	private String getGroupOrderCols(String sql, List<Integer> iOrderCols, boolean isOrder) {
		StringBuilder b = new StringBuilder();
		// Example: [2, 5] with isOrder gives "col_2 desc NULLS LAST, col_5 desc NULLS LAST"; an
		// empty list gives an empty string.
		for (Integer iCol : iOrderCols) {
			if (b.length() > 0) {
				b.append(", ");
			}
			b.append("col_").append(iCol);
			if (isOrder) {
				b.append(" desc NULLS LAST");
			}
		}
		return b.toString();
	}

	// replace the seed after the first blank with its negative marker -(seed + 1)
	private String markFillSeed(String sql) {
		int iFirstSpace = sql.indexOf(" ");
		int iSecondSpace = sql.indexOf(" ", iFirstSpace + 1);
		// Example: "select 3 as ..." becomes "select -4 as ...". Integer.parseInt throws if the
		// text between the first two blanks is not an integer.
		int seed = Integer.parseInt(sql.substring(iFirstSpace + 1, iSecondSpace));
		return sql.substring(0, iFirstSpace + 1)  + -(seed + 1) + sql.substring(iSecondSpace);
	}
	public static int unmarkFillSeed(int marked) {
		// Reverses markFillSeed: -4 gives 3. Because seed 0 is marked as -1, any marked
		// non-negative seed is negative, and non-negative input is returned unchanged.
		return marked < 0 ? -(marked + 1) : marked;
	}

	// invert order column
	private String invertFillOrderColComparison(String sql, String fillColName) {
		int iEnd;
		// find the specific order columns
		int iStart = sql.indexOf(" where ");
		// Each occurrence of fillColName after the first " where " is paired with the next "?",
		// and the operator directly before that "?" is rewritten.
		while ((iStart = sql.indexOf(fillColName, iStart)) != -1) {
			if ((iEnd = sql.indexOf("?", iStart)) == -1) {
				iStart += fillColName.length();
				continue;
			}
			String s1 = sql.substring(0, iEnd);
			String s2 = sql.substring(iEnd);
			// ">=" and "<=" are tested before ">", "<" and "=", because a two-character operator
			// also ends with "=".
			if (s1.endsWith(">=")) {
				sql = sql.substring(0, iEnd - 2) + "<";
			}
			else if (s1.endsWith(">")) {
				sql = sql.substring(0, iEnd - 1) + "<=";
			}
			else if (s1.endsWith("<=")) {
				sql = sql.substring(0, iEnd - 2) + "!=";
			}
			else if (s1.endsWith("<") || s1.endsWith("=")) {
				sql = sql.substring(0, iEnd - 1) + "!=";
			}
			// The search resumes after the rewritten operator, then s2, which starts at the "?",
			// is put back.
			iStart = sql.length();
			sql = sql + s2;
		}
		return sql;
	}

	public Integer[] getIParamsByISqlParam(Integer[] iParamsByISqlParams) {
		// The given positions are merged with themselves.
		return ArrayUtil.mergeArrays(Integer.class, iParamsByISqlParams, iParamsByISqlParams);
		
	}
}
