/*
 * Holds the options requested for an arrangement: teacher id, grade, course, gender, location,
 * time range and level. It can be built from plain values or from JSON. The JSON constructor fills
 * empty grade or course names from the flat gradeName and courseName fields. The text getters
 * replace empty values, or values equal to NO_LIMIT, with a fixed per-field label.
 */
package com.ixlatra.o2o.ta.entity;

import android.text.TextUtils;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.IdNamePair;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrangementOption implements Serializable {
	/**
	 * Compared by the four text getters; a field equal to it, or empty, yields that getter's fixed
	 * fallback label.
	 */
	private static final String NO_LIMIT = "不限";
	private int mTeacherId;
	private IdNamePair mGrade;
	private IdNamePair mCourse;
	private String mGender;
	private String mLocation;
	private String mTimeRange;
	private String mLevelName;
	
	public ArrangementOption(int teacherID, IdNamePair grade, IdNamePair course,
			String gender, String location, String timeRange, String levelName) {
		
		mTeacherId = teacherID;
		mGrade = grade;
		mCourse = course;
		mGender = gender;
		mLocation = location;
		mTimeRange = timeRange;
		mLevelName = levelName;
	}
	
	public ArrangementOption(JSONObject jsonObject) {
		
		try {
			// A missing teacherId gives 0.
			mTeacherId = jsonObject.optInt("teacherId");
			mGrade = new IdNamePair(jsonObject.optJSONObject("grade"));
			mCourse = new IdNamePair(jsonObject.optJSONObject("course"));
			mGender = CommonUtils.getJSONString(jsonObject, "gender");
			mLocation = CommonUtils.getJSONString(jsonObject, "location");
			mTimeRange = CommonUtils.getJSONString(jsonObject, "timeRange");
			mLevelName = CommonUtils.getJSONString(jsonObject, "levelName");
			String gradeName= CommonUtils.getJSONString(jsonObject, "gradeName");
			// A null grade name is replaced by gradeName even when gradeName is itself null. An
			// empty grade name is replaced only by a non-empty gradeName. For example, grade
			// {"name":""} with gradeName "A" ends as "A".
			if (mGrade.getName() == null
					|| (mGrade.getName().length() <= 0 && gradeName != null && gradeName
							.length() > 0)) {
				mGrade.setName(gradeName);
			}

			String courseName = CommonUtils.getJSONString(jsonObject,
					"courseName");
			// Unlike the grade check, the course name changes only when courseName is non-empty,
			// whether the nested name was null or empty.
			if ((mCourse.getName() == null || mCourse.getName().length() <= 0)
					&& courseName != null && courseName.length() > 0) {
				mCourse.setName(courseName);
			}
		 
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getTeacherId() {
		return mTeacherId;
	}
	
	public IdNamePair getGrade() {
		return mGrade;
	}
	
	public IdNamePair getCourse() {
		return mCourse;
	}
	
	/**
	 * Returns "" only when no grade pair exists; otherwise it returns the pair's name, which may
	 * itself be null.
	 */
	public String getGradeName() {
		return mGrade == null ? "" : mGrade.getName();
	}
	
	public String getCourseName() {
		return mCourse == null ? "" : mCourse.getName();
	}
	
	/**
	 * For example, a null or empty gender, or one equal to NO_LIMIT, returns the fixed label;
	 * "female" is returned unchanged. The next three getters follow the same rule.
	 */
	public String getGender() {
		if (TextUtils.isEmpty(mGender) || mGender.equals(NO_LIMIT)) {
			return "不限性别";
		}
		return mGender;
	}
	
	public String getLocation() {
		if (TextUtils.isEmpty(mLocation) || mLocation.equals(NO_LIMIT)) {
			return "不限地点";
		}
		return mLocation;
	}

	public String getTimeRange() {
		if (TextUtils.isEmpty(mTimeRange) || mTimeRange.equals(NO_LIMIT)) {
			return "不限时间";
		}
		return mTimeRange;
	}

	public String getLevelName() {
		if (TextUtils.isEmpty(mLevelName) || mLevelName.equals(NO_LIMIT)) {
			return "不限等级";
		}
		return mLevelName;
	}
}
