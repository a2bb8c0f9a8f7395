/*
 * Reserves blocks of ids for a table from its id_table row and hands them out one at a time.
 * getIdInfo returns one shared instance per table name. fetchIds reads the block size once, stores
 * it back, reads next_id, and writes next_id plus the block size as the new next_id. getNextId
 * returns -1 once the reserved range is used up, so fetchIds has to run before ids can be handed
 * out again.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.runtime.dao.DAOException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class IdInfo {
  public static final String FQCN = IdInfo.class.getName();
  /**
   * The registry is guarded by the class-level lock on getIdInfo.
   */
  private static final Map<String, IdInfo> ID_INFOS = new HashMap<String, IdInfo>();
  private static final String UPDATE_QTY = "update id_table set quantity = ? where table_name = ?";
  public static final String UPDATE_ID = "update id_table set next_id = ? where table_name = ?";
  public static final String SELECT = "select next_id, quantity from id_table where table_name = ?";
  
  public String tableName;
  public long nextId;
  public long maxId;
  public long qty;
  public boolean isInit;
  
  
  public IdInfo(String tableName) {
    this.tableName = tableName;
  }
  
  public synchronized static IdInfo getIdInfo(String tableName) {
    IdInfo idInfo = ID_INFOS.get(tableName);
    if (idInfo == null) {
      ID_INFOS.put(tableName, idInfo = new IdInfo(tableName));
    }
    return idInfo;
  }
  
  /**
   * Hands out ids from nextId up to maxId - 1. Before the first fetchIds, both fields are 0, so
   * the result is -1.
   */
  public synchronized long getNextId() {
    long nextId;
    if (this.nextId < maxId) {
      nextId = this.nextId;
      ++this.nextId;
    }
    else {
      nextId = -1;
    }
    return nextId;
  }
  
  /**
   * The quantity is read from the table only on the first call and reused afterwards. Example:
   * next_id 1000 and quantity 50 reserve ids 1000 to 1049 and store 1050 as the new next_id.
   */
  public synchronized void fetchIds(Connection conn) {
    long quantity;
    if (!isInit) {
      qty = Long.parseLong(selectNextIdAndQuantity(conn, tableName)[1]);
      isInit = true;
    }
    quantity = qty;
    updateQuantity(conn, tableName, quantity);
    String results[] = selectNextIdAndQuantity(conn, tableName);
    nextId = Long.parseLong(results[0]);
    maxId = nextId + quantity;
    updateNextId(conn, tableName, maxId);
  }
  
  private String[] selectNextIdAndQuantity(Connection conn, String tableName) {
    String results[] = new String[2];
    PreparedStatement ps = null;
    try {
      try {
        ps = conn.prepareStatement(SELECT);
        ps.setString(1, tableName);
        ResultSet rs = ps.executeQuery();
        // A missing row for the table raises a DAOException.
        if (!rs.next()) {
          throw new DAOException(tableName + "not found in id table");
        }
        results[0] = rs.getString(1);
        results[1] = rs.getString(2);
      }
      catch (SQLException e) {
        throw new DAOException("Select from id table failed");
      }
    }
    finally {
      try {
        if (ps != null) {
          ps.close();
        }
      }
      catch (SQLException e) {
        throw new DAOException("Failed to prepare statement for id table select");
      }
    }
    return results;
  }
  
  private void updateQuantity(Connection conn, String tableName, long qty) {
    update(conn, tableName, qty, true);
  }

  private void updateNextId(Connection conn, String tableName, long id) {
    update(conn, tableName, id, false);
  }
  
  private void update(Connection conn, String tableName, long value, boolean isUpdateQty) {
    PreparedStatement ps = null;
    try {
      try {
        ps = conn.prepareStatement(isUpdateQty ? UPDATE_QTY : UPDATE_ID);
        if (isUpdateQty) {
          ps.setLong(1, value);
        }
        else {
          // The quantity is bound as a long, while next_id is bound as its decimal string.
          ps.setString(1, String.valueOf(value));
        }
        ps.setString(2, tableName);
        ps.executeUpdate();
      }
      catch (SQLException e) {
        throw new DAOException("Update id table failed");
      }
    }
    finally {
      try {
        if (ps != null) {
          ps.close();
        }
      }
      catch (SQLException e) {
        throw new DAOException("Failed to prepare statement for id table update");
      }
    }
  }
}
