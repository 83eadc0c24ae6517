package com.ixlatra.o2o.common.entity;

import java.util.Calendar;

/**
 * The week shown by a week calendar, from Monday to Sunday. Columns 1 to 7 are Monday to Sunday.
 * It starts at the current week and moves a week at a time; the last move is kept as the swipe
 * direction so the view can animate it.
 */
public class CourseCalendar {
	public static final int SWIPE_NONE = 0;
	public static final int SWIPE_LEFT = 1;
	public static final int SWIPE_RIGHT = 2;

	private static final String[] DAY_OF_WEEK_TITLES = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

	/**
	 * Monday 00:00 of the shown week.
	 */
	private Calendar mStartDate;
	private int mSwipe = SWIPE_NONE;

	public CourseCalendar() {
		mStartDate = Calendar.getInstance();
		mStartDate.set(Calendar.HOUR_OF_DAY, 0);
		mStartDate.set(Calendar.MINUTE, 0);
		mStartDate.set(Calendar.SECOND, 0);
		mStartDate.set(Calendar.MILLISECOND, 0);
		// DAY_OF_WEEK is 1 for Sunday and 2 for Monday, so Monday goes back 0 days and Sunday 6.
		int daysFromMonday = (mStartDate.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		mStartDate.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
	}

	/**
	 * Monday of the shown week, as a copy.
	 */
	public Calendar getStartDate() {
		return getDate(1);
	}

	/**
	 * Sunday of the shown week, as a copy.
	 */
	public Calendar getEndDate() {
		return getDate(7);
	}

	/**
	 * For example "2015年3月9日 - 3月15日". The year of the end is shown only when it differs.
	 */
	public String getTitle() {
		Calendar endDate = getEndDate();
		String start = String.format("%d年%d月%d日", mStartDate.get(Calendar.YEAR),
				mStartDate.get(Calendar.MONTH) + 1, mStartDate.get(Calendar.DAY_OF_MONTH));
		String end;
		if (endDate.get(Calendar.YEAR) != mStartDate.get(Calendar.YEAR)) {
			end = String.format("%d年%d月%d日", endDate.get(Calendar.YEAR),
					endDate.get(Calendar.MONTH) + 1, endDate.get(Calendar.DAY_OF_MONTH));
		} else {
			end = String.format("%d月%d日", endDate.get(Calendar.MONTH) + 1,
					endDate.get(Calendar.DAY_OF_MONTH));
		}
		return start + " - " + end;
	}

	/**
	 * Shows the week before; the swipe becomes SWIPE_LEFT.
	 */
	public void toPrevWeek() {
		mStartDate.add(Calendar.DAY_OF_MONTH, -7);
		mSwipe = SWIPE_LEFT;
	}

	/**
	 * Shows the week after; the swipe becomes SWIPE_RIGHT.
	 */
	public void toNextWeek() {
		mStartDate.add(Calendar.DAY_OF_MONTH, 7);
		mSwipe = SWIPE_RIGHT;
	}

	/**
	 * SWIPE_NONE until the week is first moved, then the direction of the last move.
	 */
	public int getSwipe() {
		return mSwipe;
	}

	/**
	 * "周一" for column 1 to "周日" for column 7.
	 */
	public static String getDayOfWeekTitle(int column) {
		return DAY_OF_WEEK_TITLES[column - 1];
	}

	/**
	 * The day of the month of the column, such as "9".
	 */
	public String getDayOfMonthTitle(int column) {
		return String.valueOf(getDate(column).get(Calendar.DAY_OF_MONTH));
	}

	public boolean isToday(int column) {
		Calendar date = getDate(column);
		Calendar today = Calendar.getInstance();
		return date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& date.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * A copy of the date of the column, at 00:00.
	 */
	private Calendar getDate(int column) {
		Calendar date = (Calendar) mStartDate.clone();
		date.add(Calendar.DAY_OF_MONTH, column - 1);
		return date;
	}
}
