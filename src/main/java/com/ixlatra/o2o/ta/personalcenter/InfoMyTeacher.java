package com.ixlatra.o2o.ta.personalcenter;

/**
 * One row of the teacher list, filled from a TaTeacher. grade holds the teacher's level name,
 * teachGrade the teacher type, course the joined grade/course names and price the price range.
 */
public class InfoMyTeacher {
    private int mId;
    private String mPicUrl;
    private String mName;
    private String mGrade;
    private String mTeachGrade;
    private String mCourse;
    private String mPhone;
    private String mPrice;

    public InfoMyTeacher() {
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getPicUrl() {
        return mPicUrl;
    }

    public void setPicUrl(String picUrl) {
        this.mPicUrl = picUrl;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getGrade() {
        return mGrade;
    }

    public void setGrade(String grade) {
        this.mGrade = grade;
    }

    public String getTeachGrade() {
        return mTeachGrade;
    }

    public void setTeachGrade(String teachGrade) {
        this.mTeachGrade = teachGrade;
    }

    public String getCourse() {
        return mCourse;
    }

    public void setCourse(String course) {
        this.mCourse = course;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        this.mPhone = phone;
    }

    public String getPrice() {
        return mPrice;
    }

    public void setPrice(String price) {
        this.mPrice = price;
    }
}
