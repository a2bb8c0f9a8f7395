/*
 * Runs stored procedures through JDBC CallableStatements that are cached per connection context in
 * a caller-supplied map. ensureCallableStatement prepares a call once for each procedure name,
 * using a "{call name(?, ...)}" string built by getCall. execute only runs that statement.
 * setParam is the way shown here to bind a non-null value to it, through a reflective setter.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

/**
 * DB Stored procedure caller
 */
public abstract class DBStoredProcCaller {

    /**
     * Any failure is printed and rethrown as a RuntimeException that carries the procedure name.
     */
    public static void execute(String name, Object[] args, Map<String, CallableStatement> storedProcMap, Connection conn)
    {
        if (DBTypeWriter.IS_LOG)
            System.out.println("Execute store procedure [" + name + "(" + Arrays.toString(args)  +")]");

        try {
            CallableStatement stmt = ensureCallableStatement(name, args.length, storedProcMap, conn);
            stmt.execute();
        }
        catch (Throwable e)
        {
            System.out.println("Store procedure [" + name + "(" + Arrays.toString(args) + ")] failed: " + e.getMessage());
            throw new RuntimeException("Store procedure [" + name + "] failed", e);
        }
    }

    /**
     * The map key is only the name, so whichever call prepares a name first fixes its parameter
     * count for every later call with that name.
     */
    public static CallableStatement ensureCallableStatement(String name, int nParams, Map<String, CallableStatement> storedProcMap, Connection conn) throws SQLException
    {
        CallableStatement callableStatement = storedProcMap.get(name);
        if (callableStatement == null)
            storedProcMap.put(name, callableStatement = conn.prepareCall(getCall(name, nParams)));

        return callableStatement;
    }

    /**
     * Builds e.g. "{call p(?, ?, ?)}" for 3 parameters and "{call p()}" for 0.
     */
    private static String getCall(String name, int nParams)
    {
        StringBuilder b = new StringBuilder("{call ").append(name).append("(");
        for (int iParam = 0; iParam < nParams; iParam++)
        {
            if (iParam > 0)
                b.append(", ");

            b.append("?");
        }
        return b.append(")}").toString();
    }

    /**
     * The setter is invoked on stmt with (i, value), where i is the JDBC parameter index, which
     * starts at 1. A null value raises an error naming the parameter rather than binding SQL NULL.
     */
    public static void setParam(int i, String name, Method setter, Object value, CallableStatement stmt)
    {
        if (DBTypeWriter.IS_LOG_SQL)
            System.out.println("     PARAM " + i + " (" + name + "): " + value);

        if (value != null)
            ReflectionUtil.invokeMethod(setter, stmt, i, value);
        else
            throw new RuntimeException("Null value of parameter [" + name + "]");
    }
}
