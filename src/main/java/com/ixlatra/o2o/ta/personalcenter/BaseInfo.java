/*
 * Parses a profile JSON object into name, gender, phone and avatar URL, plus an id and a status id
 * from a nested "assistant" object. Every key is optional, and an absent key leaves its field null
 * or 0.
 */
package com.ixlatra.o2o.ta.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseInfo {

    public static final int STATUS_WORKING = 1;
    public static final int STATUS_OFF_WORK = 2;
    //data
    private String mName;
    private String mGender;
    private String mPhone;
    private String mPicUrl;
    private int mId;
    private int mStatusID;

    public BaseInfo(JSONObject data) {
        if (data != null) {
            try {
                // A JSONException from getJSONString stops the remaining reads; fields parsed
                // before it keep their values.
                if (data.has("name")) {
                    mName = CommonUtils.getJSONString(data, "name");
                }
                if (data.has("gender")) {
                    mGender = CommonUtils.getJSONString(data, "gender");
                }
                if (data.has("avatar")) {
                    mPicUrl = CommonUtils.getJSONString(data, "avatar");
                }
                if (data.has("phone")) {
                    mPhone = CommonUtils.getJSONString(data, "phone");
                }
                if (data.has("assistant")) {
                    // optJSONObject returns null when the value is not an object, and
                    // parseAssistant then does nothing.
                    JSONObject assitant_obj = data.optJSONObject("assistant");
                    parseAssistant(assitant_obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseAssistant(JSONObject data) {
        if (data != null) {
            if (data.has("id")) {
                // optInt yields 0 when the value is not a number.
                mId = data.optInt("id");
            }
            if (data.has("statusId")) {
                mStatusID = data.optInt("statusId");
            }
        }
    }

    public int getID() {
        return mId;
    }

    public int getStatusID() {
        return mStatusID;
    }

    /**
     * Lets a caller change the status locally without parsing again.
     */
    public void setStatusID(int statusID) {
        this.mStatusID = statusID;
    }

    public String getName() {
        return mName;
    }

    public String getGender() {
        // Maps "female" to 女 and "male" to 男. Any other value, null included, is returned as
        // stored.
        return "female".equals(mGender) ? "女" : "male".equals(mGender) ? "男" : mGender;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getPicUrl() {
        return mPicUrl;
    }
}
