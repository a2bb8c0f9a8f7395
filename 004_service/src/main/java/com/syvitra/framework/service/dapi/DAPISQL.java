/*
 * Rewrites the SQL of a query definition so it keeps only the criteria the current context can
 * fill, and decides from option values whether SQL is used for a row type. factorOutOptionCriteria
 * must run before factorInOptionCriteria, because it cuts each demarcated option segment into a
 * '$P!H#name$' placeholder and stores that segment's criteria and parameter tags on the
 * definition. On each run, getUseSql restores or drops those segments. It then drops conditions
 * for missing external parameters or empty IN lists and expands IN lists to one '?' per value.
 * Finally it records the kept parameter order on the context and strips leftover parentheses,
 * operators and a trailing where.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.StringUtil;
import com.syvitra.framework.service.sqltojsonbuild.SQLToJSONBuilder;
import com.syvitra.framework.service.sqltojsonbuild.SQLUnionizer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class DAPISQL {

  /**
   * isUseSql strips this prefix before it compares, so a prefixed name still enables SQL but is
   * not passed to addUseOptionValue.
   */
  public static final String IGNORE_OPTION_VALUE = "%&$"; // optionValueName prefix to prevent DAPI query optionValueName tracking
  private static final String FQCN = DAPISQL.class.getName();
  
  /**
   * Returns true when there are no definitions at all or none for this row type. Otherwise each
   * option type that is present in the query must have at least one matching value under isUseSql,
   * and the first type that fails gives false. Option types absent from the query are ignored.
   */
  public static boolean isUseSQL(DAPIContext dapiContext, int iRowType) {
    Map<String,DAPIOptionDetails.OptionValueDef[]> rowTypeOptionValueDefsByOptionType = dapiContext.dapi.optionValueDefsByIRowTypeAndOptionType != null ? dapiContext.dapi.optionValueDefsByIRowTypeAndOptionType.get(iRowType) : null;
    if (rowTypeOptionValueDefsByOptionType == null) {
      return true;
    }
    else {
      for (Map.Entry<String,DAPIOptionDetails.OptionValueDef[]> entry : rowTypeOptionValueDefsByOptionType.entrySet()) {
        if (dapiContext.dapi.hasOption(entry.getKey())) { // option name is in query
          if(!isUseSql(dapiContext, entry.getValue())) {
            return false; 
          }
        }
      }
      return true;
    }
  }
  
  /**
   * True when any definition whose check() passes names one of the context's option value names,
   * compared case-insensitively after the prefix is stripped. The loops never stop early, so each
   * unprefixed match is passed to addUseOptionValue, once per matching definition. With no option
   * value names the result is false.
   */
  public static boolean isUseSql(DAPIContext dapiContext, DAPIOptionDetails.OptionValueDef[] rowTypeOptionValueDefs) {
    boolean isUseSql = false;
    
    Object[] optionValues = dapiContext.optionValueNames;
    int nOptionValues = optionValues != null ? optionValues.length : 0;
    for (DAPIOptionDetails.OptionValueDef rowTypeOptionValueDef : rowTypeOptionValueDefs) {
      if (rowTypeOptionValueDef.check()) {
        for (int iOptionValue = 0; iOptionValue < nOptionValues; iOptionValue++) {
          String optionValue = (String) optionValues[iOptionValue];
          boolean isIgnoreOptionValue = optionValue.startsWith(IGNORE_OPTION_VALUE);
          if (rowTypeOptionValueDef.optionValueName.equalsIgnoreCase(
                isIgnoreOptionValue ? optionValue.substring(IGNORE_OPTION_VALUE.length()) : optionValue)) {
            if (!isIgnoreOptionValue) {
              dapiContext.addUseOptionValue(optionValues[iOptionValue]);
            }
            isUseSql = true;
          }
        }  
      }
    }
    
    return isUseSql;
  }

  /* ***
   * Returns the SQL statement to run: option criteria are factored in and conditions
   * for missing external parameters or empty IN() lists are removed.
   ****/
  public static String getUseSql(String sql, SQLUnionizer.SQLDef sqlDef, Object[] paramValues, DAPIContext dapiContext, Integer iContainer) {
    // Works on a copy, so nulling entries for missing options leaves the definition's own array
    // unchanged.
    Integer[] iUseParamsByISqlParam = Arrays.copyOf(sqlDef.iParamsByISqlParam, sqlDef.iParamsByISqlParam.length);
    String resultSql = factorInOptionCriteria(sqlDef, sql, dapiContext, iUseParamsByISqlParam);
    // A null result means demarcation is off and the SQL is used as given. Otherwise the array,
    // with nulls at the parameters of missing options, goes through
    // removeMissingOptionsByISqlParam before its entries are unboxed below.
    if (resultSql != null) {
      sql = resultSql;
      iUseParamsByISqlParam = DAPIContext.removeMissingOptionsByISqlParam(iUseParamsByISqlParam);
    }
    // This path returns before the loop, so no condition is dropped and no IN list is expanded
    // here.
    if (dapiContext.iMissingExternalParams == null) {
      dapiContext.addIParamsByISqlParam(sqlDef, iUseParamsByISqlParam);
      return DAPISQL.removeWhereClauseResidue(sql);
    }
    // The scan starts at the first ' where ', so no '?' before it is visited. Each pass moves
    // iEndSqlParam to the next '?', pairing the placeholders with the entries of
    // iUseParamsByISqlParam in order.
    int iEndSqlParam = sql.indexOf(" where "); //2do:assumes criteria builders will not be in multiple sqlDefs
    int nUseSqlParams = iUseParamsByISqlParam.length; //may be fewer than iParamsByISqlParam when there are missing chunk parms
    // Holds only kept parameters; iSqlParam counts them and the array is cut to that count at the
    // end.
    Integer[] iParamsByISqlParam = new Integer[iUseParamsByISqlParam.length];
    int iSqlParam = 0;
    for (int iUseSqlParam = 0; iUseSqlParam < nUseSqlParams; iUseSqlParam++) {
      int iParam = iUseParamsByISqlParam[iUseSqlParam];
      iEndSqlParam = sql.indexOf("?", iEndSqlParam + 1); 
      String sql1 = sql.substring(0, iEndSqlParam);
      Boolean isMissingParam = null;
      String in = " in (";
      // For the supertype id parameter, the IN list comes from the context rather than from the
      // raw parameter value.
      boolean isSupertypeIdParam = dapiContext != null && iParam == dapiContext.iSupertypeIdParam;
      boolean isIn = sql1.endsWith(in);
      if (isIn) { //must check for empty IN() list since not indexed by null as a standalone parameter value
        List<Object> inValues = (List<Object>) (isSupertypeIdParam ? dapiContext.getUseParamValue(iParam, iSqlParam, paramValues[iParam], iContainer) : paramValues[iParam]);
        if (inValues == null || inValues.isEmpty()) { //check for empty IN() list
          isMissingParam = true;
        }
        else {
          isMissingParam = false;
          StringBuilder b = new StringBuilder();
          // Inserts one '?,' for each value after the first, in front of the existing '?'. Three
          // values give '?,?,' plus '?' = '?,?,?', and iEndSqlParam moves on by 4 to the last one.
          for (int i = 0, n = inValues.size() - 1; i < n; i++) {
            b.append("?,");
          }
          sql = sql1 + b + sql.substring(iEndSqlParam);
          iEndSqlParam += b.length();
        }
      }
      // Outside an IN list, a parameter is dropped only when its index is among the context's
      // missing external parameters.
      if (isMissingParam == null) { //if true, already set above
        isMissingParam = false;
        for (Integer iMissingExternalParam : dapiContext.iMissingExternalParams) {
          if (iParam == iMissingExternalParam) {
            isMissingParam = true;
            break;
          }
        }
      }
      if (isMissingParam) {
        // For IN, the search starts 6 characters before the '?', which is the last character
        // before ' in (', so the blank found is the one ahead of the column name. removeCondition
        // returns the shorter SQL and the condition's start, and the next '?' is sought after that
        // start.
        int iStartSqlParam = DAPISQL.getIStartSqlParam(sql, iEndSqlParam - (isIn ? 6 : 0));
        Object[] result = DAPISQL.removeCondition(sql, iStartSqlParam, iEndSqlParam, false);
        sql = (String) result[0];
        iEndSqlParam = (Integer) result[1];
      }
      else {
        // Dropped placeholders get no slot, so the recorded order has no gaps.
        iParamsByISqlParam[iSqlParam++] = iParam;
      }
    }
    dapiContext.addIParamsByISqlParam(sqlDef, Arrays.copyOf(iParamsByISqlParam, iSqlParam));

    return DAPISQL.removeWhereClauseResidue(sql);
  }

  /* ***
  given "$S!D#(clause$_$value)$E!D#" substitute name$
  given "$S!D#clause$_$value$E!D#" substitute name$
   */
  public static void factorOutOptionCriteria(SQLUnionizer.SQLDef sqlDef) {
    // Does nothing unless demarcation is on. Otherwise each quoted '$S!D#' … '$E!D#' segment is
    // replaced by '$P!H#name$'.
    if (!DAPI.IS_DEMARCATE_FILTER_OPTION_CRITERIA) {
      return;
    }
    int iSqlParm = 0;
    int iEnd = 0;
    String sql = sqlDef.sql;
    // The search restarts from index 0 because each handled segment has already been replaced, so
    // the next match is always an unhandled one.
    for (int iStartDelimiter; (iStartDelimiter = sql.indexOf("'$S!D#'")) != -1; ) {
      int iStart = StringUtil.getIndexOfThirdQuote(sql, iStartDelimiter) + 1; // end of SQL corresponding to S_DELIMITER
      int iEndDelimiter = sql.indexOf("'$E!D#'", iStartDelimiter); // end SQL
      // Counts the '?' between the end of the previous segment and this one, so iSqlParm becomes
      // the index of the segment's first parameter.
      iSqlParm += getNumParms(sql.substring(iEnd, iStart));
      iEnd = StringUtil.getIndexOfThirdQuote(sql, iEndDelimiter); // end of SQL corresponding to E_DELIMITER
      // infer clause op corresponding to delimiter
      String op = sql.substring(iStart).startsWith(" or ") ? " or " : " and ";
      String s = sql.substring(iStartDelimiter, iEnd + 1);
      // The option name is the text inside the first pair of single quotes after the segment's
      // first '='.
      int iQuote = s.indexOf("'", s.indexOf("="));
      String name = s.substring(iQuote + 1, s.indexOf("'", iQuote + 1)); // parm value
      if (sqlDef.optionNamesByISqlParam == null) { // initialize
        // Sized like the parameter index array so that tags keep SQL parameter positions;
        // parameters outside any segment stay null.
        sqlDef.optionNamesByISqlParam = new String[sqlDef.iParamsByISqlParam.length]; 
      }
      int nParms = iSqlParm + getNumParms(s);
      // Tags every '?' inside the segment with the option name; setMissingOptionsByISqlParam later
      // matches these tags.
      for (; iSqlParm < nParms; iSqlParm++) {
        sqlDef.optionNamesByISqlParam[iSqlParm] = name; // set conditional parameter option name
      }
      int iOp = s.indexOf(op);
      // Criteria are the text between the first and the last occurrence of the operator within the
      // segment.
      String criteria = s.substring(iOp + op.length(), s.lastIndexOf(op)); // eliminate trailing parentheses
      if (SQLToJSONBuilder.IS_LOG) {
        MessageController.log(FQCN, 1019L, "FACTOR OUT OPTION CRITERIA " + name + ": " + criteria, 10);
      }
      if (sqlDef.optionCriteriaByName == null) {
        sqlDef.optionCriteriaByName = new HashMap<String,String>();
      }
      sqlDef.optionCriteriaByName.put(name, criteria);
      String sql1 = sql.substring(0, iStartDelimiter) + "$P!H#" + name + "$";
      // The SQL resumes after the end delimiter's SQL. iEnd is set to the end of the placeholder,
      // so the next '?' count starts there.
      sql = sql1 + (iEnd < sql.length()-1 ? sql.substring(iEnd + 1) : "");
      iEnd = sql1.length();
    } 
    sqlDef.sql = sql;
    if (SQLToJSONBuilder.IS_LOG && sqlDef.optionNamesByISqlParam != null) {
      MessageController.log(FQCN, 1019L, "OPTION NAMES BY SQL PARAM INDEX " + Arrays.toString(sqlDef.optionNamesByISqlParam), 10);
    }
  }
  
  public static String factorInOptionCriteria(SQLUnionizer.SQLDef sqlDef, String sql, DAPIContext dapiContext, Integer[] iParamsByISqlParam) {
    // The null result tells getUseSql that nothing changed.
    if (!DAPI.IS_DEMARCATE_FILTER_OPTION_CRITERIA) {
      return null;
    }
    boolean hasMissingOptionValues = false;
    // Each pass takes the first remaining placeholder, because the body replaces it; the initial
    // value of iStart is never used.
    for (int iStart = 0; (iStart = sql.indexOf("$P!H#")) != -1; ) {
      int iEnd = sql.indexOf("$", iStart + "$P!H#".length());
      String name = sql.substring(iStart + "$P!H#".length(), iEnd++);
      String criteria;
      // If the context has no value for the name, its criteria are dropped and the index entries
      // of its parameters are nulled.
      if (!dapiContext.hasOptionValue(name)) {
        criteria = null;
        hasMissingOptionValues = true;
        setMissingOptionsByISqlParam(sqlDef, name, iParamsByISqlParam);
      }
      else {
        criteria = sqlDef.optionCriteriaByName.get(name);
      }
      if (criteria == null) { //must factor out conditional op
        // One adjoining operator goes with dropped criteria: from the right if present, else from
        // the left. For example, 'a=? and $P!H#x$' with x missing loses ' and $P!H#x$' and becomes
        // 'a=?'.
        String rightLogOp = sql.substring(iEnd).startsWith(" and ") ? " and " : sql.substring(iEnd).startsWith(" or ") ? " or " : "";
        if (!rightLogOp.isEmpty()) { //accept on right
          iEnd += rightLogOp.length();
        }
        else { //accept on left
          String leftLogOp = sql.substring(0, iStart).endsWith(" and ") ? " and " : sql.substring(0, iStart).endsWith(" or ") ? " or " : "";
          if (!leftLogOp.isEmpty()) {
            iStart -= leftLogOp.length();
          }
        }
      }
      else if (SQLToJSONBuilder.IS_LOG) {
        MessageController.log(FQCN, 1019L, "FACTOR IN OPTION CRITERIA " + name + ": " + criteria, 10);
      }
      // String.replace swaps every occurrence of this text, not only the one at iStart.
      sql = sql.replace(sql.substring(iStart, iEnd), criteria != null ? criteria : "");
      // If the replacement leaves ' and ' or ' or ' directly before ')', that operator is cut, so
      // '(a=? and )' becomes '(a=?)'.
      if (iStart < sql.length() && sql.charAt(iStart) == ')') { // if option clause wrapped by parens
        String s = sql.substring(0, iStart);
        boolean isOr;
        if (!(isOr = s.endsWith(" or ")) && !s.endsWith(" and ")) {
          continue;
        }
        sql = sql.substring(0, iStart-(isOr ? " or " : " and ").length()) + sql.substring(iStart);
      }
    }
    // Joins are pruned only when some option was missing, since only dropped criteria can leave a
    // join unreferenced.
    if (hasMissingOptionValues) {
      sql = removeDanglingJoins(sql);
    }
    return sql;
  }
  
  /* ***
   * Removes joins whose joined name is no longer referenced anywhere else in the SQL.
   ****/
  private static String removeDanglingJoins(String sql) {
    // Repeats full passes until one removes nothing, since one removal can leave another join
    // unreferenced. Each join spans from the blank before the word ahead of ' join ' (so 'left'
    // goes with it) to the blank before the next join, or to ' where ' for the last one. It is cut
    // when the name read after it occurs nowhere outside that span.
    boolean isRemoved = true; 
    while (isRemoved) {
      isRemoved = false;
      int iWhere = sql.indexOf(" where ");
      for (int iJoin, iEnd = -1; (iJoin = sql.indexOf(" join ", iEnd+1)) != -1; ) {
        int iNameStart = StringUtil.getIndexOfSecondBlank(sql, iJoin) + 1;
        int iNameEnd = sql.indexOf(" ", iNameStart);
        String name = sql.substring(iNameStart, iNameEnd);
        int iStart = sql.lastIndexOf(" ", iJoin-1);
        int iNextJoin = sql.indexOf(" join ", iJoin+1);
        iEnd = iNextJoin != -1 ? sql.lastIndexOf(" ", iNextJoin-1) : iWhere;
        String sql1 = sql.substring(0, iStart);
        String sql2 = sql.substring(iEnd);
        if (!sql1.contains(name) && !sql2.contains(name)) {
          isRemoved = true;
          sql = sql1 + sql2;
          // Breaks to rescan, because the loop's indices no longer fit the shorter SQL.
          break;
        }
      }
    }
    return sql;
  }
  
  
  /**
   * Nulls rather than removes the entries tagged with the missing option (matched
   * case-insensitively), keeping the array aligned with parameter positions. Needs the tags that
   * factorOutOptionCriteria creates.
   */
  private static void setMissingOptionsByISqlParam(SQLUnionizer.SQLDef sqlDef, String missingOptionName, Integer[] iParamsByISqlParam) {
    int nParam = sqlDef.optionNamesByISqlParam.length;
    for (int iParam = 0; iParam < nParam; iParam++) { // for all parms for option
      if (missingOptionName.equalsIgnoreCase(sqlDef.optionNamesByISqlParam[iParam])) {
        iParamsByISqlParam[iParam] = null; //preserve parm array index
      }
    }
  }
  
  private static int getNumParms(String s) {
    return StringUtils.countMatches(s, "?");
  }  
  
  /* ***
  given position of "?" returns sql string index just after the preceding ' ' or '('
  avoids finding blanks in clause to right
  ***/
  public static int getIStartSqlParam(String sql, int iEnd) {
    int i1 = sql.lastIndexOf(" ", iEnd);
    int i2 = sql.lastIndexOf("(", iEnd);
    return (i1 > i2 ? i1 : i2)+1;
  }
  
  /* ***
  remove condition at iStart:iEnd and leading or trailing logical op
  ***/
  private static Object[] removeCondition(String sql, int iStart, int iEnd, boolean isDanglingParenthesis) {
    // A following operator is seen only when the next blank lies before the next ')'. Any such
    // operator other than ' or ' is removed with the condition. For example, removing 't.a=?' from
    // '(t.a=? and t.b=?)' gives '( t.b=?)'.
    String previousOp = "";
    String nextOp = "";
    int iPreviousBlank = sql.lastIndexOf(" ", iStart); // note: must limit by iLastOpenParen
    // For a dangling '()', starting one character back skips its own '('.
    int iPreviousOpen = sql.lastIndexOf("(", iStart-(isDanglingParenthesis?1:0)); // remove closest surrounding parens
    int iNextBlank = sql.indexOf(" ", iEnd);
    int iNextClose = sql.indexOf(")", iEnd);
    if (iNextBlank != -1 && iNextBlank < iNextClose) { // remove nextOp
      nextOp = sql.substring(iNextBlank, sql.indexOf(" ", iNextBlank+1)+1); // include trailing blank
    }
    if (!" or ".equals(nextOp) && nextOp.length() != 0) { // accept or
      iEnd += nextOp.length();
    }
    else {
      // A preceding operator is considered only if its blank is after the nearest '('. An operator
      // that is the word 'where' is kept.
      if (iPreviousBlank > iPreviousOpen) { // remove previousOp
        previousOp = sql.substring(sql.lastIndexOf(" ", iPreviousBlank-1), iPreviousBlank+1); // include previous and & leading blank
        if (previousOp.contains("where")) {
          previousOp = "";
        }
      }
      // With no preceding ' and ', a following ' or ' is removed. Otherwise, or when nothing
      // follows, the preceding operator is removed instead.
      if (!" and ".equals(previousOp) && nextOp.length() != 0) {
        iEnd += nextOp.length(); // accept and
      }
      else {
        iStart -= previousOp.length();  // accept and
        if (!nextOp.isEmpty() && !isDanglingParenthesis)
          iEnd++; // nextOp stays: drop the condition's last char
      }
    }
    // With no right operator taken, the text resumes one past iEnd, so the character at iEnd also
    // goes. If iEnd is at or past the last character, everything from iStart on is cut.
    String resultSql = sql.substring(0, iStart) + (iEnd < sql.length()-1 ? sql.substring(iEnd+(nextOp.isEmpty() ? 1 : 0)) : ""); // remove clause
    return new Object[] {resultSql, iStart};
  }
  
  /**
   * Order matters: removing '()' can expose a trailing operator, and removing that can leave a
   * trailing ' where', which is cut last.
   */
  private static String removeWhereClauseResidue(String sql) {
    sql = removeDanglingParenthesis(sql);
    sql = removeDanglingLogicalOps(sql);
    return (removeDanglingAtEnd(sql, " where"));
  }
  
  private static String removeDanglingParenthesis (String sql) {
    String token = "()";
    // Starts at ' where ' and searches again from the same index after each removal. Without '
    // where ', indexOf gets -1 and searches from the start.
    for (int iStart = sql.indexOf(" where "); (iStart = sql.indexOf(token,iStart)) != -1; ) {
      sql = (String) removeCondition(sql, iStart, iStart + token.length(), true)[0];
    }
    return sql;
  }
  
  private static String removeDanglingLogicalOps(String sql) {
    sql = removeDanglingLogicalOps(sql, " and");
    return removeDanglingLogicalOps(sql, " or");
  }
  
  /**
   * Cuts the token at the very end, then every token followed by ')' anywhere, so 'a=? and)'
   * becomes 'a=?)'.
   */
  private static String removeDanglingLogicalOps(String sql, String token) {
    sql = removeDanglingAtEnd(sql, token);
    token += ")";
    return sql.replace(token, ")");
  }
  
  private static String removeDanglingAtEnd(String sql, String token) {
    return sql.endsWith(token) ? sql.substring(0, sql.length()-token.length()) : sql;
  }
  
}
