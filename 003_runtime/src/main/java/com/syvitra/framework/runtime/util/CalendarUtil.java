package com.syvitra.framework.runtime.util;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This class provides utility methods for calendar handling.
 *
 */
public class CalendarUtil {

    /**
     * When non-null, these replace the system clock. They are static and unsynchronized, so a
     * simulated time affects every thread.
     */
    private static Long SIMULATED_CURRENT_TIME_MILLS;
    private static Long SIMULATED_CURRENT_TIME_SECS;
    private static Date SIMULATED_CURRENT_DATE;

    /**
     * 24 x 3600 x 1000 = 86,400,000 ms. The trailing L makes the product a long.
     */
    private static long DAY_IN_MILLISEC = 24 * 3600 * 1000L;  // 24 (hours) x 3600 (seconds per hour) x 1000 millisec. per second

    /**
     * This enum defines the operations on date for comparisons.
     *
     */
    public enum DateOp {
        last("!%"), // the current date should be AFTER the given date
        next("%!"); // the current date should be BEFORE the given date

        /** the operation token */
        public final String op;

        private DateOp(String op) {
            this.op = op;
        }
    }

    /**
     * This enum defines the units for date values for comparisons.
     *
     */
    public enum DateUnits {
        days(DAY_IN_MILLISEC),
        weeks(7 * DAY_IN_MILLISEC),
        /**
         * Months are a fixed 30 days and years a fixed 365 days, not calendar-aware. For example,
         * one month from Jan 31 of a non-leap year lands on Mar 2.
         */
        months(30 * DAY_IN_MILLISEC),
        years(365 * DAY_IN_MILLISEC);

        public final long unitInMillisec;

        private DateUnits(long unitInMillisec) {
            this.unitInMillisec = unitInMillisec;
        }

        /**
         * Shifts from the current date, which may be simulated.
         */
        public long getTimeInMillis(int shift, TimeZone timeZone, Locale locale) {
            return CalendarUtil.getTimeInMillis(unitInMillisec, shift, timeZone, locale);
        }

        public long getTimeInMillis(Date fromDate, int shift, TimeZone timeZone, Locale locale) {
            // A null fromDate falls back to the current date. The static overload it delegates to
            // would throw on null instead.
            return CalendarUtil.getTimeInMillis(fromDate != null ? fromDate : CalendarUtil.getCurrentDate(),
                                                unitInMillisec, shift, timeZone, locale);
        }

        public int getTimeShiftInUnits(Date date, TimeZone timeZone, Locale locale) {
            return CalendarUtil.getTimeShiftInUnits(date, unitInMillisec, timeZone, locale);
        }

        public int getTimeShiftInUnits(Date date, Date fromDate, TimeZone timeZone, Locale locale) {
            return CalendarUtil.getTimeShiftInUnits(date, fromDate, unitInMillisec, timeZone, locale);
        }
    }

    /**
     * Gets the time in millis value for the given time shift.
     *
	 * @param unitInMillisec    time unit in millisec
     * @param shift             time shift from current date (negative number for passed time)
     * @param locale            date format locale
     * @param timeZone          date format time zone
     * @return the time in millis
     */
    public static long getTimeInMillis(long unitInMillisec, int shift, TimeZone timeZone, Locale locale) {
        // Because this goes through getCurrentDate, a simulated date moves the result as well. For
        // example, days with shift -2 gives now minus 172,800,000 ms.
        return getTimeInMillis(getCurrentDate(), unitInMillisec, shift, timeZone, locale);
    }

    /**
     * Gets the time in millis value for the given time shift from other than current date.
     *
	 * @param fromDate          date to calculate the target time for
	 * @param unitInMillisec    time unit in millisec
     * @param shift             time shift from the given date (negative number for passed time)
     * @param locale            date format locale
     * @param timeZone          date format time zone
     * @return the time in millis
     */
    public static long getTimeInMillis(Date fromDate, long unitInMillisec, int shift, TimeZone timeZone, Locale locale) {
		// the given timezone and locale are ignored
        return fromDate.getTime() + unitInMillisec * shift;
    }

