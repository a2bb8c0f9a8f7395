/*
 * Collects the range options given for one path of a query request and turns them into conditions
 * on a query builder. set stores each operator or period value under its name, passing the names
 * already stored to DAORequestValidator. process then resolves operator synonyms and checks a
 * from/to pair. For date types only, it shifts a base date by the given periods and emits the
 * result as an extra bound through the builder's getValue and addCondition.
 */
package com.syvitra.framework.runtime.jpqlgen;

import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.dao.DAORequestValidator;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class used to process range options of a query request and append the resulting conditions
 * to the query builder.
 *
 * A date range can be specified either as <br>
 * - a start date (from or ge) plus offset in days, weeks, months, years, or<br>
 * - an end date (to or le) plus offset in days, weeks, months, years.
 * If neither is specified, the current date is taken as the end date.
 */
public class RangeHelper {
    /**
     * This key sits in rangeDetails next to operator and period names. process resolves it with
     * SimpleType.valueOf, so typeName must be a constant name of that enum, or valueOf throws
     * IllegalArgumentException.
     */
    private static final String TYPE_KEY = "TYPE";
    private final String pathName;
    private final Map<String, String> rangeDetails = new HashMap<String, String>();
    private final QueryBuilder qb;

    public RangeHelper(String pathName, String typeName, QueryBuilder qb) {
        this.pathName    = pathName;
        rangeDetails.put(TYPE_KEY, typeName);
        this.qb = qb;
    }

    public String getPathName() {
        return pathName;
    }
    public void set(String pathName, Enums.Op op, Enums.Period period, String value) {
        // When a period is given, its name is the key and the op is ignored.
        String optionName = period != null ? period.name() : op.name();
        DAORequestValidator.assertConflictingOptionNames(pathName, optionName, rangeDetails.keySet());
        rangeDetails.put(optionName, value);
    }


    /**
     * from beats ge, to beats le, and equals beats eq when both are stored. Types other than date
     * only get the range check.
     */
    public void process(int requestParmOrder) {
        // logic below applies to simple range ops
        String fromValue   = rangeDetails.get(Enums.Op.from.name());
        if ( fromValue == null )
            fromValue = rangeDetails.get(Enums.Op.ge.name());
        String toValue     = rangeDetails.get(Enums.Op.to.name());
        if ( toValue == null )
            toValue = rangeDetails.get(Enums.Op.le.name());
        String equalsValue = rangeDetails.get(Enums.Op.equals.name());
        if ( equalsValue == null )
            equalsValue = rangeDetails.get(Enums.Op.eq.name());
        SimpleTypeUtil.SimpleType type = SimpleTypeUtil.SimpleType.valueOf(rangeDetails.get(TYPE_KEY));
        if ( fromValue != null && toValue != null ) {
            DAORequestValidator.assertSimpleTypeValueRange(type, pathName, fromValue, toValue);
        }

        if ( type == SimpleTypeUtil.SimpleType.date_ ) {
            processPeriods(pathName, fromValue, toValue, equalsValue, requestParmOrder);
        }
    }

    private void processPeriods(String pathName, String fromValue, String toValue, String equalsValue, int requestParmOrder) {
        processPeriods(pathName, fromValue, toValue, equalsValue,
                       DateFormatUtil.DATE_FORMAT_PATTERNS, DateFormatUtil.getDateFormat(), requestParmOrder);
    }

    private void processPeriods(String pathName, String fromValue, String toValue, String equalsValue,
                                String [] dateFormatPatterns, SimpleDateFormat dateFormat, int requestParmOrder) {
        Date currentDate = null;
        Date date;
        int sign;
        // A from value moves the base forward (sign 1). Otherwise the base is the to value or,
        // when neither is given, the current date, and periods count backwards.
        if ( fromValue != null ) {
            date = To.parseDate(fromValue, dateFormatPatterns);
            sign = 1;
        } else {
            sign = -1;
            if ( toValue != null ) {
                date = To.parseDate(toValue, dateFormatPatterns);
            } else {
                date = currentDate = CalendarUtil.getCurrentDate();
            }
        }
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        /**
         * To handle cases like {"from": "20124-12-31", "weeks": "4", "days": "-2"}
         */
        boolean isPeriodFound = false;
        // Periods are applied in enum order, each value multiplied by sign. So a to date with
        // months 2 moves two months back, and days -2 after a from date moves two days back.
        for( Enums.Period period : Enums.Period.values() ) {
            String periodValue = rangeDetails.get(period.name());
            if ( periodValue != null ) {
                if ( !isPeriodFound ) {
                    // The base is validated once, when the first period is found.
                    DAORequestValidator.assertPeriodBase(pathName, fromValue, toValue, equalsValue, period.name());
                    isPeriodFound = true;
                }

                int value = Integer.parseInt(periodValue);
                int granularity = -1;
                switch ( period ) {
                    case years:
                        granularity = Calendar.YEAR;
                        break;
                    case months:
                        granularity = Calendar.MONTH;
                        break;
                    case weeks:
                        // calendar.add on WEEK_OF_MONTH shifts the date by whole weeks.
                        granularity = Calendar.WEEK_OF_MONTH;
                        break;
                    case days:
                        granularity = Calendar.DATE;
                        break;
                    default:
                        DAORequestValidator.assertPeriod(periodValue, period);
                        break;
                }
                calendar.add(granularity, sign * value);
            }
        }

        /**
         * Emit JPQL
         */
        if ( isPeriodFound ) {
            SimpleTypeUtil.SimpleType paramType = SimpleTypeUtil.SimpleType.date_;
            // With the current date as base, an extra to-condition at that date caps the range at
            // today.
            if ( currentDate != null ) {
                String value = qb.getValue(pathName, dateFormat.format(currentDate), currentDate, paramType, paramType.realName, dateFormat, false, false, false);
                qb.addCondition(Enums.LogicalOp.and, pathName, Enums.Op.to, value, false);
            }

            // The shifted date becomes the opposite bound: a from base gives a to condition, while
            // a to or current-date base gives a from condition. For example, days 7 alone gives to
            // today and from seven days earlier.
            Enums.Op op = sign == 1 ? Enums.Op.to : Enums.Op.from; // from -> to
            Date time = calendar.getTime();
            String value = qb.getValue(pathName, dateFormat.format(time), time, paramType, paramType.realName, dateFormat, false, false, false);
            qb.addCondition(Enums.LogicalOp.and, pathName, op, value, false);
        }
    }
}
