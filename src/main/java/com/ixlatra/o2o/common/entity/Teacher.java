/*
 * Teacher data, filled from positional arguments or from a server JSON object with the same
 * optional-key reading as the other entity classes. The gender is stored, but no getter reads it.
 */
package com.ixlatra.o2o.common.entity;

import com.ixlatra.o2o.common.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A teacher. Serializable, like TaTeacher which extends it.
 */
public class Teacher implements Serializable {
	private int mId;
	private String mName;
	private String mPhone;
	private String mTeacherType;
	private String mAvatarUrl;
	private String mGender;

	public Teacher(int id, String name, String phone, String teacherType,
			String avatarUrl, String gender) {
		mId = id;
		mName = name;
		mPhone = phone;
		mTeacherType = teacherType;
		mAvatarUrl = avatarUrl;
		mGender = gender;
	}

	/**
	 * Absent keys stay 0 or null.
	 */
	public Teacher(JSONObject jsonObject) {
		try {
			// optInt gives 0 for a missing key and also parses numeric text such as "12".
			mId = jsonObject.optInt("id");
			// Null for a missing "name" or a JSON null.
			mName = CommonUtils.getJSONString(jsonObject, "name");
			mPhone = CommonUtils.getJSONString(jsonObject, "phone");
			mTeacherType = CommonUtils.getJSONString(jsonObject, "teacherType");
			mAvatarUrl = CommonUtils.getJSONString(jsonObject, "avatar");
			mGender = CommonUtils.getJSONString(jsonObject, "gender");
		} catch (JSONException e) {
			// On an exception, the fields read so far are kept and the rest stay 0 or null.
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getTeacherType() {
		return mTeacherType;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}
}
