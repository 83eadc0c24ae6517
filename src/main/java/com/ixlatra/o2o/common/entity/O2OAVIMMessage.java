package com.ixlatra.o2o.common.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the payloads carried in the text of an IM message. The text is a JSON object, and its
 * keys decide which kind of payload it is.
 */
public abstract class O2OAVIMMessage {
	private String mType;

	protected O2OAVIMMessage(JSONObject jsonObject) {
		// optString gives "" for a missing type, so callers can compare it without a null check.
		mType = jsonObject.optString("type");
	}

	/**
	 * A message with an "arrangementId" gives an ArrangementAVIMMessage. Any other message is not
	 * known here and gives null.
	 */
	public static O2OAVIMMessage fromJSON(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null && jsonObject.has("arrangementId")) {
			return new ArrangementAVIMMessage(jsonObject);
		}
		return null;
	}

	public String getType() {
		return mType;
	}
}