    /**
     * Gets the time shift in given units for the given date value.
     *
     * @param date              date to get the time shift for
	 * @param unitInMillisec    time unit in millisec
     * @param locale            date format locale
     * @param timeZone          date format time zone
     * @return the date value expressed in given time units
     */
    public static int getTimeShiftInUnits(Date date, long unitInMillisec, TimeZone timeZone, Locale locale) {
        return getTimeShiftInUnits(date, getCurrentDate(), unitInMillisec, timeZone, locale);
    }

    /**
     * Gets the time shift in given units for the given date value since other than current date.
     *
     * @param date              date to get the time shift for
     * @param fromDate          date to get the time difference from
	 * @param unitInMillisec    time unit in millisec
     * @param locale            date format locale
     * @param timeZone          date format time zone
     * @return the date value expressed in given time units
     */
    public static int getTimeShiftInUnits(Date date, Date fromDate, long unitInMillisec, TimeZone timeZone, Locale locale) {
        // The cast to double happens before dividing so the fraction survives for rounding; long
        // division would truncate it. Ties round toward positive infinity: 1.5 gives 2, and -1.5
        // minus 0.4999999 gives -1.9999999, which truncates to -1. A shift of -1.6 gives -2.
        // Shifts beyond the int range saturate at Integer.MAX_VALUE or MIN_VALUE.
        double shift = (double) (date.getTime() - fromDate.getTime()) / unitInMillisec;
		// the given timezone and locale are ignored

        // rounding up or down, depending on the sign of the time shift
        return (int) (shift + (shift >= 0 ? 0.5 : - 0.4999999));
    }

    /*
     * This method is only for testing. For regression tests, that need to set/simulate
     * current time (for example for last_update of entities).
     */
    public static void setSimulatedCurrentTimeMills(long t) {
        // Both setters update millis and date together so that getCurrentTimeMills and
        // getCurrentDate agree.
        SIMULATED_CURRENT_TIME_MILLS = t;
        SIMULATED_CURRENT_DATE = new Date(t);
    }

    /*
     * This method is only for testing. For regression tests, that need to set/simulate
     * current time (for example for last_update of entities).
     */
    public static void setSimulatedCurrentDate(Date date) {
        // The given Date object is stored as is. Mutating it later changes getCurrentDate but not
        // the stored millis.
        SIMULATED_CURRENT_DATE = date;
        SIMULATED_CURRENT_TIME_MILLS = date.getTime();
    }

    /**
     * Get the current time stamp. This is at the Java tier and not the
     * database tier.
     *
     * @return The current time in milliseconds
     */
    public static long getCurrentTimeMills() {
        return (SIMULATED_CURRENT_TIME_MILLS != null ? SIMULATED_CURRENT_TIME_MILLS : System.currentTimeMillis());
    }

    /**
     * Get the current time stamp. This is at the Java tier and not the
     * database tier.
     *
     * @return The current time in seconds
     */
    public static long getCurrentTimeInSeconds() {
        return (SIMULATED_CURRENT_TIME_SECS != null ? SIMULATED_CURRENT_TIME_SECS
                                                    : getTimeInSecByTimeInMillis(getCurrentTimeMills()));
    }

    /**
     * Get the current time stamp. This is at the Java tier and not the
     * database tier. Both date and time are set.
     *
     * @return The current date
     */
    public static Date getCurrentDate() {
        // While simulated, every call returns the same Date instance; otherwise each call returns
        // a new one.
        return (SIMULATED_CURRENT_DATE != null ? SIMULATED_CURRENT_DATE : new Date());
    }

    public static long getTimeInSecByTimeInMillis(long timeInMillis) {
        // Integer division truncates toward zero: 1,999 ms gives 1 s, and -1,999 ms gives -1 s.
        return (timeInMillis / 1000);
    }
}
