package com.ixlatra.o2o.common.entity;

import com.ixlatra.o2o.common.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A teaching place. Serializable because TaTeacher holds one. The id is the district id sent when a
 * lesson is created.
 */
public class CourseLocation implements Serializable {
	private int mId;
	private String mSchoolName;

	public CourseLocation(JSONObject jsonObject) throws JSONException {
		mId = jsonObject.optInt("id");
		mSchoolName = CommonUtils.getJSONString(jsonObject, "schoolName");
	}

	public int getId() {
		return mId;
	}

	public String getSchoolName() {
		return mSchoolName;
	}
}
