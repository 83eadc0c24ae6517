package com.ixlatra.o2o.common.entity;

import com.ixlatra.o2o.common.CommonUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An id with its display name, such as a grade, a course or an arrangement type.
 */
public class IdNamePair implements Serializable {
	private int mId;
	private String mName;

	public IdNamePair(int id, String name) {
		mId = id;
		mName = name;
	}

	/**
	 * A null object gives id 0 and a null name, so callers always get a usable pair.
	 */
	public IdNamePair(JSONObject jsonObject) {
		if (jsonObject == null) {
			return;
		}
		try {
			mId = jsonObject.optInt("id");
			mName = CommonUtils.getJSONString(jsonObject, "name");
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

	public void setName(String name) {
		mName = name;
	}
}
