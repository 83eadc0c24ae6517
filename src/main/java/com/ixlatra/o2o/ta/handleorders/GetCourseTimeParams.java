/*
 * Carries four text values, set one by one; no setter checks or converts its argument, so each
 * field holds whatever text it was given and stays null until set.
 */
package com.ixlatra.o2o.ta.handleorders;

/**
 * Query values of the free-time request. Dates are yyyy-MM-dd; the ids are decimal text.
 */
public class GetCourseTimeParams {

	private String studentId;
	private String teacherId;
	/**
	 * The two dates are separate strings and nothing here orders them, so an end date before the
	 * start date passes through unchanged.
	 */
	private String startDate;
	private String endDate;

	public String getStudentId() {
		return studentId;
	}

	public void setStudentId(String studentId) {
		this.studentId = studentId;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
}
