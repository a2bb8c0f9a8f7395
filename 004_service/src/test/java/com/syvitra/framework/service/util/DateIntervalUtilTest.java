/*
 * Checks that DateIntervalUtil.equals compares dates by calendar day alone, so 9:00 and 15:30 on
 * one day in the default time zone count as equal.
 */
package com.syvitra.framework.service.util;

import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class DateIntervalUtilTest {

    @Test
    public void morningAndAfternoonOfOneDayAreTheSameDay() {
        Calendar morning = new GregorianCalendar(2026, Calendar.DECEMBER, 18, 9, 0);
        Calendar afternoon = new GregorianCalendar(2026, Calendar.DECEMBER, 18, 15, 30);
        assertTrue(DateIntervalUtil.equals(morning.getTime(), afternoon.getTime()));
    }
}
