/*
 * Groups an arrangement id and a teacher id, both 0 by default, with a student and an order
 * detail. The constructor creates empty parts, so the getters return non-null objects until a
 * setter stores null.
 */
package com.ixlatra.o2o.ta.personalcenter;

public class InfoPendingGrabOrderSet {
    private int mArrangementId = 0;
    private int mTeacherId = 0;
    private InfoMyStudent mStudent;
    private InfoGrabeOrderDetail mDetail;

    public InfoPendingGrabOrderSet() {
        mStudent = new InfoMyStudent();
        mDetail = new InfoGrabeOrderDetail();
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

    public InfoGrabeOrderDetail getDetail() {
        return mDetail;
    }

    public void setDetail(InfoGrabeOrderDetail detail) {
        this.mDetail = detail;
    }
}
