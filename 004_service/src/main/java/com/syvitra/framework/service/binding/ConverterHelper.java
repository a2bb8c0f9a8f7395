package com.syvitra.framework.service.binding;

import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.annotation.Epoch;
import com.syvitra.framework.runtime.base.entity.EnumBase;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.runtime.util.CalendarUtil.DateUnits;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.handlers.CachedAssociationGetter;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

/**
 * Helper class for type-conversions. Relies on Java static typing, though there can be a number of
 * different type-conversions of the value with the same java-type.
 *
 */
public abstract class ConverterHelper {

  /**
   * Names of converter methods. They are looked up by reflection, so renaming a method below means
   * changing its constant too.
   */
  public static final String GET_ENUM_VALUE_NAME = "getEnumValueName";
  public static final String GET_ID = "getId";
  public static final String GET_DATE = "getDate";
  public static final String CONVERT_DATE = "convertDate";
  public static final String CONVERT_DATE_TIME = "convertDateTime";
  public static final String GET_TIME_SHIFT_IN_DAYS = "getTimeShiftInDays";
  public static final String GET_TIME_SHIFT_IN_WEEKS = "getTimeShiftInWeeks";
  public static final String GET_TIME_SHIFT_IN_MONTHS = "getTimeShiftInMonths";
  public static final String GET_TIME_SHIFT_IN_YEARS = "getTimeShiftInYears";
  public static final String GET_TIME_IN_SEC_EXT = "getTimeInSecExt";

  /**
   * Method handles are resolved once at class load. convertDate and getDate are overloaded, so the
   * parameter type (Long or Date) selects the overload.
   */
  public static final Method CONVERT_DATE_BY_EPOCH = ReflectionUtil
      .getMethod(ConverterHelper.class, "convertDate", false, Long.class);
  public static final Method CONVERT_DATE_BY_DATE = ReflectionUtil
      .getMethod(ConverterHelper.class, "convertDate", false, Date.class);
  public static final Method GET_DATE_BY_EPOCH = ReflectionUtil
      .getMethod(ConverterHelper.class, "getDate", false, Long.class);
  public static final Method GET_DATE_BY_DATE = ReflectionUtil
      .getMethod(ConverterHelper.class, "getDate", false, Date.class);

  /**
   * Marker type for date-time conversion.
   *
   */
  public static class DateTime {
  }

  /**
   * Checked by method name only, so every overload named convertDate or getDate counts as
   * order-preserving, including getDate(String).
   */
  public static Set<String> orderPreservingConverterNames = initOrderPreservingConverterNames();

  /**
   * Initialize converters that preserve order i.e. can be used to convert values while preserving
   * its initial relative order.
   *
   */
  private static Set<String> initOrderPreservingConverterNames() {
    final Set<String> orderPreservingConverterNames = new HashSet<>();

    orderPreservingConverterNames.add(CONVERT_DATE);
    orderPreservingConverterNames.add(GET_DATE);

    return orderPreservingConverterNames;
  }

  /**
   * Get converter for an entity-attribute or Calendar expression.
   *
   * @param javaType         - attribute java-type
   * @param converterType    - selected converter java-type (@see Binding.converterJavaTypeParm)
   * @param attrModifiers    - attribute modifiers (@see Binding.attrModifiers)
   * @return
   */
  public static Method getConverter(
      Class<?> javaType,
      Class<?> converterType,
      BindingDef.AttrModifiers attrModifiers) {
    // Without units this falls back to plain type conversion. The arguments swap roles:
    // converterType is the target and javaType the source.
    if (attrModifiers == null
        || attrModifiers.units == null) {
      return getConverter(converterType, javaType);
    }

    // For a component type, the java-type of its first attribute picks the calendar-converter
    // overload.
    final Class<?> componentAttrType= ServiceMetamodelHelper
        .getFirstAttrJavaTypeByComponentJavaType(converterType);

    final Class<?> _javaType = componentAttrType != null ? componentAttrType : converterType;

    final Method converter = getCalendarConverter(_javaType, attrModifiers.units);
    // getCalendarConverter throws on its own for Date and returns null for other types with
    // unknown units.
    if (converter == null) {
      throw new IllegalArgumentException(
          "Wrong units [" + attrModifiers.units + "] for [" + _javaType.getSimpleName() + "]");
    }

    return converter;
  }

