/*
 * Callbacks a host activity implements so that personal-center fragments can set its title, dial a
 * phone, report appeal actions and forward item selections.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.os.Bundle;

public interface FragmentEventListener {
    public void onSetActionbarTitle(int resId);

    public void onSetActionbarStrTitle(String title);

    public void onDialPhone(String phone);

    public void onSubmitAppealReason();

    public void onAgreeAppeal(long appealId);

    public void onTeacherItemClicked(int teacherId, String teachGrade, String teachCourse);

    public void onMainItemSelected(Bundle res);
}
