/*
 * Plain holder for a lesson's grade, course, teacher, start, duration, address and price. The JSON
 * constructor ignores its argument, so values arrive through setters, as InfoAppealsSet supplies
 * them. Strings stay null and numbers stay 0 until they are set.
 */
package com.ixlatra.o2o.ta.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONObject;

public class InfoAppealDetail {
    private String mGrade;
    private String mCourse;
    private String mTeacheName;
    private String mStartDate;
    private String mStartTime;
    /**
     * Kept as text, as InfoAppealsSet passes it from the "hours" key.
     */
    private String mDuration;
    private String mAddress;
    private int mPrice = 0;
    private long mCourseStartTime = 0;

    /**
     * The argument is not read; the object starts as empty as the no-argument one.
     */
    public InfoAppealDetail(JSONObject data) {
    }

    public InfoAppealDetail() {
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        this.mGrade = grade;
    }

    public String getCourse() {
        return mCourse;
    }

    public void setCourse(String course) {
        this.mCourse = course;
    }

    public String getTeacheName() {
        return mTeacheName;
    }

    public void setTeacheName(String teacheName) {
        this.mTeacheName = teacheName;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        this.mStartDate = startDate;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        this.mStartTime = startTime;
    }

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        this.mDuration = duration;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        this.mAddress = address;
    }

    public int getPrice() {
        return mPrice;
    }

    public void setPrice(int price) {
        this.mPrice = price;
    }

    public long getCourseStartTime() {
        return mCourseStartTime;
    }

    //process course start time in millisecond time zone utc
    public void setCourseStartTime(long utcInMillisecond) {
        // Stores the raw time and derives both display strings from it together. They stay
        // consistent until setStartDate or setStartTime overwrites one of them.
        mCourseStartTime = utcInMillisecond;
        mStartDate = CommonUtils.utcMillisecondFormat(utcInMillisecond, "yyyy-MM-dd");
        mStartTime = CommonUtils.utcMillisecondFormat(utcInMillisecond, "HH:mm");
    }
}
