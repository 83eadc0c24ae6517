/*
 * A serializable holder for a view day plus start and end values, kept as long times, int hours
 * and long hours. Every accessor is a plain get or set, with no checks.
 */
package com.ixlatra.o2o.ta.handleorders;

import java.io.Serializable;

public class CourseTimeGridViewBean implements Serializable {

	/**
	 * Set and read as given; no range is enforced.
	 */
	private int viewDay;
	
	/**
	 * Start and end are stored independently; nothing requires start to be before end.
	 */
	private long startTime;
	private long endTime;
	
	/**
	 * The int hour pair is not derived from the times or from the long hour pair.
	 */
	private int startHourInt;
	private int endHourInt;
	
	/**
	 * Each setter writes only its own field, so a caller that updates one form must update the
	 * others itself.
	 */
	private long startHourLong;
	private long endHourLong;

	public int getViewDay() {
		return viewDay;
	}
	public void setViewDay(int viewDay) {
		this.viewDay = viewDay;
	}
	/**
	 * Returns whatever was last set, or 0 on a new instance.
	 */
	public long getStartTime() {
		return startTime;
	}
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	public long getEndTime() {
		return endTime;
	}
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	public int getStartHourInt() {
		return startHourInt;
	}
	public void setStartHourInt(int startHourInt) {
		this.startHourInt = startHourInt;
	}
	public int getEndHourInt() {
		return endHourInt;
	}
	public void setEndHourInt(int endHourInt) {
		this.endHourInt = endHourInt;
	}
	public long getStartHourLong() {
		return startHourLong;
	}
	public void setStartHourLong(long startHourLong) {
		this.startHourLong = startHourLong;
	}
	public long getEndHourLong() {
		return endHourLong;
	}
	/**
	 * Implementing Serializable lets an instance be put into Intent or Bundle extras.
	 */
	public void setEndHourLong(long endHourLong) {
		this.endHourLong = endHourLong;
	}
	
}
