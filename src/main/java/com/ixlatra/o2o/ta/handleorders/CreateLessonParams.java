package com.ixlatra.o2o.ta.handleorders;

import java.io.Serializable;

/**
 * Post values of the create-lesson request, all as text. Times are epoch milliseconds.
 * Serializable, so it can be passed on to the confirmation screen.
 */
public class CreateLessonParams implements Serializable {

	private String courseId;
	private String gradeId;
	private String arrangementId;
	private String startTime;
	private String endTime;
	private String districtId;

	public String getCourseId() {
		return courseId;
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	public String getGradeId() {
		return gradeId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	public String getArrangementId() {
		return arrangementId;
	}

	public void setArrangementId(String arrangementId) {
		this.arrangementId = arrangementId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getDistrictId() {
		return districtId;
	}

	public void setDistrictId(String districtId) {
		this.districtId = districtId;
	}
}
