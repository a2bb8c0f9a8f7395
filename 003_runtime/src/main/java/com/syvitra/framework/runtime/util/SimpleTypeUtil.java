package com.syvitra.framework.runtime.util;

import com.syvitra.framework.common.util.ClassUtil;
import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.common.util.To;

import java.math.BigDecimal;
import java.sql.Date;

import javax.persistence.metamodel.Attribute;

/**
 * This class provides utility methods for the simple (non-entity) types of attribute and parameter values.
 *
 */
public abstract class SimpleTypeUtil {

    /**
     * This enum defines the simple types.
     *
     */
    public enum SimpleType {
        string_("String", String.class, String.class),
        long_("Long", long.class, Long.class),
        int_("Integer", int.class, Integer.class),
        float_("Float", float.class, Float.class),
        double_("Double", double.class, Double.class),
        bigDecimal_("BigDecimal", BigDecimal.class, BigDecimal.class),
        /**
         * This is java.sql.Date, whose simple name "Date" also matches names such as
         * java.util.Date's.
         */
        date_("Date", Date.class, Date.class);

        /** the canonical type name, matched case-insensitively against canonical (dom object) type names */
        public final String realName;
        public final Class<?> javaType;
        public final Class<?> wrapperJavaType;

        private SimpleType(String realName, Class<?> javaType, Class<?> wrapperJavaType) {
            this.realName = realName;
            this.javaType = javaType;
            this.wrapperJavaType = wrapperJavaType;
        }
    }

    /**
     * Returns the simple type named by a Java type name of any case ("string", "Long", "int", "integer", "bigdecimal", "date"...)
     * or null when it is not a simple type.
     * @param typeName
     */
    public static SimpleType getSimpleType(String typeName) {
        for (SimpleType type : SimpleType.values()) {
            // A name matches either realName or the simple name of javaType. "int" matches int_
            // through int.class, while "Integer" and "Long" match through realName. The first
            // match in declaration order wins.
            if (type.realName.equalsIgnoreCase(typeName) || type.javaType.getSimpleName().equalsIgnoreCase(typeName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Returns the simple type of a condition value: the value of a period (days, weeks...) is an integer count.
     * @param typeName
     * @param isPeriod
     */
    public static SimpleType getSimpleType(String typeName, boolean isPeriod) {
        // isPeriod overrides typeName entirely.
        return isPeriod ? SimpleType.int_ : getSimpleType(typeName);
    }

    public static SimpleType getSimpleType(Attribute<?, ?> attr) {
        // A primitive attribute gives a name such as "long", which matches through javaType.
        return getSimpleType(attr.getJavaType().getSimpleName());
    }

    /**
     * Parses a value of the given simple type; a value of no simple type is returned as it is.
     * @param type
     * @param value
     */
    public static Object parseSimpleTypeValue(SimpleType type, String value) {
        // With no simple type, the string is returned unparsed; string_ also reaches the default
        // branch.
        if (type == null || value == null) {
            return value;
        }
        switch (type) {
            case long_:      return To.Long_(value);
            case int_:       return To.Integer_(value);
            case float_:     return To.Float_(value);
            case double_:    return To.Double_(value);
            case bigDecimal_: return To.BigDecimal_(value);
            case date_:      return To.Date_(value);
            default:         return value;
        }
    }

    /**
     * Returns true when the from value is not greater than the to value.
     * @param type
     * @param fromValue
     * @param toValue
     */
    @SuppressWarnings("unchecked")
    public static boolean checkSimpleTypeValueRange(SimpleType type, String fromValue, String toValue) {
        Object from = parseSimpleTypeValue(type, fromValue);
        Object to = parseSimpleTypeValue(type, toValue);
        // A missing bound always passes. With a null type or string_, the values compare as text,
        // so "10" is less than "9"; numeric types compare by value.
        return from == null || to == null || ((Comparable<Object>) from).compareTo(to) <= 0;
    }

    /**
     * Formats a value so that parseSimpleTypeValue can read it back.
     * @param type
     * @param value
     */
    public static String toString(SimpleType type, Object value) {
        if (value == null) {
            return null;
        }
        // A date_ value that is not a java.util.Date falls through to toString.
        if (type == SimpleType.date_ && value instanceof java.util.Date) {
            return DateFormatUtil.getDateFormat().format((java.util.Date) value);
        }
        // toPlainString avoids exponent notation: new BigDecimal("1E+3") gives "1000", not "1E+3".
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    /**
     * Returns the value stored instead of null: zero for numeric types, null otherwise.
     * @param type
     */
    public static Object getSimpleTypeDftValue(SimpleType type) {
        // date_ and string_ have no numeric default and give null.
        if (type == null) {
            return null;
        }
        switch (type) {
            case long_:      return Long.valueOf(0L);
            case int_:       return Integer.valueOf(0);
            case float_:     return Float.valueOf(0f);
            case double_:    return Double.valueOf(0d);
            case bigDecimal_: return BigDecimal.ZERO;
            default:         return null;
        }
    }

    public static Class<?> wrap(Class<?> javaType) {
        return ClassUtil.getWrapper(javaType);
    }
}