  /**
   * Get entity-attribute converter.
   *
   * @param toJavaType   - target java-type
   * @param fromJavaType - initial (source) java-type
   * @return
   */
  public static Method getConverter(
      Class<?> toJavaType,
      Class<?> fromJavaType) {
    // The EnumBase check comes first. For anything that is not an enum, DateTime or Date, null
    // means no conversion. getUseJavaType boxes a primitive long so the Long overloads of
    // convertDateTime and convertDate match.
    return EnumBase.class.isAssignableFrom(toJavaType) ? ReflectionUtil
        .getMethod(toJavaType, GET_ENUM_VALUE_NAME, Long.class)
        : DateTime.class.equals(toJavaType) ? ReflectionUtil
            .getMethod(ConverterHelper.class, CONVERT_DATE_TIME, getUseJavaType(fromJavaType))
            : Date.class.isAssignableFrom(toJavaType) ? ReflectionUtil
                .getMethod(ConverterHelper.class, CONVERT_DATE, getUseJavaType(fromJavaType))
                : null;
  }

  public static Object ensureParamValueConversion(
      Binding ancestorBinding,
      Binding binding,
      String parm,
      boolean isNoSql,
      Context context) {
    // A parameter containing "(" is a method-call expression and is passed through unconverted.
    if (parm instanceof String && parm.contains("(")) {
      return parm;//  possible case: com.syvitra.account.Account.getAcctHost() $category
    }

    // Any parameter starting with "$" counts as external.
    final boolean isExternalParm = parm.startsWith("$$") || parm.startsWith("$");
    final Method converter = getParmConverter(
        binding.getAttr(),
        parm,
        binding.getAttrGetterReturnJavaType(),
        binding.converterJavaTypeParm,
        isExternalParm);
    if (converter == null) {
      return parm;
    }

    // External values are not known yet. The converter is registered on the ancestor binding and
    // applied later by convertExternalParameterValue, so the parameter text is returned unchanged.
    if (isExternalParm) {
      setExternalParmConverter(ancestorBinding, converter, parm, context);
      return parm;

    } else {
      // The binding is passed only when not NoSQL, so the attrName rewrite in convertParamValue
      // happens only in that case.
      return convertParamValue(converter, parm, !isNoSql ? binding : null);
    }
  }

  /**
   * Get parameter converter.
   *
   * @param attribute      - entity-attribute
   * @param parm           - filter/condition parameter
   * @param javaType       - parameter java-type
   * @param converterJavaType
   * @param isExternalParm - flag notifies when parameter should be converted extrenally
   * @return
   */
  public static Method getParmConverter(
      Attribute<?, ?> attribute,
      String parm,
      Class<?> javaType,
      Class<?> converterJavaType,
      boolean isExternalParm) {
    Method converter = null;

    // && binds tighter than ||. The first branch covers external non-Long parameters, or
    // non-calendar parameters whose converter type is neither DateTime nor Date. Everything else
    // is a calendar expression or a date.
    if (isExternalParm && javaType != Long.class
        || (parm == null || !parm.startsWith("CALENDAR$"))
        && converterJavaType != DateTime.class
        && converterJavaType != Date.class) {
      final Enums.JavaTypes type;
      if (javaType == Date.class && isExternalParm) {
        converter = ReflectionUtil.getMethod(ConverterHelper.class,
            GET_DATE, String.class);//parsing

      } else if (converterJavaType != null
          && EnumBase.class.isAssignableFrom(converterJavaType)) {
        converter = ReflectionUtil
            .getMethod(converterJavaType, GET_ID, String.class);

      } else if ((type = Enums.JavaTypes.get(javaType)) != null) {
        // Stays null when Enums.JavaTypes has no entry for javaType, which means no conversion.
        converter = type.parser;
      }

    } else if (!MetamodelHelper.hasAnnotation(attribute, Epoch.class)) {
      // calendar expressions and dates are converted to epoch seconds
      converter = ReflectionUtil
          .getMethod(ConverterHelper.class, GET_TIME_IN_SEC_EXT, String.class);//parsing
    }

    return converter;
  }

  /**
   * Changes externally provided parameter value with a converted value. Relies on single parameter
   * value with a set of parameter names where it is used.
   *
   * @param parentBinding - parent binding
   * @param converter     - converter to set
   * @param parm          - original parameter value
   * @param context       - core context
   * @throws IllegalArgumentException - in case if there is wrong parameter.
   */
  private static void setExternalParmConverter(
      Binding parentBinding,
      Method converter,
      String parm,
      Context context) {
    // Expected form is "$<ordinal> <name>", e.g. "$2 startDate" gives ordinal 2 and name
    // "startDate". Without a space the name is the whole parm. After a "$$" prefix, s still starts
    // with "$", parsing fails, and the exception below is thrown.
    final int iEnd = parm.indexOf(" ");
    final String s = iEnd != -1 ? parm.substring(1, iEnd) : parm.substring(1);

    try {
      final int ordinal = Integer.parseInt(s);
      // An ordinal of -1 is rejected like an unparsable one.
      if (ordinal != -1) {
        final String name = parm.substring(iEnd + 1);
        setConverterByParamOrdinal(
            parentBinding,
            ordinal,
            converter);
        setConverterByParamName(
            parentBinding,
            name,
            converter,
            false,
            context);
        return;
      }

    } catch (NumberFormatException ex) {
      /* ignore */
    }

    throw new IllegalArgumentException("Wrong parameter [" + parm + "]");
  }


