/*
 * Holds one student's profile, filled either field by field or from a server JSON object read
 * through CommonUtils.getJSONString, which turns a missing key or a JSON null into a null field.
 * The grade is kept as a whole IdNamePair, but only its name is exposed.
 */
package com.ixlatra.o2o.common.entity;

import com.ixlatra.o2o.common.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A student. Serializable, so it can travel in an Intent or a Bundle.
 */
public class Student implements Serializable {
	private int mId;
	private String mName;
	private String mAvatarUrl;
	private String mPhone;
	private String mCharacteristic;
	private String mSchool;
	private IdNamePair mGrade;
	private String mGender;
	private String mDescription;
	private String mHomeAddress;

	/**
	 * Leaves every field at 0 or null, including the grade.
	 */
	public Student() {
	}

	public Student(int id, String name, String avatarUrl, String phone,
			String characteristic, String school, IdNamePair grade,
			String gender, String description, String homeAddress) {
		mId = id;
		mName = name;
		mAvatarUrl = avatarUrl;
		mPhone = phone;
		mCharacteristic = characteristic;
		mSchool = school;
		mGrade = grade;
		mGender = gender;
		mDescription = description;
		mHomeAddress = homeAddress;
	}

	/**
	 * A null object leaves every field unset. Absent keys stay 0 or null, and an absent "grade"
	 * gives a pair with a null name.
	 */
	public Student(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		try {
			mId = jsonObject.optInt("id");
			mName = CommonUtils.getJSONString(jsonObject, "name");
			mAvatarUrl = CommonUtils.getJSONString(jsonObject, "avatar");
			mPhone = CommonUtils.getJSONString(jsonObject, "phone");
			mCharacteristic = CommonUtils.getJSONString(jsonObject, "characteristic");
			mSchool = CommonUtils.getJSONString(jsonObject, "school");
			// optJSONObject gives null for an absent or non-object grade, and IdNamePair turns
			// null into id 0 with a null name.
			mGrade = new IdNamePair(jsonObject.optJSONObject("grade"));
			mGender = CommonUtils.getJSONString(jsonObject, "gender");
			mDescription = CommonUtils.getJSONString(jsonObject, "description");
			mHomeAddress = CommonUtils.getJSONString(jsonObject, "homeAddress");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getAvatarUrl() {
		return mAvatarUrl;
	}

	public String getPhone() {
		return mPhone;
	}

	public String getSchool() {
		return mSchool;
	}

	/**
	 * Gives "" only when no grade pair was set. A pair that has a null name gives null.
	 */
	public String getGradeName() {
		return mGrade == null ? "" : mGrade.getName();
	}

	public String getGender() {
		return mGender;
	}

	public String getHomeAddress() {
		return mHomeAddress;
	}
}
