package com.syvitra.framework.runtime.util;

import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.shared.dao.Enums;

import java.sql.Date;

/**
 * This class provides utility methods for conversion of data.
 *
 */
public abstract class ConvertUtil {

    /**
     * Converts a string into a date and returns it or null when this is not possible.
     * @param date
     */
    public static Date parseDate(String date) {
        // Only strings of exactly 19 characters reach the parser. Null or any other length yields
        // null directly.
        java.util.Date utilDate = (date != null && date.length() == 19
                                       ? To.parseDate(date, DateFormatUtil.DATE_TIME_FORMAT_PATTERNS)
                                       : null);

        // The result is a java.sql.Date, per this file's import, not a java.util.Date.
        return utilDate != null
                   ? Enums.JavaTypes.convertUtilToSqlDate(utilDate)
                   : null;
    }

    /**
     * Converts a date into a string and returns it.
     * @param date
     */
    public static String dateToString(Date date) {
        return DateFormatUtil.getDateFormat().format(date);
    }

    /**
     * Converts an enumerated value name into its unique id.
     * @param javaType
     * @param name
     */
    public static long convertEnumName(Class<?> javaType, String name) {
        // javaType must declare a static getId(String). Reflection failures come back as the
        // ReflectionUtil.ERROR sentinel and are rethrown unchecked. A null result would fail when
        // unboxed to the long return.
        Object result =
            ReflectionUtil.invokeStatic(false, ReflectionUtil.getMethod(javaType, "getId", new Class[] { String.class }),
                                        new Object[] { name });

        if (result == ReflectionUtil.ERROR)
            throw new RuntimeException("Failed to convert value ["+name+"] of enumeration ["+javaType.getSimpleName()+"]");

        return (Long) result;
    }

    /**
     * Converts an enumerated value id into its name.
     * @param javaType
     * @param id
     */
    public static String convertEnumId(Class<?> javaType, Long id) {
        // javaType must declare a static getName(Long). The failure handling mirrors
        // convertEnumName.
        Object result =
            ReflectionUtil.invokeStatic(false, ReflectionUtil.getMethod(javaType, "getName", new Class[] { Long.class }),
                                        new Object[] { id });

        if (result == ReflectionUtil.ERROR)
            throw new RuntimeException("Failed to convert id ["+id+"] of enumeration ["+javaType.getSimpleName()+"]");

        return (String) result;
    }
}
