/*
 * Plain holder for an order request's grade, course, time slot, teacher grade and teacher gender.
 * The JSON constructor ignores its argument, so every field stays null until its setter runs.
 */
package com.ixlatra.o2o.ta.personalcenter;

import org.json.JSONObject;

public class InfoGrabeOrderDetail {
    private String mGrade;
    private String mCourse;
    private String mTimeSlot;
    private String mTeacherGrade;
    /**
     * Stored and returned as given; unlike the student and profile getters, this one does no
     * gender mapping.
     */
    private String mTeachGender;

    public InfoGrabeOrderDetail(JSONObject data) {

    }

    public InfoGrabeOrderDetail() {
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

    public String getTimeSlot() {
        return mTimeSlot;
    }

    public void setTimeSlot(String timeSlot) {
        this.mTimeSlot = timeSlot;
    }

    public String getTeacherGrade() {
        return mTeacherGrade;
    }

    public void setTeacherGrade(String teacherGrade) {
        this.mTeacherGrade = teacherGrade;
    }

    public String getTeachGender() {
        return mTeachGender;
    }

    public void setTeachGender(String teachGender) {
        this.mTeachGender = teachGender;
    }
}
