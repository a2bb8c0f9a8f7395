/*
 * Runs read-only SQL queries against a named persistence unit: execute takes a connection from
 * PersistenceContext, prepares a forward-only, read-only statement and runs it through
 * getResultSet, logging the time of each stage through MessageController when isLogTime is set.
 * The static INSTANCE is the shared executor that getInstance returns.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLExecutor
{
    
    private static final String FQCN = SQLExecutor.class.getName();
    
    public static boolean IS_LOG_BINDING = false;
    public static boolean IS_LOG_ROW = false;
    
    /**
     * Public and non-final, so assigning another SQLExecutor here changes what getInstance returns
     * to every caller.
     */
    public static SQLExecutor INSTANCE = new SQLExecutor();
    
    public ResultSet execute(String persistenceUnitName, String sql, Object[][] params, boolean isLogTime) throws SQLException {
        // Java evaluates these arguments left to right, so the connection is fetched and the
        // statement prepared before setParams is invoked; the ResultSet stays usable only while
        // that statement and connection are open, and closeConnection releases the connection by
        // unit name.
        return getResultSet(getPreparedStatement(getConnection(persistenceUnitName, isLogTime), sql), setParams(params), isLogTime);
    }
    
    public final Connection getConnection(String persistenceUnitName, boolean isLogTime) {
        long t = System.currentTimeMillis();
        Connection conn = PersistenceContext.getInstance().getConnection(persistenceUnitName);
        if (isLogTime) {
            // Logs the milliseconds spent obtaining the connection.
            MessageController.log(FQCN, 1000L, "Connect time = " + (System.currentTimeMillis() - t), 10);
        }
        return conn;
    }
    
    public final void closeConnection(String persistenceUnitName) {
        PersistenceContext.getInstance().closeConnection(persistenceUnitName);
    }
    
    public final PreparedStatement getPreparedStatement(Connection conn, String sql)
        throws SQLException
    {
        return conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }
    
    public final ResultSet getResultSet(PreparedStatement stmt, Object[][] params, boolean isLogTime)
        throws SQLException
    {
        long t = System.currentTimeMillis();
        // Tells the driver to fetch 1000 rows per round trip; it does not limit how many rows are
        // returned.
        stmt.setFetchSize(1000);
        // Empty hook run before execution, so the prepare time logged below measures only this
        // call and setFetchSize.
        setStmtParams(stmt);
        if (isLogTime) {
            MessageController.log(FQCN, 1001L, "Prepare statement time = " + (System.currentTimeMillis() - t), 10);
        }
        t = System.currentTimeMillis();
        ResultSet resultSet = stmt.executeQuery();
        if (isLogTime) {
            MessageController.log(FQCN, 1001L, "Execute time = " + (System.currentTimeMillis() - t), 10);
        }
        return resultSet;
    }
    
    protected void setStmtParams(PreparedStatement stmt) throws SQLException {
    }
    
    protected Object[][] setParams(Object[][] params)  throws SQLException {
        throw new UnsupportedOperationException("Method not supported");
    }
    
    public static SQLExecutor getInstance()
    {
        return INSTANCE;
    }
}
