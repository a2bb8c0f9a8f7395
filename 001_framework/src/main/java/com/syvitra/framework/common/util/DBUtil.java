/*
 * Reads a JDBC Blob into a byte array and turns SQLException into an unchecked RuntimeException.
 */
package com.syvitra.framework.common.util;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class DBUtil {

    /**
     * Reads the whole blob in one call, starting at position 1; a null blob gives null. The long
     * length is narrowed to the int count that getBytes takes.
     */
    public static byte[] blobToBytes(Blob blob) {
        // what about blob.free() ?
        try {
            // Blob positions start at 1
            return blob != null ? blob.getBytes(1, (int)blob.length()) : null;
        }
        catch(SQLException e) {
            // The SQLException is kept as the cause, so callers need no checked handling but still
            // see the driver's error.
            throw new RuntimeException(e);
        }
    }

    public static Blob bytesToBlob(byte[] bytes) {
        throw new UnsupportedOperationException("Method not supported");
    }

    public static Blob stringToBlob(String s) {
        throw new UnsupportedOperationException("Method not supported");
    }

    public static Clob bytesToClob(byte[] bytes) {
        throw new UnsupportedOperationException("Method not supported");
    }

    public static Clob stringToClob(String s) {
        throw new UnsupportedOperationException("Method not supported");
    }

    public static byte[] clobToBytes(Clob clob) {
        throw new UnsupportedOperationException("Method not supported");
    }

    public static <T, T1 extends T> List<T1> resultSetToEntity(Class<T> clz, ResultSet rslt) {
        throw new UnsupportedOperationException("Method not supported");
    }

}