  /**
   * The map is created lazily. A later converter for the same ordinal replaces the earlier one.
   */
  private static void setConverterByParamOrdinal(Binding parentBinding, int ordinal,
      Method converter) {
    if (parentBinding.convertersByParamOrdinal == null) {
      parentBinding.convertersByParamOrdinal = new HashMap<>();
    }

    parentBinding.convertersByParamOrdinal.put(ordinal, converter);
  }

  /**
   * Sets converter by the parameter name.
   *
   * @param parentBinding - binding
   * @param name          - name to be replaced
   * @param converter     - converter to be set
   * @param isConsiderDuplicates  - flag notifies that if there are duplicates
   * @param context       - core context
   */
  public static void setConverterByParamName(
      Binding parentBinding,
      String name,
      Method converter,
      boolean isConsiderDuplicates,
      Context context) {
    if (parentBinding.convertersByParamName == null) {
      parentBinding.convertersByParamName = new HashMap<>();
    }

    if (context.convertersByParamName == null) {
      context.convertersByParamName = new HashMap<>();
    }

    // Taken names get a numeric suffix: if "from" is in use, the next is "from1", then "from2".
    // Only the binding's map is checked for duplicates; the context map is simply overwritten.
    if (isConsiderDuplicates) {
      final String baseName = name;
      for (int i = 0; parentBinding.convertersByParamName.get(name) != null; ) {
        name = baseName + ++i;
      }
    }

    // The same name and converter are registered on both the binding and the context.
    parentBinding.convertersByParamName.put(name, converter);
    context.convertersByParamName.put(name, converter);
  }

  public static void convertExternalParameterValue(
      Map.Entry<String, Object> externalParameterValue,
      Method converter) {
    final Object value = externalParameterValue.getValue();

    // value must not be null. Array elements are converted in place and must be Strings. A scalar
    // is stringified and replaced through setValue.
    if (value.getClass().isArray()) {
      final Object[] values = (Object[]) value;
      for (int iValue = 0, nValues = values.length; iValue < nValues; iValue++) {
        values[iValue] =
            convertParamValue(converter, (String) values[iValue], null);
      }
    } else {
      externalParameterValue.setValue(
          convertParamValue(converter, String.valueOf(value), null));
    }
  }

  /**
   * Converts parameter value by converter.
   *
   * @param converter - to be used
   * @param value     - value to be converted
   * @param binding   - binding may be associated with the value
   * @return
   */
  private static Object convertParamValue(
      Method converter,
      String value,
      Binding binding) {
    // Side effect: for enum converters with a cached association getter, attrName is switched to
    // the getter's attribute name before conversion.
    if (EnumBase.class.isAssignableFrom(converter.getDeclaringClass())
        && binding != null
        && binding.getter instanceof CachedAssociationGetter) {
      binding.attrName = ((CachedAssociationGetter) binding.getter).getAttrName();
    }

    return convertParamValue(converter, value);
  }

  /**
   * Converts parameter value by converter.
   *
   * @param converter - to be used
   * @param value     - value to be converted
   * @return
   */
  private static Object convertParamValue(
      Method converter,
      String value) {
    if (converter == null) {
      return value;
    }

    /* prepare enum values */
    value = prepareEnumValue(value, converter.getDeclaringClass());

    return ReflectionUtil
        .invokeStatic(converter, value);
  }

  public static String prepareEnumValue(String value, Class<?> javaType) {
    return EnumBase.class.isAssignableFrom(javaType)
        && !javaType.getSimpleName().equals("HoldingType") ? value.toUpperCase() : value;
  }

  private static Class<?> getUseJavaType(Class<?> fromJavaType) {
    return fromJavaType == long.class ? Long.class : fromJavaType;
  }

  /**
   * Parses epoch time in seconds or a date string and returns epoch time in seconds.
   *
   * @param value
   * @return
   */
  public static Long getTimeInSecExt(String value) {
    // A numeric string is taken as epoch seconds as is: "86400" returns 86400. Anything else is
    // parsed as a date, and its millis are reduced to seconds.
    try {
      return Long.parseLong(value);
    } catch (NumberFormatException ex) {
      return CalendarUtil.getTimeInSecByTimeInMillis(getTimeInMillis(value));
    }
  }

  public static Long getTimeInMillis(String value) {
    return getDate(value).getTime();
  }

  /**
   * Parses a date passed as a string.
   *
   * @param value date string
   * @return Date value
   */
  public static Date getDate(String value) {
    return To.parseDate(value);
  }

