/*
 * Splits one flat appeal JSON object into three parts: the student, the lesson detail and the
 * appeal result. Both constructors run init first, so every setter call below lands on a fresh
 * object. Each key is optional, and an absent key leaves that part's default. The setters can
 * later replace any part, including with null, which the getters then return.
 */
package com.ixlatra.o2o.ta.personalcenter;

import com.ixlatra.o2o.common.CommonUtils;

import org.json.JSONObject;

public class InfoAppealsSet {
    private InfoMyStudent mStudent;
    private InfoAppealDetail mAppealDetail;
    private InfoAppealResult mAppealResult;

    public InfoAppealsSet(JSONObject data) {
        init();
        if (data != null) {
            try {
                // Student name and phone come from top-level keys here, not through
                // InfoMyStudent's own JSON parser.
                if (data.has("studentName")) {
                    mStudent.setName(CommonUtils.getJSONString(data, "studentName"));
                }
                if (data.has("phone")) {
                    mStudent.setPhone(CommonUtils.getJSONString(data, "phone"));
                }
                // The student address comes from "arrangementLocation", while the lesson address
                // below comes from "lessonLocation".
                if (data.has("arrangementLocation")) {
                    mStudent.setAddress(CommonUtils.getJSONString(data, "arrangementLocation"));
                }
                if (data.has("gradeName")) {
                    mAppealDetail.setGrade(CommonUtils.getJSONString(data, "gradeName"));
                }
                if (data.has("courseName")) {
                    mAppealDetail.setCourse(CommonUtils.getJSONString(data, "courseName"));
                }
                if (data.has("teacherName")) {
                    mAppealDetail.setTeacheName(CommonUtils.getJSONString(data, "teacherName"));
                }
                if (data.has("actualStartTime")) {
                    // Passing the raw time also fills the detail's date and time strings.
                    mAppealDetail.setCourseStartTime(data.optLong("actualStartTime"));
                }
                if (data.has("hours")) {
                    mAppealDetail.setDuration(CommonUtils.getJSONString(data, "hours"));
                }
                if (data.has("lessonLocation")){
                    mAppealDetail.setAddress(CommonUtils.getJSONString(data,"lessonLocation"));
                }
                if (data.has("price")) {
                    mAppealDetail.setPrice(data.optInt("price"));
                }

                // getLong throws when "id" or "createdTime" is not numeric. The catch then skips
                // every later key, and fields parsed before the failure stay set.
                if (data.has("id")) {
                    mAppealResult.setAppealID(data.getLong("id"));
                }
                if (data.has("createdTime")) {
                    // Also derives the result's date and time strings.
                    mAppealResult.setIntTime(data.getLong("createdTime"));
                }
                if (data.has("lessonAppealStatus")) {
                    mAppealResult.setAppealState(CommonUtils.getJSONString(data, "lessonAppealStatus"));
                }
                if (data.has("lessonAppealResult")) {
                    mAppealResult.setAppealResult(CommonUtils.getJSONString(data, "lessonAppealResult"));
                }
                if (data.has("lessonAppealStatusId")) {
                    // optInt gives 0 for a non-numeric status id instead of throwing like getLong
                    // above.
                    mAppealResult.setStatusId(data.optInt("lessonAppealStatusId"));
                }
                if (data.has("appealCode")) {
                    mAppealResult.setAppealCode(CommonUtils.getJSONString(data, "appealCode"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public InfoAppealsSet() {
        init();
    }

    public InfoMyStudent getStudent() {
        return mStudent;
    }

    public void setStudent(InfoMyStudent student) {
        this.mStudent = student;
    }

    public InfoAppealDetail getAppealDetail() {
        return mAppealDetail;
    }

    public void setAppealDetail(InfoAppealDetail appealDetail) {
        this.mAppealDetail = appealDetail;
    }

    public InfoAppealResult getAppealResult() {
        return mAppealResult;
    }

    public void setAppealResult(InfoAppealResult appealResult) {
        this.mAppealResult = appealResult;
    }

    /**
     * Replaces all three parts with empty objects.
     */
    private void init() {
        mStudent = new InfoMyStudent();
        mAppealDetail = new InfoAppealDetail();
        mAppealResult = new InfoAppealResult();
    }
}
