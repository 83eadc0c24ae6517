/*
 * Holds one student's details, filled from a JSON object or through setters. The JSON constructor
 * reads id, name, phone, gender, grade details, school name and avatar, and a null object leaves
 * everything unset. Address and the new-student flag come only from setters, which is how
 * InfoAppealsSet sets the address.
 */
package com.ixlatra.o2o.ta.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InfoMyStudent {
    private int mId;
    private String mName;
    private String mGender;
    private String mPhone;
    private String mPicUrl;
    private String mGrade;
    private String mSchool;
    private String mAddress;
    /**
     * Defaults to false and is never read from JSON.
     */
    private boolean mNewStudent;

    public InfoMyStudent(JSONObject data) {
        if (data != null) {
            try {
                // A JSONException from getJSONString stops the remaining keys; fields parsed
                // earlier keep their values.
                if (data.has("id")) {
                    // optInt gives 0 when "id" is not numeric.
                    mId = data.optInt("id");
                }
                if (data.has("name")) {
                    mName = CommonUtils.getJSONString(data, "name");
                }
                if (data.has("phone")) {
                    mPhone = CommonUtils.getJSONString(data, "phone");
                }
                // Read after the top-level phone, so a parent phone overrides it:
                // {"phone":"A","parent":{"phone":"B"}} leaves B.
                if (data.has("parent")) {
                    JSONObject parentObj = data.optJSONObject("parent");
                    // A parent that is not an object, or that has no phone, keeps the top-level
                    // phone.
                    if (parentObj != null && parentObj.has("phone")) {
                        mPhone = CommonUtils.getJSONString(parentObj, "phone");
                    }
                }
                if (data.has("gender")) {
                    mGender = CommonUtils.getJSONString(data, "gender");
                }
                if (data.has("gradeDetails")) {
                    mGrade = CommonUtils.getJSONString(data, "gradeDetails");
                }
                if (data.has("schoolName")) {
                    mSchool = CommonUtils.getJSONString(data, "schoolName");
                }
                if (data.has("avatar")) {
                    mPicUrl = CommonUtils.getJSONString(data, "avatar");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public InfoMyStudent() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getGender() {
        // Maps "female" to 女 and "male" to 男. Any other value, null included, is returned as
        // stored.
        return "female".equals(mGender) ? "女" : "male".equals(mGender) ? "男" : mGender;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        this.mPicUrl = picUrl;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        this.mGrade = grade;
    }

    public String getSchool() {
        return mSchool;
    }

    public void setSchool(String school) {
        this.mSchool = school;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public boolean isNewStudent() {
        return mNewStudent;
    }

    public void setNewStudent(boolean newStudent) {
        this.mNewStudent = newStudent;
    }
}