  public static Date getDate(Long value) {
    // Seconds to millis: 86400 becomes 86400000. A null value fails on unboxing, unlike
    // convertDate(Long).
    return new Date(value * 1000);
  }

  public static Date getDate(Date value) {
    return value;
  }


  public static String getDateExt(long timeInSec) {
    return DateFormatUtil.getDateFormat().format(getDate(timeInSec));
  }

  public static String getDateTimeExt(long timeInSec) {
    return DateFormatUtil.getDateTimeFormatExt().format(getDate(timeInSec));
  }

  public static String convertDate(Long timeInSec) {
    return timeInSec != null ? convertDate(
        new Date(timeInSec * 1000)) : null;
  }

  /**
   * Not null-safe, unlike convertDateTime(Date).
   */
  public static String convertDate(Date date) {
    return DateFormatUtil.getDateFormat().format(date);
  }

  public static String convertDateTime(Long timeInSec) {
    return timeInSec != null ? convertDateTime(
        new Date(timeInSec * 1000)) : null;
  }

  public static String convertDateTime(Date date) {
    return date != null ? DateFormatUtil.getDateTimeFormatExt().format(date) : null;
  }

  /**
   * Gets calendar converter for provided java-type and units.
   *
   * @param javaType - java-type to be converted
   * @param units - target temporal units
   * @return
   */
  public static Method getCalendarConverter(Class<?> javaType, String units) {
    // Units are matched case-insensitively against DateUnits names.
    if (units.equalsIgnoreCase(DateUnits.days.name())) {
      return ReflectionUtil
          .getMethod(ConverterHelper.class, GET_TIME_SHIFT_IN_DAYS, false, javaType);
    }

    if (units.equalsIgnoreCase(DateUnits.weeks.name())) {
      return ReflectionUtil
          .getMethod(ConverterHelper.class, GET_TIME_SHIFT_IN_WEEKS, false, javaType);
    }

    if (units.equalsIgnoreCase(DateUnits.months.name())) {
      return ReflectionUtil
          .getMethod(ConverterHelper.class, GET_TIME_SHIFT_IN_MONTHS, false, javaType);
    }

    if (units.equalsIgnoreCase(DateUnits.years.name())) {
      return ReflectionUtil
          .getMethod(ConverterHelper.class, GET_TIME_SHIFT_IN_YEARS, false, javaType);
    }

    // An unknown unit is an error only for Date. Other types get null and the caller decides.
    if (javaType == Date.class) {
      throw new IllegalArgumentException(
          "Wrong date attrModifiers [" + units + "]");
    }

    return null;
  }

  /**
   * These take milliseconds, not seconds like the rest of the class. There are long, Long and Date
   * overloads so that getCalendarConverter finds an exact match for each attribute type.
   */
  public static int getTimeShiftInDays(long timeInMillisec) {
    return DateUnits.days.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  public static int getTimeShiftInWeeks(long timeInMillisec) {
    return DateUnits.weeks.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  public static int getTimeShiftInMonths(long timeInMillisec) {
    return DateUnits.months.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  public static int getTimeShiftInYears(long timeInMillisec) {
    return DateUnits.years.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  /**
   * A null argument fails on unboxing.
   */
  public static int getTimeShiftInDays(Long timeInMillisec) {
    return DateUnits.days.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  public static int getTimeShiftInWeeks(Long timeInMillisec) {
    return DateUnits.weeks.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  public static int getTimeShiftInMonths(Long timeInMillisec) {
    return DateUnits.months.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  public static int getTimeShiftInYears(Long timeInMillisec) {
    return DateUnits.years.getTimeShiftInUnits(new Date(timeInMillisec), null, null);
  }

  public static int getTimeShiftInDays(Date date) {
    return DateUnits.days.getTimeShiftInUnits(date, null, null);
  }

  public static int getTimeShiftInWeeks(Date date) {
    return DateUnits.weeks.getTimeShiftInUnits(date, null, null);
  }

  public static int getTimeShiftInMonths(Date date) {
    return DateUnits.months.getTimeShiftInUnits(date, null, null);
  }

  public static int getTimeShiftInYears(Date date) {
    return DateUnits.years.getTimeShiftInUnits(date, null, null);
  }

  /**
   * Returns true if converter preserves order.
   *
   * @param converter
   * @return
   */
  public static boolean isPreservingOrder(Method converter) {
    return orderPreservingConverterNames.contains(converter.getName());
  }

  /**
   * Maps the simple names "DateTime" and "Date" to a format class. Any other name yields null.
   */
  public static Class<?> getFormat(String javaTypeName) {
    return DateTime.class.getSimpleName().equals(javaTypeName) ?
        DateTime.class:
        Date.class.getSimpleName().equals(javaTypeName) ? Date.class : null;
  }
}
