/*
 * Process-wide cache of the profile, student list and appeal list parsed from server JSON, each
 * paired with a flag saying whether it is loaded. Each Update method resets its part first, so
 * null data, a missing key or a parse error leaves that flag false. resetUpdateState clears all
 * three parts, as logout does.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoSet {
    private static final PersonalInfoSet sInstance = new PersonalInfoSet();
    private BaseInfo mBaseInfo = null;
    private InfoMyStudent[]  mMystudents;
    private InfoAppealsSet[] mAppeals;
    private boolean mIsBaseInfoUpdate = false;
    private boolean mIsStudentInfoUpdate = false;
    private boolean mIsAppealsInfoUpdate = false;

    public static PersonalInfoSet getInstance() {
        return sInstance;
    }

    public void resetUpdateState(){
        resetBaseInfo();
        resetStudentsInfo();
        resetAppealsInfo();
    }

    /**
     * Sets the loaded flag only when a "profile" object yields a non-empty name. Otherwise
     * mBaseInfo may still hold the parsed object while isBaseInfoUpdate is false, so callers check
     * the flag before reading it.
     */
    public void UpdateBaseInfo(JSONObject data) {
        resetBaseInfo();
        if (data != null) {
            JSONObject profile_obj = data.optJSONObject(PersonalJsonTag.PROFILE);
            if (profile_obj != null) {
                mBaseInfo = new BaseInfo(profile_obj);
                if (mBaseInfo !=null
                        && !TextUtils.isEmpty(mBaseInfo.getName())) {
                    mIsBaseInfoUpdate = true;
                }
            }
        }
    }
    public void resetBaseInfo(){
        mBaseInfo = null;
        mIsBaseInfoUpdate = false;
    }
    public BaseInfo getBaseInfo(){
        return mBaseInfo;
    }
    public boolean isBaseInfoUpdate(){
        return mIsBaseInfoUpdate;
    }

    /**
     * Null data or a missing "students" array leaves a zero-length array and the flag false; an
     * empty JSON array counts as loaded with no students. A JSONException from getJSONObject, such
     * as a non-object entry, stops the loop and leaves the flag false.
     */
    public void UpdateStudentsInfo(JSONObject data) {
        resetStudentsInfo();
        try {
            if (data != null) {
                JSONArray students_obj = data.optJSONArray(PersonalJsonTag.STUDENTS);
                if (students_obj != null) {
                    int size = students_obj.length();
                    mMystudents = new InfoMyStudent[size];
                    for (int i = 0; i < size; i++) {
                        mMystudents[i] = new InfoMyStudent(students_obj.getJSONObject(i));
                    }
                } else {
                    return;
                }
                mIsStudentInfoUpdate = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void resetStudentsInfo(){
        // Uses a zero-length array rather than null, so the getter returns an array after a reset.
        mMystudents = new InfoMyStudent[0];
        mIsStudentInfoUpdate = false;
    }
    public InfoMyStudent[] getStudentsInfo(){
        return mMystudents;
    }
    public boolean isStudentInfoUpdate(){
        return mIsStudentInfoUpdate;
    }

    /**
     * Follows the same rules as UpdateStudentsInfo, but reads the "lessonAppealList" array.
     */
    public void UpdateAppealsInfo(JSONObject data) {
        resetAppealsInfo();
        try {
            if (data != null) {
                JSONArray appeals_obj = data.optJSONArray(PersonalJsonTag.LESSONAPPEASLSLIST);
                if (appeals_obj != null) {
                    int size = appeals_obj.length();
                    mAppeals = new InfoAppealsSet[size];
                    for (int i = 0; i < size; i++) {
                        mAppeals[i] = new InfoAppealsSet(appeals_obj.getJSONObject(i));
                    }
                } else {
                    return;
                }
                mIsAppealsInfoUpdate = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    public void resetAppealsInfo(){
        mAppeals = new InfoAppealsSet[0];
        mIsAppealsInfoUpdate = false;
    }
    public InfoAppealsSet[] getAppealsInfo(){
        return mAppeals;
    }
    public boolean isAppealsInfoUpdate(){
        return mIsAppealsInfoUpdate;
    }

}
