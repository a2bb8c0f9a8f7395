/*
 * Loads the rows of one bound entity type from the database into a DBTypeContext, then asks each
 * child type context's reader to do the same. The public read guards against repeating the query.
 * doRead builds the select column list, has SQLDef assemble the SQL, runs it and hands the
 * ResultSet to the private read. That read maps each result row into per-source object arrays by
 * calling ResultSet getters reflectively, then passes each row to typeContext.addRow together with
 * any parent id change. Static flags turn on console logging of timing, SQL, column bindings and
 * row data.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBTypeReader {
	/**
	 * Static flags shared by every reader. IS_LOG prints timing, shortened SQL and row ids.
	 * IS_LOG_DATA also prints each row's arrays.
	 */
	public static boolean IS_LOG = false;
	public static boolean IS_LOG_COL_BINDING = false;
	public static boolean IS_LOG_SQL = false;
	public static boolean IS_LOG_DATA = false;

	private DBTypeContext typeContext;
	/**
	 * When true, every column of each bound type is mapped and the query selects "* ". Otherwise
	 * isSelectCols, indexed like typeBinding.isSelectCols, adds columns to the main type only,
	 * never to joined types.
	 */
	public boolean isSelectAllCols;
	public boolean[] isSelectCols;
	/**
	 * Set on the first read so this type's query runs at most once per reader; later calls only
	 * descend to the children.
	 */
	private boolean isRead;

	public DBTypeReader(DBTypeContext typeContext) {
		this.typeContext = typeContext;
	}

	public void read(SQLDef sqlDef, Object[] config, int fromRow, int toRow) {
		read(null, sqlDef, config, fromRow, toRow);
	}

	/**
	 * Children are visited on every call, even when this type was already read. Each child skips
	 * its own query through its own isRead flag.
	 */
	public void read(DBContext context, SQLDef sqlDef, Object[] config,
			int fromRow, int toRow) {


		if (!isRead) {
			isRead = true;

			if (context != null) {
				context.addTypeContext(typeContext);
			}

			doRead(sqlDef, config, fromRow, toRow);
		}

		if (typeContext.childTypeContexts != null) {
			for (DBTypeContext childTypeContext : typeContext.childTypeContexts) {
				childTypeContext.typeReader.read(context,
						childTypeContext.getSqlDef(), config, fromRow, toRow);
			}
		}
	}

	/**
	 * Any failure is printed and rethrown wrapped in a RuntimeException. Only the result set and
	 * the statement are closed here; the connection comes from PersistenceContext.
	 */
	private void doRead(SQLDef sqlDef, Object[] config, int fromRow, int toRow) {
		long t = System.currentTimeMillis();
		DBBinding.TypeBinding typeBinding = typeContext.typeBinding;

		if (IS_LOG) {
			System.out.println("Start db read "
					+ typeContext.typeBinding.typeName);
		}

		SelectColBinding[] selectColBindings = getSelectColBinding(typeBinding,
				isSelectAllCols, isSelectCols);

		String persistenceUnitName = typeBinding.entityType.persistenceUnitName;
		Connection conn = null;
		ResultSet rs = null;
		PreparedStatement stmt = null;
		try {
			conn = PersistenceContext.getInstance().getConnection(
					persistenceUnitName);
			// With all columns selected, null bindings are passed so getSelect emits "* ". The
			// full binding list is still used afterwards to match result columns by name.
			stmt = execute(conn, isSelectAllCols ? null : selectColBindings,
					sqlDef, config, fromRow, toRow, typeContext);
			rs = stmt.executeQuery();

			read(rs, selectColBindings, null);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			if (stmt != null)
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
		}

		if (IS_LOG) {
			System.out.println("Read [" + typeBinding.typeName
					+ "] execute time = " + (System.currentTimeMillis() - t));
		}
	}

	/**
	 * Rows whose parent id is null are skipped. changedParentId is set only when the parent id
	 * differs from the previous row's: parent ids 5, 5, 7 give 5, null, 7 to addRow. oldParentId
	 * starts at -1, so the first non-null parent id counts as a change unless it is -1.
	 */
	private void read(ResultSet rs, SelectColBinding[] selectColBindings,
			Object newParam) throws SQLException {
		DBBinding.TypeBinding typeBinding = typeContext.typeBinding;
		int iParentIdCol = typeContext.iParentIdCol;

		SelectColBinding[] selectColBindingsByRSCol = getSelectColBindingsByRSCol(
				rs, selectColBindings);
		long oldParentId = -1;

		while (rs.next()) {

			Object[][] rows = convertRSRow(rs, typeBinding,
					selectColBindingsByRSCol);
			Long changedParentId = null;
			if (iParentIdCol != -1) {
				Object parentIdObj = rows[0][iParentIdCol];
				if (parentIdObj == null) {
					if (IS_LOG) {
						System.out.println("WARNING: Parent id is null");

					}
					continue;
				}
				long parentId = (Long) parentIdObj;

				if (parentId != oldParentId) {
					oldParentId = parentId;

					changedParentId = parentId;
				}
			}

			typeContext.addRow(rows, changedParentId);

			readLog(rows, iParentIdCol, typeBinding.iIdCol);
		}
	}

	/**
	 * Finds each binding's result position through findColumn on its bare column name and drops
	 * bindings the result set lacks. A later binding with the same name replaces an earlier one in
	 * that slot. Result columns with no binding stay null and are ignored by convertRSRow.
	 */
	private SelectColBinding[] getSelectColBindingsByRSCol(ResultSet rs,
			SelectColBinding[] selectColBindings) throws SQLException {
		int nRSCols = rs.getMetaData().getColumnCount();
		SelectColBinding[] selectColBindingsByRSCol = new SelectColBinding[nRSCols];

		for (SelectColBinding selectColBinding : selectColBindings) {
			try {
				selectColBindingsByRSCol[rs.findColumn((String) selectColBinding.colName) - 1] = selectColBinding;
			} catch (SQLException e) {
				// column not in the result set; skip it
			}
		}
		return selectColBindingsByRSCol;
	}

	/**
	 * rows[iSrc] holds the values for source iSrc, where 0 is the main type and a join sits at
	 * iJoin + 1. A new array from createObjectExt is appended only when a binding's iSrc is not
	 * yet covered. Example: sources 0, 0, 1 in column order append rows[0] at the first column and
	 * rows[1] at the third.
	 */
	private static Object[][] convertRSRow(ResultSet rs,
			DBBinding.TypeBinding typeBinding,
			SelectColBinding[] selectColBindings) throws SQLException {
		Object[][] rows = null;
		int nRSCols = selectColBindings.length;
		for (int iRSCol = 1; iRSCol <= nRSCols; iRSCol++) {
			SelectColBinding selectColBinding = selectColBindings[iRSCol - 1];
			if (selectColBinding != null) {
				int iSrc = selectColBinding.iSrc;
				if (rows == null || iSrc >= rows.length) {
					rows = ArrayUtil.appendElement(Object[].class,
							rows, typeBinding.getTypeBinding(iSrc)
									.createObjectExt());
				}

				Object[] row = rows[iSrc];
				// The getter is a ResultSet method called with the column index. wasNull then
				// turns a primitive default such as 0 into null for SQL NULL.
				row[selectColBinding.iCol] = ReflectionUtil.invokeMethod(selectColBinding.getter, rs, iRSCol);
				if (rs.wasNull())
					row[selectColBinding.iCol] = null;
			}
		}
		return rows;
	}

	private static void readLog(Object[][] rows, int iParentIdCol, int iIdCol) {
		if (!IS_LOG && !IS_LOG_DATA)
			return;

		// Prints the parent id and row id taken from the main source array.
		System.out.print(((iParentIdCol != -1) ? ("Parent id: " + rows[0][iParentIdCol])
				: "") + " Id : " + rows[0][iIdCol]);

		if (IS_LOG_DATA) {
			if (rows.length > 1)
				System.out.println(" [");

			for (int iSrc = 0; iSrc < rows.length; iSrc++) {
				System.out.println("  " + iSrc + ": "
						+ ArrayUtil.toString(rows[iSrc]));
			}
			if (rows.length > 1)
				System.out.println("]");
		} else {
			System.out.println();
		}
	}

	private static PreparedStatement execute(Connection conn,
			SelectColBinding[] selectColBindings, SQLDef def, Object[] config,
			int fromRow, int toRow, DBTypeContext typeContext)
			throws SQLException {
		DBBinding.TypeBinding typeBinding = typeContext.typeBinding;

		// Parent and id column names are qualified with the alias when joins exist, so getSQL
		// receives the same form as the select list.
		int nUnions = def.getNUnions(config, typeContext);
		String sql = def.getSQL(getSelect(selectColBindings), getFrom(typeBinding), typeBinding.criteria,
				getTableAlias(typeBinding), fromRow, toRow, nUnions, 
				getUseColName(typeContext.parentIdCol, getTableAlias(typeBinding)),
				getUseColName(typeContext.typeBinding.idCol, getTableAlias(typeBinding)));

		return execute(conn, sql, def, config, nUnions);
	}

	private static PreparedStatement execute(Connection conn, String sql,
			SQLDef def, Object[] config, int nUnions) throws SQLException {
		if (IS_LOG_SQL) {
			System.out.println("SQL: " + sql);
		} else if (IS_LOG) {
			System.out.println("SQL: "
					+ ((sql.length() <= 80) ? sql : (sql.substring(0, 80) + "...")));
		}

		// Forward-only, read-only cursor with a fetch size of 1000, so rows are pulled in batches
		// as read iterates.
		PreparedStatement stmt = conn.prepareStatement(sql,
				ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		stmt.setFetchSize(1000);

		if (def != null) {
			// Binds config into the statement; nUnions lets SQLDef repeat parameters for each
			// union branch.
			def.setParams(stmt, config, nUnions);
		}

		return stmt;
	}

	/**
	 * The main type takes source 0 and, with joins, alias t0. Each joined type takes source and
	 * alias index iJoin + 1, and its columns are appended after the main ones.
	 */
	public static SelectColBinding[] getSelectColBinding(
			DBBinding.TypeBinding typeBinding, boolean isSelectAllCols,
			boolean[] isSelectCols) {

		SelectColBinding[] selectColBindings = null;
		if (typeBinding.joinTypeBindings == null) {
			selectColBindings = setSelectColBindings(0, typeBinding,
					isSelectAllCols, null, isSelectCols, selectColBindings);
		} else {
			selectColBindings = setSelectColBindings(0, typeBinding,
					isSelectAllCols, getTableAlias(0), isSelectCols,
					selectColBindings);
			if (typeBinding.joinTypeBindings != null) {
				for (DBBinding.TypeBinding joinTypeBinding : typeBinding.joinTypeBindings) {
					selectColBindings = setSelectColBindings(
							joinTypeBinding.iJoin + 1, joinTypeBinding,
							isSelectAllCols,
							getTableAlias(joinTypeBinding.iJoin + 1), null,
							selectColBindings);
				}
			}
		}
		return selectColBindings;
	}

	/**
	 * Grows the array by the number of columns to add and fills from the old length. Example:
	 * binding flags [T, F, F] with extra flags [F, T, F] add 2 slots, for columns 0 and 1. With
	 * isSelectAllCols, all three are added.
	 */
	public static SelectColBinding[] setSelectColBindings(int iSrc,
			DBBinding.TypeBinding typeBinding, boolean isSelectAllCols,
			String tableAlias, boolean[] isSelectCols,
			SelectColBinding[] selectColBindings) {
		int iSelectCol = selectColBindings != null ? selectColBindings.length
				: 0;
		selectColBindings = ArrayUtil.mergeArrays(
				SelectColBinding.class,
				selectColBindings,
				new SelectColBinding[(isSelectAllCols ? typeBinding.isSelectCols.length
						: getNumberOfRSCols(typeBinding.isSelectCols,
								isSelectCols))]);

		int nCols = typeBinding.isSelectCols.length;

		for (int iCol = 0; iCol < nCols; iCol++) {
			if (isSelectAllCols || typeBinding.isSelectCols[iCol]
					|| (isSelectCols != null && isSelectCols[iCol])) {
				DBBinding.ColumnBinding columnBinding = typeBinding.columnBindings[iCol];
				if (IS_LOG_COL_BINDING) {
					System.out.println((iSelectCol + 1) + " Type ["
							+ typeBinding.typeName + "] Column ["
							+ columnBinding.colName + "] ["
							+ columnBinding.getter.getName() + "] "
							+ iCol);
				}
				selectColBindings[iSelectCol++] = new SelectColBinding(
						columnBinding.colName, tableAlias, iSrc, iCol,
						columnBinding.getter);
			}
		}
		return selectColBindings;
	}

	/**
	 * Joins the column names with ", " and prefixes each with its alias when it has one, for
	 * example "t0.a, t1.b".
	 */
	private static String getSelect(SelectColBinding[] selectColBindings) {
		if (selectColBindings == null) {
			return "* ";
		} else {
			StringBuilder s = new StringBuilder();
			for (SelectColBinding selectColBinding : selectColBindings) {
				if (s.length() > 0)
					s.append(", ");
				if (selectColBinding.tableAlias != null) {
					s.append(selectColBinding.tableAlias).append(".");
				}
				s.append(selectColBinding.colName);
			}
			return s.toString();
		}
	}

	/**
	 * Produces "A t0 left join B t1 on t0.X = t1.X", where X is the joined binding's idCol on both
	 * sides, so joined rows share the main row's id.
	 */
	public static String getFrom(DBBinding.TypeBinding typeBinding) {
		if (typeBinding.joinTypeBindings == null) {
			return typeBinding.tableName;
		} else {
			String t0, t1;
			StringBuilder b = new StringBuilder(typeBinding.tableName).append(
					" ").append(t0 = getTableAlias(0));
			for (DBBinding.TypeBinding joinTypeBinding : typeBinding.joinTypeBindings) {
				b.append(" left join ")
						.append(joinTypeBinding.tableName)
						.append(" ")
						.append(t1 = getTableAlias(joinTypeBinding.iJoin + 1))
						.append(" on ")
						.append(t0)
						.append(".")
						.append(joinTypeBinding.idCol)
						.append(" = ")
						.append(t1)
						.append(".")
						.append(joinTypeBinding.idCol);
			}
			return b.toString();
		}
	}

	/**
	 * Joins force qualified names, so the main alias is "t0". Without joins it is null and columns
	 * stay bare.
	 */
	public static String getTableAlias(DBBinding.TypeBinding typeBinding) {
		return (typeBinding.joinTypeBindings == null) ? null : getTableAlias(0);
	}

	private static String getTableAlias(int i) {
		return "t" + i;
	}

	/**
	 * ("pid", "t0") gives "t0.pid", ("pid", null) gives "pid", and a null column name stays null.
	 */
	private static String getUseColName(String colName, String tableAlias) {
		return (colName == null) ? null : ((tableAlias == null) ? colName
				: (tableAlias + "." + colName));
	}

	/**
	 * Counts the positions flagged in either array. [T, F, F] with [F, T, F] gives 2.
	 */
	private static int getNumberOfRSCols(boolean[] isSelectCols,
			boolean[] otherSelectCols) {
		int num = 0;
		for (int i = 0, n = Math.max(isSelectCols.length,
				(otherSelectCols != null) ? otherSelectCols.length : 0); i < n; i++) {
			if (isSelectCols[i]
					|| (otherSelectCols != null && otherSelectCols[i]))
				num++;
		}
		return num;
	}

	/**
	 * Links one selected column to the ResultSet getter that reads it and to the slot
	 * rows[iSrc][iCol] that receives the value.
	 */
	private static class SelectColBinding {
		private final Object tableAlias;
		private final Object colName;
		private final int iSrc;
		private final int iCol;
		private final Method getter;

		private SelectColBinding(String colName, String tableAlias, int iSrc,
				int iCol, Method getter) {
			this.tableAlias = tableAlias;
			this.colName = colName;
			this.iSrc = iSrc;
			this.iCol = iCol;
			this.getter = getter;
		}
	}
}
