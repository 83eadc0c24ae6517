package com.ixlatra.o2o.common;

import org.json.JSONObject;

// The server's answer: {"status": 1 on success else 0, "message": "...", "data": {...}}.
public class O2OJsonResponse {

    private JSONObject mRaw;

    public O2OJsonResponse(JSONObject raw) {
        mRaw = raw != null ? raw : new JSONObject();
    }

    public boolean isSuccessful() {
        return mRaw.optInt("status") == 1;
    }

    // Never null: an empty object when the answer has no data.
    public JSONObject getData() {
        JSONObject data = mRaw.optJSONObject("data");
        return data != null ? data : new JSONObject();
    }

    // Never null: "" when the answer has no message.
    public String getMessage() {
        return mRaw.optString("message");
    }
}
