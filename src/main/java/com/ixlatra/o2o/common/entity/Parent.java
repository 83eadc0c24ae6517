package com.ixlatra.o2o.common.entity;

import com.ixlatra.o2o.common.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The parent who placed an arrangement. Serializable because Arrangement holds one.
 */
public class Parent implements Serializable {
	private int mId;
	private String mName;
	private String mPhone;
	private String mAvatarUrl;
	private String mGender;

	public Parent(int id, String name, String phone, String avatarUrl, String gender) {
		mId = id;
		mName = name;
		mPhone = phone;
		mAvatarUrl = avatarUrl;
		mGender = gender;
	}

	/**
	 * Absent keys stay 0 or null. The nested "student" object is read by the caller, not here.
	 */
	public Parent(JSONObject jsonObject) {
		try {
			mId = jsonObject.optInt("id");
			mName = CommonUtils.getJSONString(jsonObject, "name");
			mPhone = CommonUtils.getJSONString(jsonObject, "phone");
			mAvatarUrl = CommonUtils.getJSONString(jsonObject, "avatar");
			mGender = CommonUtils.getJSONString(jsonObject, "gender");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getPhone() {
		return mPhone;
	}
}
