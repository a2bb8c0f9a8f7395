/*
 * Steps dates forward or back by a day, week or month and snaps them to the start of a week or
 * month, keeping the time of day; the static helpers compare dates by calendar day.
 */
package com.syvitra.framework.service.util;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;

public abstract class DateIntervalUtil {

	public enum Interval {

		DAILY, MONTHLY, WEEKLY;

		/**
		 * Matches case-insensitively, so "weekly" gives WEEKLY; an unmatched name returns null,
		 * and a null name throws NullPointerException.
		 */
		public static Interval getInterval(String interval) {
			if (interval.equalsIgnoreCase(DAILY.name())) {
				return DAILY;
			} else if (interval.equalsIgnoreCase(WEEKLY.name())) {
				return WEEKLY;
			} else if (interval.equalsIgnoreCase(MONTHLY.name())) {
				return MONTHLY;
			}
			return null;
		}

		/**
		 * Any constant other than DAILY or WEEKLY steps a month, which Calendar clamps, so January
		 * 31 plus one month lands on February's last day.
		 */
		public Date getNextDate(Date date, boolean isDesc) {
			if (ordinal() == DAILY.ordinal()) {
				return DateUtils.addDays(date, isDesc ? -1 : 1);
			} else if (ordinal() == WEEKLY.ordinal()) {
				return DateUtils.addDays(date, isDesc ? -7 : 7);
			} else {
				return DateUtils.addMonths(date, isDesc ? -1 : 1);
			}
		}

		public Object getCeiling(Date date) {
			return null;
		}

		/**
		 * Without isFloor this rounds down to the boundary; with it, it rounds up unless already
		 * on one.
		 */
		public Date getLimit(Date date, boolean isFloor) {

			if (ordinal() == DAILY.ordinal()) {

				return date;

			} else if (ordinal() == WEEKLY.ordinal()) {

				return getWeeklyLimit(date, isFloor);

			} else {

				return getMonthlyLimit(date, isFloor);
			}
		}

		private Date getWeeklyLimit(Date date, boolean isFloor) {

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The default locale picks the first day; with Sunday first, a Wednesday moves back to
			// Sunday, and isFloor adds 7 to reach next Sunday.
			cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
			if (isFloor && !date.equals(cal.getTime())) {

				cal.add(Calendar.DATE, 7);
				return cal.getTime();

			} else {

				return cal.getTime();
			}
		}

		private Date getMonthlyLimit(Date date,	boolean isFloor) {

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.set(Calendar.DATE, 1);

			Date startDate = cal.getTime();

			if (isFloor && !date.equals(startDate)) {

				return DateUtils.addMonths(startDate, 1);

			} else {

				return startDate;
			}
		}		
	}
	
	public static boolean after(Date date1, Date date2) {
		
		date1 = removeTime(date1);
		date2 = removeTime(date2);
		
		return date1.after(date2);
	}
	
	public static boolean equals(Date date1, Date date2) {
		
		date1 = removeTime(date1);
		date2 = removeTime(date2);
		
		return date1.equals(date2);
	}
	
	/**
	 * Uses the default time zone.
	 */
	public static Date removeTime(Date date) {
		
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(date);
		calendar.set(Calendar.HOUR, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar.getTime();
	}
}
