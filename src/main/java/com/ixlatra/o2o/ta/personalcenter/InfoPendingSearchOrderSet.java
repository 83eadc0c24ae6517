/*
 * Groups an arrangement id and a teacher id, both 0 by default, with a student and an
 * InfoMyTeacher. Both parts start as fresh empty objects that callers can fill at once. setStudent
 * and setTeacher replace them outright.
 */
package com.ixlatra.o2o.ta.personalcenter;

public class InfoPendingSearchOrderSet {
    private int mArrangementId = 0;
    private int mTeacherId = 0;
    private InfoMyStudent mStudent;
    private InfoMyTeacher mTeacher;

    public InfoPendingSearchOrderSet() {
        mStudent = new InfoMyStudent();
        mTeacher = new InfoMyTeacher();
    }

    public int getArrangementId() {
        return mArrangementId;
    }

    public void setArrangementId(int arrangementId) {
        this.mArrangementId = arrangementId;
    }

    public int getTeacherId() {
        return mTeacherId;
    }

    public void setTeacherId(int teacherId) {
        this.mTeacherId = teacherId;
    }

    public InfoMyStudent getStudent() {
        return mStudent;
    }

    public void setStudent(InfoMyStudent student) {
        this.mStudent = student;
    }

    public InfoMyTeacher getTeacher() {
        return mTeacher;
    }

    public void setTeacher(InfoMyTeacher teacher) {
        this.mTeacher = teacher;
    }
}
