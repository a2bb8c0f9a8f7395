/*
 * Holds the enums and helpers for building SQL condition text and for comparing values in memory.
 * LogicalOp and Op carry the SQL tokens for joining and comparing conditions, and Op also names
 * each operator's opposite and the operator it conflicts with. JavaTypes binds each supported Java
 * type, when the enum loads, to a JDBC ResultSet getter and a PreparedStatement setter found by
 * reflection. It also offers equality, ordering and pattern checks on boxed values.
 */
package com.syvitra.framework.runtime.shared.dao;

import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public abstract class Enums {
  /**
   * Each op string is padded with a space on both sides, so it can sit between two condition
   * strings as is.
   */
  public enum LogicalOp {
    and(" and "), or(" or ");

    public String op;

    private LogicalOp(String op) {
      this.op = op;
    }

    /**
     * Matches the constant name exactly and case-sensitively, and returns null when none matches;
     * a null name throws NullPointerException.
     */
    public static LogicalOp getByName(String name) {
      for (LogicalOp op : values()) {
        if (name.equals(op.name())) {
          return op;
        }
      }
      return null;
    }
  }

  /**
   * Each constant carries its SQL token in op and an alternate token in opx, which defaults to op.
   * It also holds the name of its opposite constant and a conflictingOp, which is not for every
   * constant except not itself, whose conflictingOp stays null.
   */
  public enum Op {
    not("<>", "equals"),
    ge(">=", "lt", not),
    from(">=", "lt", not),
    le("<=", "gt", not),
    to("<=", "gt", not),
    lt("<", "from", not),
    gt(">", "to", not),
    eq("=", "not", not),
    ne("!=", "eq", not),
    equals("=", "not", not),
    notLike("not like", "like", not, "!~"),
    like("like", "notLike", not, "~"),
    notIn(" not in ", "in", not, "!@"),
    in(" in", "notIn", not, "@"),
    ;

    /**
     * Held as a constant name and resolved by valueOf in getOppositeOp, since an enum constant's
     * arguments cannot refer to constants declared after it, as not does with equals. The pairs
     * are not always symmetric: ge's opposite is lt, but lt's opposite is from.
     */
    public final String opposite;
    public final String op;
    public String opx;
    public Op conflictingOp;

    private Op(String op, String opposite) {
      this.op = op; this.opposite = opposite; opx = op;
    }

    private Op(String op, String opposite, String opx) {
      this.op = op; this.opposite = opposite; this.opx = opx;
    }

    private Op(String op, String opposite, Op conflictingOp) {
      this(op, opposite);
      this.conflictingOp = conflictingOp;
      opx = op;
    }

    private Op(String op, String opposite, Op conflictingOp, String opx) {
      this(op, opposite);
      this.conflictingOp = conflictingOp;
      this.opx = opx;
    }
    /**
     * Checks both directions. ge.isConflicting(not) matches ge's conflictingOp, and
     * not.isConflicting(ge) falls through to ge.isConflictingUnidirectional(not), so both are
     * true. Two ops that are both other than not, such as ge and lt, never conflict. A null
     * argument returns true on not, whose conflictingOp is null, and throws NullPointerException
     * on the others.
     */
    public boolean isConflicting(Op other) {
      return other == conflictingOp
          || other.isConflictingUnidirectional(this);
    }
    private boolean isConflictingUnidirectional(Op other) {
      return other == conflictingOp;
    }
    public Op getOppositeOp() {
      return valueOf(opposite);
    }

    /**
     * Returns the first constant in declaration order whose op equals the text exactly. So "="
     * yields eq rather than equals, ">=" yields ge rather than from, and "<=" yields le rather
     * than to. The in tokens carry their spaces, so "in" alone matches nothing.
     */
    public static Op get(String opStr) {
      for (Op op : values()) {
        if (opStr.equals(op.op)) {
          return op;
        }
      }
      return null;
    }

    public static Op getByName(String opName) {
      for (Op op : values()) {
        if (opName.equals(op.name())) {
          return op;
        }
      }
      return null;
    }
  }
  public enum StringFunction {
    trim, upper, lower, length
  }
  public static String TRUNC_OPEN = "trunc(";
  public enum DateFunction {
    trunc("trunc"), epochToTruncDatePlaceholder("trunc.trunc"),;
    private String useName;
    private DateFunction(String useName) {
      this.useName = useName;
    }
    /**
     * Matches the constant names, not the useName values, and returns null for anything else.
     */
    public static DateFunction getValue(String name) {
      return trunc.name().equals(name)
          ? trunc : epochToTruncDatePlaceholder.name().equals(name) ? epochToTruncDatePlaceholder : null;
    }
    public String getUseName() {
      return useName;
    }
  }
  public enum AggregateFunction {
    avg, count, max, min, sum;

    public static AggregateFunction getValue(String name) {
      // No constant name is longer than five characters, so longer input is rejected before any
      // compare; a null name throws NullPointerException.
      if (name.length() > 5) {
        return null;
      }
      return sum.name().equals(name) ? sum
          : avg.name().equals(name) ? avg
          : max.name().equals(name) ? max
          : min.name().equals(name) ? min
          : count.name().equals(name) ? count : null;
    }
  }
  public enum Period {
    days,
    weeks,
    months,
    years
  }


  /**
   * Each constant is bound once, at load, to JDBC accessors named after it or after a given use
   * name. Int gets ResultSet.getInt(int) and PreparedStatement.setInt(int, int). Char uses the
   * name Byte with javaType byte, so it reads and writes through getByte and setByte.
   */
  public enum JavaTypes {
    Blob(java.sql.Blob.class),
    Boolean(boolean.class, Boolean.class),
    BigDecimal(java.math.BigDecimal.class, java.math.BigDecimal.class,
        java.math.BigDecimal.valueOf(java.lang.Double.MIN_VALUE)),
    Byte(byte.class, Byte.class),
    Char(byte.class, Character.class, null, "Byte"),
    Clob(java.sql.Clob.class),
    Date(java.sql.Date.class, java.sql.Date.class,
        new java.sql.Date(0)),
    Double(double.class, Double.class, java.lang.Double.MIN_VALUE),
    Float(float.class, Float.class, java.lang.Float.MIN_VALUE),
    Int(int.class, Integer.class, Integer.MIN_VALUE),
    Long(long.class, Long.class, java.lang.Long.MIN_VALUE),
    Short(short.class, Short.class, java.lang.Short.MIN_VALUE),
    Object(java.lang.Object.class),
    String(java.lang.String.class, java.lang.String.class, java.lang.String.valueOf(java.lang.Double.MIN_VALUE));
    public Class<?> javaType;
    public Class<?> javaWrapperType;
    /**
     * parser is a method in To named after the wrapper's simple name plus an underscore and taking
     * a String, such as Integer_ for Int; it stays null for String.
     */
    public Method getter, setter, parser;
    public Object minValue;
    private JavaTypes(Class<?> javaType, Class<?> javaWrapperType,
        Object minValue) {
      init(javaType, javaWrapperType, this.name(), minValue);
    }
    private JavaTypes(Class<?> javaType, Class<?> javaWrapperType) {
      init(javaType, javaWrapperType, this.name(), null);
    }
    private JavaTypes(Class<?> javaType, Class<?> javaWrapperType,
        Object minValue, String useName) {
      init(javaType, javaWrapperType, useName, minValue);
    }
    /**
     * A single-class constant uses that class as both javaType and wrapper and gets a null
     * minValue, as Blob, Clob and Object do.
     */
    private JavaTypes(Class<?> javaType) {
      this(javaType, javaType);
    }

    private void init(Class<?> javaType, Class<?> javaWrapperType,
        String name, Object minValue) {
      try {
        this.javaType = javaType;
        this.javaWrapperType = javaWrapperType;
        getter = ReflectionUtil.getMethod(
            ResultSet.class,
            "get" + name,
            new Class[] { int.class });
        setter = ReflectionUtil.getMethod(
            PreparedStatement.class,
            "set" + name,
            new Class[] { int.class, javaType });
        if (javaWrapperType != String.class) {
          parser = ReflectionUtil.getMethod(
              com.syvitra.framework.common.util.To.class,
              javaWrapperType.getSimpleName()+"_",
              new Class[] { String.class });
        }
        this.minValue = minValue;
      } catch(Throwable t) {
        t.printStackTrace();
        throw new RuntimeException(t);
      }
    }
    public static JavaTypes get(Class<?> def) {
      return get(def, true);
    }
    /**
     * Matching is by exact class identity, and a primitive shares its constant with its wrapper.
     * Any class not listed, including a subclass of a listed one, falls through to Object.
     */
    public static JavaTypes get(Class<?> def, boolean isExceptionWhenNotMapped) {
      if (def == java.lang.String.class) {
        return String;
      }
      if (def == java.lang.Long.class || def == long.class) {
        return Long;
      }
      if (def == java.math.BigDecimal.class) {
        return BigDecimal;
      }
      if (def == java.util.Date.class) {//Util Dates are auto handled and passed to the consumer as java.sql.Date
        return JavaTypes.Date;
      }
      if (def == java.lang.Integer.class || def == int.class) {
        return Int;
      }
      if (def == java.lang.Boolean.class || def == boolean.class) {
        return Boolean;
      }
      if (def == java.lang.Double.class || def == double.class) {
        return Double;
      }
      if (def == java.lang.Float.class || def == float.class) {
        return Float;
      }
      if (def == java.lang.Short.class || def == short.class) {
        return Short;
      }
      if (def == java.lang.Byte.class || def == byte.class) {
        return Byte;
      }
      if (def == java.lang.Character.class || def == char.class) {
        return Char;
      }
      if (def == java.sql.Clob.class) {
        return Clob;
      }
      if (def == java.sql.Blob.class) {
        return Blob;
      }
      return Object;
    }
    public static java.sql.Date convertUtilToSqlDate(java.util.Date date) {
      return new java.sql.Date(date.getTime());
    }
    /**
     * Two nulls are equal, and a null x against a non-null y is not; otherwise x.equals(y)
     * decides.
     */
    public static boolean isEqual(Object x, Object y) {
      return (x == null && y == null)
          || (x != null && x.equals(y));
    }

    /**
     * Uses compareTo, which ignores scale, so 1.0 and 1.00 count as equal, while BigDecimal.equals
     * would not. Arguments that are not BigDecimal throw ClassCastException.
     */
    public static boolean isEqualBigDecimal(Object x, Object y) {
      return (x == null && y == null)
          || (x != null && y != null &&
          ((java.math.BigDecimal) x).compareTo((java.math.BigDecimal) y) == 0);
    }
    public static boolean isEqual(Class<?> javaType, Object x, Object y) {
      return javaType == java.math.BigDecimal.class ? isEqualBigDecimal(x, y) : isEqual(x, y);
    }

    /**
     * javaType must be a primitive class, and x and y are its boxed values. Each branch unboxes
     * both, so a null throws NullPointerException, and for double and float a NaN is never equal
     * to itself.
     */
    public static boolean isEqualPrimitive(Class<?> javaType, Object x, Object y) {
      if (javaType == long.class) {
        return ((Long) x).longValue() == ((Long) y).longValue();
      }
      if (javaType == int.class) {
        return ((Integer) x).intValue() == ((Integer) y).intValue();
      }
      if (javaType == boolean.class) {
        return ((Boolean) x).booleanValue() == ((Boolean) y).booleanValue();
      }
      if (javaType == double.class) {
        return ((Double) x).doubleValue() == ((Double) y).doubleValue();
      }
      if (javaType == float.class) {
        return ((Float) x).floatValue() == ((Float) y).floatValue();
      }
      if (javaType == short.class) {
        return ((Short) x).shortValue() == ((Short) y).shortValue();
      }
      if (javaType == byte.class) {
        return ((Byte) x).byteValue() == ((Byte) y).byteValue();
      }
      if (javaType == char.class) {
        return ((Character) x).charValue() == ((Character) y).charValue();
      }
      throw new UnsupportedOperationException(
          "Class [" + javaType.getName() + "] not primitive");
    }
    /**
     * Booleans order false before true, so only false against true returns true.
     */
    public static boolean isLTPrimitive(Class<?> javaType, Object x, Object y) {
      if (javaType == long.class) {
        return (Long) x < (Long) y;
      }
      if (javaType == int.class) {
        return (Integer) x < (Integer) y;
      }
      if (javaType == boolean.class) {
        return !(Boolean) x && (Boolean) y;
      }
      if (javaType == double.class) {
        return (Double) x < (Double) y;
      }
      if (javaType == float.class) {
        return (Float) x < (Float) y;
      }
      if (javaType == short.class) {
        return (Short) x < (Short) y;
      }
      if (javaType == byte.class) {
        return (Byte) x < (Byte) y;
      }
      if (javaType == char.class) {
        return (Character) x < (Character) y;
      }
      throw new UnsupportedOperationException("Class [" + javaType.getName()
          + "] not primitive");
    }

    public static boolean isLEPrimitive(Class<?> javaType, Object x, Object y) {
      if (javaType == long.class) {
        return (Long) x <= (Long) y;
      }
      if (javaType == int.class) {
        return (Integer) x <= (Integer) y;
      }
      // Equal values, or false against true, give true; only true against false returns false.
      if (javaType == boolean.class) {
        return ((Boolean) x).booleanValue() == ((Boolean) y).booleanValue() || !(Boolean) x && (Boolean) y;
      }
      if (javaType == double.class) {
        return (Double) x <= (Double) y;
      }
      if (javaType == float.class) {
        return (Float) x <= (Float) y;
      }
      if (javaType == short.class) {
        return (Short) x <= (Short) y;
      }
      if (javaType == byte.class) {
        return (Byte) x <= (Byte) y;
      }
      if (javaType == char.class) {
        return (Character) x <= (Character) y;
      }
      throw new UnsupportedOperationException("Class [" + javaType.getName()
          + "] not primitive");
    }
    /**
     * Matches without regard to case, and only a leading or trailing % acts as a wildcard; every %
     * is stripped from the pattern before comparing. For x "Hello", "%ELL%" matches by
     * containment, "he%" by prefix and "%lo" by suffix. "h%o" becomes an exact check against "ho"
     * and fails. Underscore has no special meaning, and a null on either side returns false.
     */
    public static boolean isLike(String x, String y) {
      if (x == null || y == null) {
        return false;
      }
      x = x.toLowerCase();
      y = y.toLowerCase();
      if (y.startsWith("%") && y.endsWith("%")) {
        return x.indexOf(y.replace("%", "")) != -1;
      }
      if (y.startsWith("%")) {
        return x.endsWith(y.replace("%", ""));
      }
      if (y.endsWith("%")) {
        return x.startsWith(y.replace("%", ""));
      }
      return x.equals(y.replace("%", ""));
    }
  }

  public static Object getDateFiller() {
    return To.parseDate("2014-01-01");
  }
}
