/*
 * Builds select statements as text. The pieces it adds are criteria ANDed onto the caller's, a '#'
 * placeholder replaced by the table alias, ORDER BY terms, row-range paging through rownum
 * wrappers, and optional union-all repetition. SQL_DEF.DEFAULT holds an instance with no criteria.
 * In this class getNUnions always gives 1 and setParams binds nothing. setParam logs when
 * DBTypeReader.IS_LOG is set and then calls the given setter through ReflectionUtil.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;

@SuppressWarnings("unchecked")
public class SQLDef {
  public static final String SELECT = "select ";
  public static final String FROM = " from ";
  public static final String WHERE = " where ";
  public static final String ORDER_BY = " order by ";
  public static final String AND = " and ";
  public static final String TABLE_ALIAS_PLACEHOLDER = "#";
  
  public enum SQL_DEF {
    DEFAULT (new SQLDef(null));

    private SQLDef def;
    private SQL_DEF(SQLDef def) {
      this.def = def;
    }
    public SQLDef getDef() {
      return def;
    }
  }
  
  protected String criteria;
  protected boolean isInited;
  
  public SQLDef(String criteria) {
    this.criteria = criteria;
  }

  public void init() {
    isInited = true;
  }
  
  public int getNUnions(Object[] config, DBTypeContext typeContext) {
    init();
    return 1;
  }
  
  /**
   * With more than one union, the inner query is built without ordering and repeated nUnions
   * times, joined by union all. The result is wrapped in an outer select, the order is applied
   * there, and any paging applies to each branch.
   */
  public String getSQL(String select, String from, String criteria, String tableAlias, int fromRow, int toRow, int nUnions, String... orderBy) {
    if (nUnions == 1) {
      return doGetSQL(select, from, criteria, tableAlias, fromRow, toRow, orderBy);
    }
    
    String sql = doGetSQL(select, from, criteria, tableAlias, fromRow, toRow);
    StringBuilder union = new StringBuilder("select * from (");
    boolean isFirst = true;
    for (int iUnion = 0; iUnion < nUnions; ++iUnion) {
      if (!isFirst) {
        union.append(" \nunion all\n ");
      }
      else {
        isFirst = false;
      }
      union.append(sql);
    }
    addOrderBy(union.append(")"), orderBy);
    return union.toString();
  }
  
  /**
   * Example: alias t, caller criteria x=1 and own criteria "y=2 and #z=3" give "where t.x=1 and
   * t.y=2 and t.z=3". The caller's criteria get the alias prefix only at their start.
   */
  private String doGetSQL(String select, String from, String criteria, String tableAlias, int fromRow, int toRow, String... orderBy) {
    StringBuilder sql = new StringBuilder("select ").append(select).append(" from ").append(from);
    if (criteria != null || this.criteria != null) {
      sql.append(" where ");
    }
    if (criteria != null) {
      if (tableAlias != null) {
        sql.append(tableAlias).append(".");
      }
      sql.append(criteria);
      if (this.criteria != null) {
        sql.append(" and ");
      }
    }
    if (tableAlias != null && this.criteria != null) {
      sql.append(tableAlias).append(".").append(this.criteria.replace(TABLE_ALIAS_PLACEHOLDER, tableAlias + "."));
    }
    else if (this.criteria != null){
      sql.append(this.criteria.replace(TABLE_ALIAS_PLACEHOLDER, ""));
    }
    addOrderBy(sql, orderBy);
    // Example: rows 11 to 20 give "select * from (select a.*, rownum rnum from (inner) a where
    // rownum <= 20) where rnum >= 11". Only an upper bound of 10 gives "select * from (inner)
    // where rownum <= 10".
    if (fromRow != -1 || toRow != -1) {
      if (fromRow == -1) {
        sql.insert(0, "select * from (");
        sql.append(") where rownum <= " + toRow);
      }
      else {
        sql.insert(0, "select a.*, rownum rnum from (");
        sql.append(") a");
        if (toRow != -1) {
          sql.append(" where rownum <= " + toRow);
        }
      }
      if (fromRow != -1) {
        sql.insert(0, "select * from (");
        sql.append(") where rnum >= " + fromRow);
      }
    }
    return sql.toString();
  }
  
  /**
   * Null entries are skipped. Example: {null, "a", "b"} appends " order by a,b", and all-null or
   * empty input appends nothing.
   */
  private void addOrderBy(StringBuilder sql, String... orderBy) {
    if (orderBy != null) {
      int iOrder = 0;
      for (String order: orderBy) {
        if (order != null) {
          if (iOrder++ == 0) {
            sql.append(ORDER_BY);
          }
          else {
            sql.append(",");
          }
          sql.append(order);
        }
      }
    }
  }
  
  public void setParams(PreparedStatement stmt, Object[] config, int nUnions) {
  }

  protected void setParam(int i, String name, Method setter, Object value, PreparedStatement stmt,  Object[] config) {
    if (DBTypeReader.IS_LOG) {
      System.out.println("     PARAM " + i + " (" + name + "): " + value);
    }
    ReflectionUtil.invokeMethod(setter, stmt, i, value);
  }
}
