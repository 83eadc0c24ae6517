package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student's courses, one entry per teacher, parsed from data.results of the student-course
 * answer.
 */
public class StudentCourseDetails {
	private StudentCourseDetail[] mStudentCourseDetailList;

	/**
	 * A null object or a missing "results" array gives an empty list. A JSONException is only
	 * printed, leaving the list null.
	 */
	public StudentCourseDetails(JSONObject jsonData) {
		try {
			JSONArray resultArray = jsonData == null ? null : jsonData.optJSONArray("results");
			if (resultArray != null) {
				StudentCourseDetail[] details = new StudentCourseDetail[resultArray.length()];
				for (int i = 0; i < details.length; i++) {
					details[i] = new StudentCourseDetail(resultArray.getJSONObject(i));
				}
				mStudentCourseDetailList = details;
			} else {
				mStudentCourseDetailList = new StudentCourseDetail[0];
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public StudentCourseDetail[] getStudentCourseDetailList() {
		return mStudentCourseDetailList;
	}

	/**
	 * One teacher of the student: the course taught, the number of lessons, the TA in charge and
	 * the time of the last lesson in epoch milliseconds. Absent keys stay 0 or null.
	 */
	public static class StudentCourseDetail {
		private String mTeacherPic;
		private int mCount;
		private String mTeacherName;
		private String mCourseName;
		private String mAssistantName;
		private long mLastLessonTime;

		public StudentCourseDetail(JSONObject jsonObject) {
			try {
				mTeacherPic = CommonUtils.getJSONString(jsonObject, "teacherPic");
				mCount = jsonObject.optInt("count");
				mTeacherName = CommonUtils.getJSONString(jsonObject, "teacherName");
				mCourseName = CommonUtils.getJSONString(jsonObject, "courseName");
				mAssistantName = CommonUtils.getJSONString(jsonObject, "assistantName");
				mLastLessonTime = jsonObject.optLong("lastLessonTime");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public String getTeacherPic() {
			return mTeacherPic;
		}

		public int getCount() {
			return mCount;
		}

		public String getTeacherName() {
			return mTeacherName;
		}

		public String getCourseName() {
			return mCourseName;
		}

		public String getAssistantName() {
			return mAssistantName;
		}

		public long getLastLessonTime() {
			return mLastLessonTime;
		}
	}
}
