/*
 * Deletes the database rows of one type and, recursively, of its child types, using the data lists
 * held in a DBTypeContext tree. delete walks the rows of one parent group, deleting each row's
 * children before the row itself by id, while cleanUp issues one bulk delete per type built from
 * every id held in the context data. When DBTypeWriter.BATCH_SIZE is positive, id deletes are
 * queued through Oracle batching and send must flush them.
 */
package com.syvitra.framework.runtime.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import oracle.jdbc.OraclePreparedStatement;

/**
 * Type Delete
 */
public class DBTypeDelete {
    /**
     * Shared with the child deleters: delete moves its row and iRow cursor, and execute reads the
     * current row from it.
     */
    private DBTypeContext typeContext;

    public static boolean IS_LOG;
    public static boolean IS_LOG_SQL;
    /**
     * stmt is prepared once and reused for the id delete; stmtExt is re-prepared for every bulk
     * delete.
     */
    private PreparedStatement stmt, stmtExt;
    private String sql;

    /**
     * Builds a matching deleter tree by attaching a new DBTypeDelete to each child context.
     */
    public DBTypeDelete(DBTypeContext typeContext)
    {
        this.typeContext = typeContext;
        if (typeContext.childTypeContexts != null)
            for (DBTypeContext childTypeContext : typeContext.childTypeContexts)
                childTypeContext.typeDelete = new DBTypeDelete(childTypeContext);
    }

    /**
     * iParentObj picks one group of rows from typeContext.data; an index past the end means the
     * group has no rows and nothing is deleted.
     */
    public void delete(int iParentObj, DBContext context)
    {
        if (iParentObj >= typeContext.data.size())
            return;

        List<Object[][]> rows = typeContext.data.get(iParentObj);
        typeContext.iRow = 0;
        int nRows  = rows.size();

        while (typeContext.iRow < nRows)
        {
            typeContext.row = rows.get(typeContext.iRow);
            if (typeContext.row != null) {
                // The child data is indexed by this row's position, so each child deleter gets the
                // rows belonging to this row.
                if (typeContext.childTypeContexts != null)
                    for (DBTypeContext childTypeContext : typeContext.childTypeContexts)
                        childTypeContext.typeDelete.delete(typeContext.iRow, context);

                execute(context, false);
            }

            typeContext.iRow++;
        }
    }

    /**
     * Children are cleaned up first, then this type's bulk delete runs.
     */
    public void cleanUp(DBContext context)
    {
        if (typeContext.childTypeContexts != null)
            for (DBTypeContext childTypeContext : typeContext.childTypeContexts)
                childTypeContext.typeDelete.cleanUp(context);

        execute(context, true);
    }

    public void execute(DBContext context, boolean isExt)
    {
        try {
            String sql = ensurePreparedStatementDtls(context, isExt);
            // An empty string means the bulk delete has no ids to delete.
            if (sql.isEmpty())
                return;

            if (IS_LOG_SQL)
                System.out.println("SQL: " + sql);
            else if (IS_LOG)
                System.out.println("SQL: " + (sql.length() <= 80 ? sql : (sql.substring(0, 80) + "...")));

            PreparedStatement stmt;
            if (isExt)
                stmt = stmtExt;
            else {
                stmt = this.stmt;
                // Binds the id from the first sub-array of the current row, which must hold a
                // Long.
                stmt.setLong(1, (Long) typeContext.row[0][typeContext.typeBinding.iIdCol]);
            }

            try{
                stmt.executeUpdate();
            }
            catch(SQLException e)
            {
                // With batching, a failed id delete is passed on; otherwise the statement is run
                // once more.
                if (!isExt && DBTypeWriter.BATCH_SIZE > 0)
                    throw e;

                stmt.executeUpdate();
            }

        } catch (Throwable e) {

            // Any failure rolls back the connection and is rethrown as a RuntimeException; if the
            // rollback itself fails, that error is thrown instead.
            if (context.conn != null)
                try {
                    context.conn.rollback();
                }
                catch (Throwable e1)
                {
                    e.printStackTrace();
                    throw new RuntimeException(e1);
                }

            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void send()
    {
        // With batching off every delete has already run, so there is nothing to flush.
        if (DBTypeWriter.BATCH_SIZE == 0)
            return;

        doSend();

        if (typeContext.childTypeContexts == null)
            return;

        for (DBTypeContext childTypeContext : typeContext.childTypeContexts)
            childTypeContext.typeDelete.send();
    }

    public void doSend() {
        if (stmt == null)
            return;

        try {
            if (IS_LOG)
                System.out.println("Send batch delete for [" + typeContext.typeBinding.typeName);

            ((OraclePreparedStatement)stmt).sendBatch();
        }

        catch (SQLException e)
        {
            throw new RuntimeException("Send batch failed: " + e.getMessage(), e);
        }
    }

    private String ensurePreparedStatementDtls(DBContext context, boolean isExt) throws SQLException {
        String sql;
        if (isExt) {
            sql = getDeleteSql(true);
            if (sql.isEmpty())
                return sql;
        }
        else {
            // The id delete SQL never changes, so it and its statement are built once and cached.
            if (this.sql != null)
                return this.sql;

            this.sql = sql = getDeleteSql(false).toString();
        }
        PreparedStatement stmt = context.conn.prepareStatement(sql);

        if (!isExt && DBTypeWriter.BATCH_SIZE > 0)
            ((OraclePreparedStatement)stmt).setExecuteBatch(DBTypeWriter.BATCH_SIZE);

        if (isExt) {
            // Closes the previous bulk statement before replacing it, since each bulk delete has
            // its own SQL.
            if (this.stmtExt != null)
                this.stmtExt.close();
            this.stmtExt = stmt;
        }
        else {
            if (DBTypeWriter.BATCH_SIZE > 0)
                ((OraclePreparedStatement)stmt).setExecuteBatch(DBTypeWriter.BATCH_SIZE);

            this.stmt = stmt;
        }

        return sql;
    }

    private String getDeleteSql(boolean isExt)
    {
        StringBuilder deleteSQL = new StringBuilder("delete from ").append(typeContext.typeBinding.tableName).append(" where ");
        if (isExt) {
            if (typeContext.iParentIdCol == -1)
                deleteSQL.append(typeContext.typeBinding.idCol);
            else
                deleteSQL.append(typeContext.parentIdCol);
            completeDeleteSqlExt(deleteSQL.append(" IN ("));
        }
        else
            deleteSQL.append(typeContext.typeBinding.idCol).append(" = ?");

        return deleteSQL.toString();
    }

    private void completeDeleteSqlExt(StringBuilder deleteSQL) {
        // When the type has a parent id column, the ids are read from the parent context's data
        // and matched against parentIdCol.
        DBTypeContext typeContext = (this.typeContext.iParentIdCol == -1) ? this.typeContext : this.typeContext.parentTypeContext;
        String col = String.valueOf((this.typeContext.iParentIdCol == -1) ? this.typeContext.typeBinding.idCol : this.typeContext.parentIdCol);
        boolean isFirst = true;
        int count = 0;
        for (List<Object[][]> rowList : typeContext.data)
        {
            for (Object[][] row : rowList)
            {
                if (!isFirst)
                    deleteSQL.append(count % 1000 == 0 ? (") OR " + col + " IN (") : ", ");
                else
                    isFirst = false;

                deleteSQL.append(row[0][typeContext.typeBinding.iIdCol]);
                count++;
            }
        }
        // No rows were found, so the builder is emptied and getDeleteSql returns an empty string.
        if (isFirst) {
            deleteSQL.setLength(0);
            return;
        }
        deleteSQL.append(")");
    }
}
