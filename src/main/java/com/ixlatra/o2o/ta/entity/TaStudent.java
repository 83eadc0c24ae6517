/*
 * A student who also carries a list of course names, parsed from "courses" or passed in, that can
 * be joined into one display string.
 */
package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.entity.IdNamePair;
import com.ixlatra.o2o.common.entity.Student;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaStudent extends Student {
	
	private String[] mCourses;

	/**
	 * Starts with an empty course array, so getCourseJoinString returns an empty string.
	 */
	public TaStudent() {
		mCourses = new String[0];
	}
	
	public TaStudent(int id, String name, String avatarUrl, String phone,
			String characteristic, String school, IdNamePair grade,
			String gender, String description, String homeAddress,
			String[] courses) {
		super(id, name, avatarUrl, phone, characteristic, school, grade, gender, description,
				homeAddress);
		// The array is stored as given and may be null; getCourseJoinString treats null like
		// empty.
		mCourses = courses;
	}

	/**
	 * A JSONException partway through leaves the remaining course entries null.
	 */
	public TaStudent(JSONObject jsonObject) {
		super(jsonObject);
		
		try {
			JSONArray courseArray = jsonObject.optJSONArray("courses");
			if (courseArray != null) {
				mCourses = new String[courseArray.length()];
				for (int i = 0; i < mCourses.length; i++) {
					mCourses[i] = courseArray.getString(i);
				}
			} else {
				mCourses = new String[0];
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String[] getCourses() {
		return mCourses;
	}

	
	/**
	 * The courses {"Math", "English"} give "Math／English", with a full-width slash only between
	 * names. A null or empty array gives an empty string.
	 */
	public String getCourseJoinString() {
		if (mCourses == null || mCourses.length == 0) { 
			return "";
		}
		
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(mCourses[0]);
		for (int i = 1; i < mCourses.length; i++) {
			strBuilder.append('／');
			strBuilder.append(mCourses[i]);
		}
		return strBuilder.toString();
	}
	
}
