/*
 * Writes a tree of in-memory rows to a database through JDBC prepared statements, with one writer
 * per type context and writers built for the whole child tree. write(int, ...) walks the rows
 * stored for one parent index, writes each row's column sources from last to first, then passes
 * the row's trailing value to every child writer as that child's parent index. For each source it
 * chooses insert or update, collects the non-null columns into a BitSet, and reuses one cached
 * prepared statement per distinct column set. initSQL must run before any write because it creates
 * the statement caches. send flushes Oracle batches, and startTransaction/endTransaction bracket
 * the work.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.common.util.ArrayUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "rawtypes"})
public class DBTypeWriter {
  // Read by endTransaction: true commits, false rolls back.
  public static boolean IS_COMMIT;
  // Zero turns batching off, makes send a no-op and lets execute retry a failed statement once; a
  // positive value is set as the Oracle execute-batch size on each newly prepared statement.
  public static int BATCH_SIZE;

  /* msg logging properties */
  public static boolean IS_LOG = false;
  // Copied from IS_LOG when the class initializes, so later changes to IS_LOG do not reach this
  // flag or IS_LOG_DATA.
  public static boolean IS_LOG_SQL = IS_LOG;
  public static boolean IS_LOG_DATA = IS_LOG;
  
  private DBTypeContext typeContext;
  // One map per column source, keyed by the set of bound column indexes, so rows with the same
  // non-null columns share one statement; the maps are created by initSQL.
  private Map<BitSet, SQL>[] insertSQL;
  private Map<BitSet, SQL>[] updateSQL;
  // Rebuilt for every row and passed to every getValue call for that row's sources, so whatever a
  // binding records here lasts only for the current row.
  public BitSet[] isSetValCols;
  
  // Builds writers recursively for every child context, but their statement caches still need
  // initSQL.
  public DBTypeWriter(DBTypeContext typeContext) {
    this.typeContext = typeContext;
    if (typeContext.childTypeContexts != null) {
      for (DBTypeContext childTypeContext: typeContext.childTypeContexts) {
        childTypeContext.typeWriter = new DBTypeWriter(childTypeContext);
      }
    }
  }
  
  // An index past the end of data means this parent has no rows, and nothing is written.
  public void write(int iParent, DBContext context, boolean isConvertValues) {
    if (iParent >= typeContext.data.size()) {
      return;
    }
    List<Object[][]> row = typeContext.data.get(iParent);
    // The current row index and row are kept on the shared context, reset for each parent and
    // advanced per row.
    typeContext.iRow = 0;
    int nRows = row.size();
    while (typeContext.iRow < nRows) {
      typeContext.row = row.get(typeContext.iRow);
      // A null row is skipped together with its children.
      if (typeContext.row != null) {
        write(typeContext.row, null, context, isConvertValues);
        if (typeContext.childTypeContexts != null) {
          for (DBTypeContext childTypeContext: typeContext.childTypeContexts) {
            // The last value of row[0] must be an Integer; for example, if it is 3, each child
            // writes its data.get(3).
            childTypeContext.typeWriter.write((Integer) typeContext.row[0][typeContext.row[0].length - 1], context, isConvertValues);
          }
        }
      }
      ++typeContext.iRow;
    }
  }
  
  // The only caller here passes null olds, so every source of a row takes the insert path.
  private void write(Object[][] data, Object[][] olds, DBContext context, boolean isConvertValues) {
    try {
      int nSrcs = DBTypeContext.getNColSrcs(typeContext);
      isSetValCols = new BitSet[nSrcs];
      for (int iSrc = 0; iSrc < nSrcs; ++iSrc) {
        isSetValCols[iSrc] = new BitSet();
      }
      // Sources go from the highest index down to 0; send flushes in the same order.
      for (int iSrc = nSrcs - 1; iSrc >= 0; --iSrc) {
        write(iSrc, data, olds, isSetValCols, typeContext.typeBinding.getTypeBinding(iSrc), typeContext, context, isConvertValues);
      }
    }
    catch (Throwable e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  // Pushes the queued rows of every cached statement, last source first, through the Oracle
  // sendBatch call; a SQLException is rethrown unchecked with its message.
  public static void send(DBBinding.TypeBinding typeBinding, Map<BitSet, SQL>[] sqlMap, boolean isInsert) {
    for (int iSrc = sqlMap.length - 1; iSrc >= 0; --iSrc) {
      for (Map.Entry<BitSet, SQL> entry: sqlMap[iSrc].entrySet()) {
        SQL sqlInfo = entry.getValue();
        try {
          if (IS_LOG) {
            System.out.println("Send " + (isInsert ? "insert " : "update ") + "batch for [" + typeBinding.getTypeBinding(iSrc).typeName + "] key " + entry.getKey());
          }
          ((oracle.jdbc.OraclePreparedStatement) sqlInfo.stmt).sendBatch();
        }
        catch (SQLException e) {
          throw new RuntimeException("Send batch failed: " + e.getMessage(), e);
        }
      }
    }
  }
  
  public static void startTransaction(DBContext context) {
    try {
      if (IS_LOG) {
        System.out.println("Start transaction");
      }
      // Only the isolation level is set here; the auto-commit setting is left as the connection
      // has it.
      context.conn.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
    }
    catch (Throwable e) {
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  // If commit or rollback fails, a second rollback is tried; either way the original exception is
  // rethrown wrapped.
  public static void endTransaction(DBContext context) {
    try {
      if (IS_COMMIT) {
        if (IS_LOG) {
          System.out.println("Commit transaction");
        }
        context.conn.commit();
      }
      else {
        if (IS_LOG) {
          System.out.println("Rollback transaction");
        }
        context.conn.rollback();
      }
    }
    catch (Throwable e) {
      if (context.conn != null) {
        try {
          context.conn.rollback();
        }
        catch (Throwable e1) {
          e1.printStackTrace();
          throw new RuntimeException(e);
        }
      }
      e.printStackTrace();
      throw new RuntimeException(e);
    }
  }
  
  // args is sized by the binding and isArgCols records which columns got a value; on any failure
  // the connection is rolled back before rethrowing.
  private void write(int iSrc, Object[][] row, Object[][] oldRow, BitSet[] isSetValCols, DBBinding.TypeBinding typeBinding, DBTypeContext typeContext, DBContext context, boolean isConvertValues) throws SQLException {
    Object[] args = typeBinding.createObject();
    BitSet isArgCols = new BitSet();
    try {
      if (isInsert(iSrc, row, oldRow, typeBinding)) {
        insert(row, iSrc, insertSQL[iSrc], context.conn, typeBinding, context, isConvertValues, args, isArgCols, isSetValCols);
      }
      else {
        update(row, oldRow, iSrc, updateSQL[iSrc], context.conn, typeBinding, context, isConvertValues, args, isArgCols, isSetValCols);
      }
    }
    catch (Throwable e) {
        if (context.conn != null) {
            context.conn.rollback();
        }
        e.printStackTrace();
        throw new RuntimeException(e);
    }
    
  }
  
  // Insert when there is no old row, no old slice for this source, or no old id; for example, an
  // old slice with a null id column is inserted again rather than updated.
  private static boolean isInsert(int iSrc, Object[][] row, Object[][] oldRow, DBBinding.TypeBinding typeBinding) {
    return oldRow == null || oldRow[iSrc] == null || oldRow[iSrc][typeBinding.iIdCol] == null;
  }

  private static void insert(Object[][] row, int iSrc, Map<BitSet, SQL> insertSQL, Connection conn, DBBinding.TypeBinding typeBinding, DBContext context, boolean isConvertValues, Object[] args, BitSet isArgCols, BitSet[] isSetValCols) throws SQLException {
    initInsertStmtArgs(row, iSrc, args, isArgCols, isSetValCols, typeBinding, isConvertValues, context);
    if (!isArgCols.isEmpty()) {
      // The parent id is the value at the last parent-id column and is used only for logging;
      // nothing runs when no column has a value.
      execute(ensureInsertSQL(isArgCols, insertSQL, conn, typeBinding), args, isArgCols, (typeBinding.parentIdCols != null ? row[iSrc][typeBinding.iParentIdCols[typeBinding.parentIdCols.length - 1]] : null), row[iSrc][typeBinding.iIdCol], typeBinding, false);
    }
  }
  
  private static void update(Object[][] row, Object[][] oldRow, int iSrc, Map<BitSet, SQL> updateSQL, Connection conn, DBBinding.TypeBinding typeBinding, DBContext context, boolean isConvertValues, Object[] args, BitSet isArgCols, BitSet[] isSetValCols) throws SQLException {
    // Returns the old id, which becomes the where-clause parameter.
    Object id = initUpdateStmtArgs(row, oldRow, iSrc, args, isArgCols, isSetValCols, typeBinding, isConvertValues, context);
    if (!isArgCols.isEmpty()) {
      execute(ensureUpdateSQL(isArgCols, updateSQL, conn, typeBinding), args, isArgCols, (typeBinding.parentIdCols != null ? row[iSrc][typeBinding.iParentIdCols[typeBinding.parentIdCols.length - 1]] : null), id, typeBinding, true);
    }
  }
  
  private static void execute(SQL sqlInfo, Object[] args, BitSet isArgCols, Object parentId, Object id, DBBinding.TypeBinding typeBinding, boolean isUpdate) throws SQLException {
    // With IS_LOG alone, SQL up to 80 characters is printed whole and longer SQL is cut to 80
    // characters; IS_LOG_SQL prints it in full.
    if (IS_LOG_SQL || (IS_LOG && sqlInfo.sql.length() <= 80)) {
      System.out.println("SQL: " + sqlInfo.sql);
    }
    else {
      if (IS_LOG) {
        System.out.println("SQL: " + sqlInfo.sql.substring(0, 80) + "...");
      }
    }
    if (IS_LOG || IS_LOG_DATA) {
      if (parentId != null || id != null) {
        System.out.print((parentId != null ? ("Parent id: " + parentId) : "") + (id != null ? (" Id: " + id) : ""));
      }
      if (IS_LOG_DATA) {
        System.out.println(" " + ArrayUtil.toString(args));
      }
      else {
        System.out.println();
      }
    }
    int iCol = 1;
    // Parameters are bound in ascending bit order starting at 1, matching the column order of
    // getSqlInsert and getSqlUpdate; for bits {1,3} the values go to parameters 1 and 2.
    for (int iArgCol = isArgCols.nextSetBit(0); iArgCol >= 0; iArgCol = isArgCols.nextSetBit(iArgCol + 1)) {
      typeBinding.columnBindings[iArgCol].set(sqlInfo.stmt, iCol++, args[iArgCol]);
    }
    // if need to add where clause param
    if (isUpdate && id != null) {
      // For an update the id goes to the next index after the set columns, so in the {1,3} example
      // it is parameter 3.
      typeBinding.columnBindings[typeBinding.iIdCol].set(sqlInfo.stmt, iCol, id);
    }
    try {
      sqlInfo.stmt.executeUpdate();
    }
    catch (SQLException e) {
      // retry once, unless batching where queued rows cannot be re-sent
      if (BATCH_SIZE > 0) {
        throw e;
      }
      // The retry is a single attempt; a second failure propagates.
      sqlInfo.stmt.executeUpdate();
    }
  }
  

  private static void initInsertStmtArgs(Object[][] data, int iSrc, Object[] args, BitSet isArgCols, BitSet[] isSetValCols, DBBinding.TypeBinding typeBinding, boolean isConvertValues, DBContext context) {
    int nCols = typeBinding.columnBindings.length;
    for (int iCol = 0; iCol < nCols; ++iCol) {
      Object value = typeBinding.columnBindings[iCol].getValue(typeBinding, context, data, null, isConvertValues, isSetValCols, iSrc);
      // A missing id gets the next generated id, written back into the row so later reads of the
      // row see it.
      if (iCol == typeBinding.iIdCol && value == null) {
        value = data[iSrc][iCol] = typeBinding.getNextId();
      }
      if (value != null) {
        isArgCols.set(iCol);
        args[iCol] = value;
      }
    }
  }
  
  private static Object initUpdateStmtArgs(Object[][] row, Object[][] oldRow, int iSrc, Object[] args, BitSet iArgCols, BitSet[] isSetValCols, DBBinding.TypeBinding typeBinding, boolean isConvertValues, DBContext context) {
    int nCols = typeBinding.columnBindings.length;
    for (int iCol = 0; iCol < nCols; ++iCol) {
      // The id column is never in the SET list; it is bound only in the where clause.
      if (iCol != typeBinding.iIdCol) {
        DBBinding.ColumnBinding columnBinding = typeBinding.columnBindings[iCol];
        Object value = columnBinding.getValue(typeBinding, context, row, oldRow, isConvertValues, isSetValCols, iSrc);
        if (value != null) {
          iArgCols.set(iCol);
          args[iCol] = value;
        }
      }
    }
    // An update is chosen only when oldRow[iSrc] and its id are non-null, so this read is safe on
    // that path.
    return oldRow[iSrc][typeBinding.iIdCol];
  }
  
  private static SQL ensureInsertSQL(BitSet iArgCols, Map<BitSet, SQL> insertSQL, Connection conn, DBBinding.TypeBinding typeBinding) throws SQLException {
    if (insertSQL == null) {
      insertSQL = new HashMap<BitSet, SQL>();
    }
    return ensurePreparedStatementDtls(iArgCols, insertSQL, true, conn, typeBinding);
  }
  
  private static SQL ensureUpdateSQL(BitSet iArgCols, Map<BitSet, SQL> updateSQL, Connection conn, DBBinding.TypeBinding typeBinding) throws SQLException {
    if (updateSQL == null) {
      updateSQL = new HashMap<BitSet, SQL>();
    }
    return ensurePreparedStatementDtls(iArgCols, updateSQL, false, conn, typeBinding);
  }
  
  // The key is the BitSet built for this source write, which is not changed afterwards, so lookups
  // by equal column sets find it.
  private static SQL ensurePreparedStatementDtls(BitSet iArgCols, Map<BitSet, SQL> sqlMap, boolean isInsert, Connection conn, DBBinding.TypeBinding typeBinding) throws SQLException {
    SQL sqlInfo = sqlMap.get(iArgCols);
    if (sqlInfo == null) {
      String sql;
      sqlMap.put(iArgCols, sqlInfo = new SQL(sql = (isInsert ? getSqlInsert(iArgCols, typeBinding) : getSqlUpdate(iArgCols, typeBinding)), conn.prepareStatement(sql)));
      // The batch size is applied once, when the statement is first prepared.
      if (BATCH_SIZE > 0) {
        ((oracle.jdbc.OraclePreparedStatement) sqlInfo.stmt).setExecuteBatch(BATCH_SIZE);
      }
    }
    return sqlInfo;
  }
  
  private static String getSqlInsert(BitSet iArgCols, DBBinding.TypeBinding typeBinding) {
    // For bits {0,2} naming ID and NAME on table T, this yields "insert into T (ID,NAME) values
    // (?,?)".
    StringBuilder s = new StringBuilder("insert into ").append(typeBinding.tableName).append(" (");
    int nCols = 0;
    for (int iArgCol = iArgCols.nextSetBit(0); iArgCol >= 0; iArgCol = iArgCols.nextSetBit(iArgCol + 1)) {
      if (nCols++ > 0) {
        s.append(",");
      }
      s.append(typeBinding.columnBindings[iArgCol].colName);
    }
    s.append(") values (");
    for (int iCol = 0; iCol < nCols; ++iCol) {
      if (iCol > 0) {
        s.append(",");
      }
      s.append("?");
    }
    return s.append(")").toString();
  }

  // For bits naming NAME and AGE with id column ID, this yields "update T set NAME=?,AGE=? where
  // ID=?".
  private static String getSqlUpdate(BitSet iArgCols, DBBinding.TypeBinding typeBinding) {
    StringBuilder s = new StringBuilder("update ").append(typeBinding.tableName).append(" set ");
    boolean isFirst = true;
    for (int iArgCol = iArgCols.nextSetBit(0); iArgCol >= 0; iArgCol = iArgCols.nextSetBit(iArgCol + 1)) {
      if (isFirst) {
        isFirst = false;
      }
      else {
        s.append(",");
      }
      s.append(typeBinding.columnBindings[iArgCol].colName).append("=?");
    }
    return s.append(" where ").append(typeBinding.columnBindings[typeBinding.iIdCol].colName).append("=?").toString();
  }

  // Sizes both statement caches by the number of column sources and repeats down the child tree.
  public void initSQL() {
    int nColSrcs = DBTypeContext.getNColSrcs(typeContext);
    insertSQL = new Map[nColSrcs];
    updateSQL = new Map[nColSrcs];
    for (int iSrc = 0; iSrc < nColSrcs; ++iSrc) {
      insertSQL[iSrc] = new HashMap<BitSet, SQL>();
      updateSQL[iSrc] = new HashMap<BitSet, SQL>();
    }
    if (typeContext.childTypeContexts == null) {
      return;
    }
    for (DBTypeContext childTypeContext: typeContext.childTypeContexts) {
      childTypeContext.typeWriter.initSQL();
    }
  }
  
  // Inserts are flushed before updates for this type, then each child flushes its own.
  public void send() {
    if (BATCH_SIZE == 0) {
      return;
    }
    send(typeContext.typeBinding, insertSQL, true);
    send(typeContext.typeBinding, updateSQL, false);
    if (typeContext.childTypeContexts == null) {
      return;
    }
    for (DBTypeContext childTypeContext: typeContext.childTypeContexts) {
      childTypeContext.typeWriter.send();
    }
  }
  
  // Pairs the SQL text, used for logging, with its prepared statement.
  static public final class SQL {
    public final String sql;
    public final PreparedStatement stmt;
    
    public SQL(String sql, PreparedStatement stmt) {
      this.sql = sql;
      this.stmt = stmt;
    }
  }
}
