/*
 * Turns a server payload into a list of candidate teachers plus one arrangement record, or holds
 * both as passed in. The JSON constructor first reads the "teachers" array into OptionTeacher
 * objects. It then joins the top-level "status" with the "info" object to build the Arrangement. A
 * JSONException is printed and swallowed, so an instance can be left partly filled. getStatus
 * reports INVALID whenever no arrangement was built.
 */
package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.entity.IdNamePair;
import com.ixlatra.o2o.common.entity.Parent;
import com.ixlatra.o2o.common.entity.Teacher;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrangementPickingDetail {
	private OptionTeacher[] mTeachers;
	private Arrangement mInfo;
	
	public ArrangementPickingDetail(OptionTeacher[] teachers, Arrangement info) {
		mTeachers = teachers;
		mInfo = info;
	}
	
	/**
	 * If getJSONObject(i) throws partway through, mTeachers keeps its full length with null
	 * entries after the failure, and mInfo is left null.
	 */
	public ArrangementPickingDetail(JSONObject jsonData) {
		try {
			JSONArray teacherArray = jsonData.optJSONArray("teachers");
			if (teacherArray != null) {
				mTeachers = new OptionTeacher[teacherArray.length()];
				for (int i = 0; i < mTeachers.length; i++) { 
					mTeachers[i] = new OptionTeacher(teacherArray.getJSONObject(i));
				}
			} else {
				mTeachers = new OptionTeacher[0];
			}
			
			// The status is read from the top level, not from "info", and is handed to
			// buildeArrangement alongside the info object.
			String statusName = CommonUtils.getJSONString(jsonData, "status");
			JSONObject infoObject = jsonData.optJSONObject("info");
			// Without "info", mInfo stays null; getInfo then returns null and getStatus falls back
			// to INVALID.
			if (infoObject != null) {
				mInfo = buildeArrangement(statusName, infoObject);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Missing numeric or boolean keys read as 0 or false through optInt and optBoolean. Parent,
	 * student and options stay null when their objects are absent, so the Arrangement can carry
	 * nulls for any of them.
	 */
	private Arrangement buildeArrangement(String statusName, JSONObject infoObject) throws JSONException {
		int arrangementId = infoObject.optInt("id");
		ArrangementStatus status = ArrangementStatus.fromString(statusName);
		JSONObject typeObject = infoObject.optJSONObject("type");			
		IdNamePair type = new IdNamePair(typeObject);
		int finalTeacherId = infoObject.optInt("finalTeacherId");
		Calendar createTime = CommonUtils.getJSONUTCTime(infoObject, "createTime");
		Parent parent = null;
		JSONObject parentObject = infoObject.optJSONObject("parent");
		if (parentObject != null) {
			parent = new Parent(parentObject);
		}
		TaStudent student = null;
		JSONObject studentObject = infoObject.optJSONObject("student");
		if (studentObject != null) {
			student = new TaStudent(studentObject);
		}
		boolean isNewStudent = infoObject.optBoolean("isNewStudent");
		ArrangementOption options = null;
		JSONObject optionsObject = infoObject.optJSONObject("arrangementOptions");
		if (optionsObject != null) {
			options = new ArrangementOption(optionsObject);
		}
		return new Arrangement(arrangementId, status, type, finalTeacherId, createTime, parent, student, options, isNewStudent);
	}
	
	public Arrangement getInfo() {
		return mInfo;
	}
	
	public ArrangementStatus getStatus() {
		return mInfo == null ? ArrangementStatus.INVALID : mInfo.getStatus();
	}
	
	public OptionTeacher[] getTeachers() {
		return mTeachers;
	}
	
	/**
	 * One candidate teacher in the picking list; any field whose key is absent keeps its default
	 * of 0, null or false.
	 */
	public static class OptionTeacher {
		
		private int mId;
		private Teacher mUser;
		private String mTeachingStartYear;
		private String mTopEducationExperience;
		private String mTeachingIdentity;
		private String mCollege;
		private String mMajor;
		private boolean mIsNew;
		
		public OptionTeacher(JSONObject jsonObject) {
			try {
				// getInt runs only when "id" exists, so a missing id leaves 0 rather than
				// throwing; a present but non-numeric id throws, and every later field stays
				// unset.
				if (jsonObject.has("id")) {
					mId = jsonObject.getInt("id");
				}
				JSONObject teacherObject = jsonObject.optJSONObject("user");
				if (teacherObject != null) {
					mUser = new Teacher(teacherObject);
				}
				mTeachingStartYear = CommonUtils.getJSONString(jsonObject, "teachingStartYear");
				mTopEducationExperience = CommonUtils.getJSONString(jsonObject, "topEducationExperience");
				mTeachingIdentity = CommonUtils.getJSONString(jsonObject, "teachingIdentity");
				mCollege = CommonUtils.getJSONString(jsonObject, "college");
				mMajor = CommonUtils.getJSONString(jsonObject, "major");
				mIsNew = jsonObject.optBoolean("isNew");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		public int getId() {
			return mId;
		}

		public Teacher getUser() {
			return mUser;
		}

		public String getTeachingStartYear() {
			return mTeachingStartYear;
		}

		public String getTopEducationExperience() {
			return mTopEducationExperience;
		}

		public String getTeachingIdentity() {
			return mTeachingIdentity;
		}

		public String getCollege() {
			return mCollege;
		}

		public String getMajor() {
			return mMajor;
		}
		
		public boolean isNew() {
			return mIsNew;
		}
	}	
}
