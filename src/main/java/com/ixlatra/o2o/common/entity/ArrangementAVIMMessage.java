package com.ixlatra.o2o.common.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IM message about one arrangement, such as
 * {"type": "choosing_success", "arrangementId": 42, "data": "..."}. The type is an
 * ArrangementStatus value. The data depends on the type: the chosen TA's message key for
 * choosing_success, and the number of TAs as text for dispatching, picking and choosing.
 */
public class ArrangementAVIMMessage extends O2OAVIMMessage {
	private int mArrangementId;
	private String mData;

	public ArrangementAVIMMessage(JSONObject jsonObject) throws JSONException {
		super(jsonObject);
		mArrangementId = jsonObject.getInt("arrangementId");
		// A number is turned into its text, and a missing data gives "".
		mData = jsonObject.optString("data");
	}

	public int getArrangementId() {
		return mArrangementId;
	}

	public String getData() {
		return mData;
	}
}
