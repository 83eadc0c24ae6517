/*
 * Holds an appeal's id, creation time, status text, result text, state, status id and code, all
 * filled through setters. The string fields start as empty strings, so their getters return ""
 * rather than null until a setter stores something else.
 */
package com.ixlatra.o2o.ta.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONObject;

public class InfoAppealResult {
    private long mAppealID = 0;
    private String mDate = "";
    private String mTime = "";
    //utc time in ms
    private long mIntTime = 0;
    private String mAppealState = "";
    private String mAppealResult = "";
    private String mAppealCode = "";
    /**
     * Set only through setState; InfoAppealsSet fills mStatusId but not this field.
     */
    private int mState;
    private int mStatusId;

    /**
     * Does not read its argument.
     */
    public InfoAppealResult(JSONObject data) {
    }

    public InfoAppealResult() {
    }

    public long getAppealID() {
        return mAppealID;
    }

    public void setAppealID(long appealID) {
        this.mAppealID = appealID;
    }

    public String getDate() {
        return mDate;
    }

    public String getTime() {
        return mTime;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        this.mState = state;
    }

    public long getIntTime() {
        return mIntTime;
    }

    public void setIntTime(long intTime) {
        this.mIntTime = intTime;
        // No setter exists for the date and time strings, so they change only when the raw time is
        // set.
        mDate = CommonUtils.utcMillisecondFormat(intTime, "yyyy-MM-dd");
        mTime = CommonUtils.utcMillisecondFormat(intTime, "HH:mm");
    }

    public String getAppealState() {
        return mAppealState;
    }

    public void setAppealState(String appealState) {
        this.mAppealState = appealState;
    }

    public String getAppealResult() {
        return mAppealResult;
    }

    public void setAppealResult(String appealResult) {
        this.mAppealResult = appealResult;
    }

    public int getStatusId() {
        return mStatusId;
    }

    public void setStatusId(int statusId) {
        this.mStatusId = statusId;
    }

    public String getAppealCode() {
        return mAppealCode;
    }

    public void setAppealCode(String appealCode) {
        this.mAppealCode = appealCode;
    }
}
