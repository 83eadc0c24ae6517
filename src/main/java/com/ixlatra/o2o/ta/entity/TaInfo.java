/*
 * Process-wide singleton caching the TA's arrangement ids, managed teachers and default teaching
 * location, filled by one server request. fetchTaInfo sends the request through
 * TaJsonRequestManager. The success listener parses the data, and each listener broadcasts
 * TA_INFO_FETCHED with a result code before updating two flags. mIsUpdateInProcess blocks
 * overlapping fetches, and mIsUpdateSuccess records whether the last finished fetch succeeded.
 * reset puts everything back to empty, and the getters hand out the internal arrays directly.
 */
package com.ixlatra.o2o.ta.entity;

import android.content.Intent;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.CourseLocation;
import com.ixlatra.o2o.ta.TaJsonRequestManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaInfo {

	/**
	 * Created eagerly; the private constructor makes this the only instance.
	 */
	private static final TaInfo sInstance = new TaInfo();
	private int[] mOptionArrangements;
	private int[] mTeacherArrangements;
	private TaTeacher[] mTeachers;
	private CourseLocation mDefaultTeachingLocation;
	private boolean mIsUpdateSuccess = false;
	private boolean mIsUpdateInProcess = false;
	
	/**
	 * Starting from reset means the getters return zero-length arrays, not null, before any fetch
	 * completes.
	 */
	private TaInfo() {
		reset();
	}
	
	public boolean isTaInfoAlreadyUpdate(){
		return mIsUpdateSuccess;
	}

	public static TaInfo getInstance() {
		return sInstance;
	}
	
	public int[] getOptionArrangements() {
		return mOptionArrangements;
	}
	
	public int[] getTeacherArrangements() {
		return mTeacherArrangements;
	}

	public TaTeacher[] getTeachers() {
		return mTeachers;
	}
	
	/**
	 * Linear scan that returns the first teacher with a matching id. It returns null when none
	 * matches, including when the list is empty.
	 */
	public TaTeacher getTeacher(int teacherId) {
		for (TaTeacher teacher : mTeachers) {
			if (teacher.getId() == teacherId) {
				return teacher;
			}
		}
		return null;
	}

	public CourseLocation getDefaultTeachingLocation() {
		return mDefaultTeachingLocation;
	}
	
	/**
	 * Also clears the in-process flag, so a new fetch can start while an older request is still
	 * pending; that older response still writes its results when it arrives.
	 */
	public void reset() {
        mOptionArrangements = new int[0];
        mTeacherArrangements = new int[0];
		mTeachers = new TaTeacher[0];
		mDefaultTeachingLocation = null;
        mIsUpdateSuccess = false;
        mIsUpdateInProcess = false;
    }

    /**
     * Returns at once while a fetch is outstanding. The flag is set right after commit, and the
     * listeners clear it when a response or an error comes back.
     */
    public void fetchTaInfo() {
        if (mIsUpdateInProcess) {
            return;
        }
        O2OJsonRequest taInfoRequest = TaJsonRequestManager.getInstance().createTaInfoRequest(
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject json) {
                        O2OJsonResponse res = new O2OJsonResponse(json);
                        // Data is parsed before the broadcast goes out, so receivers that call the
                        // getters see the new values.
                        if (res.isSuccessful()) {
                            parseTaInfo(res.getData());
                            sendBroadcast(TaBroadcastAction.RESULT_OK, "");
                            mIsUpdateSuccess = true;
                        } else {
                            sendBroadcast(TaBroadcastAction.RESULT_FAIL, res.getMessage());
                            mIsUpdateSuccess = false;
                        }
                        mIsUpdateInProcess = false;
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error.getMessage() can be null; sendBroadcast turns that into an empty
                        // string, and the log line is skipped.
                        sendBroadcast(TaBroadcastAction.RESULT_NET_ERROR, error.getMessage());
                        mIsUpdateSuccess = false;
                        mIsUpdateInProcess = false;
                        if (error.getMessage() != null) {
                            Log.d("fetch ta info", error.getMessage());
                        }
                    }
                });
        taInfoRequest.commit();
        mIsUpdateInProcess = true;
    }

    /**
     * Each array is replaced whole, and a missing or empty array becomes zero-length. The default
     * location changes only when the key is present, so an earlier value survives a response
     * without it. A JSONException stops parsing and keeps later fields as they were, yet the
     * caller still broadcasts RESULT_OK.
     */
    private void parseTaInfo(JSONObject jsonData) {
        try {
            JSONArray optionArrangementArray = jsonData.optJSONArray("withOptionsArrangements");
            if (optionArrangementArray != null && optionArrangementArray.length() > 0) {
                mOptionArrangements = new int[optionArrangementArray.length()];
                for (int i = 0; i < optionArrangementArray.length(); i++) {
                    mOptionArrangements[i] = optionArrangementArray.getInt(i);
                }
            } else {
                mOptionArrangements = new int[0];
            }

            JSONArray teacherArrangementArray = jsonData
                    .optJSONArray("withTeacherArrangements");
            if (teacherArrangementArray != null && teacherArrangementArray.length() > 0) {
                mTeacherArrangements = new int[teacherArrangementArray.length()];
                for (int i = 0; i < mTeacherArrangements.length; i++) {
                    mTeacherArrangements[i] = teacherArrangementArray.getInt(i);
                }
            } else {
                mTeacherArrangements = new int[0];
            }

            JSONArray teacherArray = jsonData.optJSONArray("teachers");
            if (teacherArray != null && teacherArray.length() > 0) {
                mTeachers = new TaTeacher[teacherArray.length()];
                for (int i = 0; i < mTeachers.length; i++) {
                    mTeachers[i] = new TaTeacher(teacherArray.getJSONObject(i));
                }
            } else {
                mTeachers = new TaTeacher[0];
            }

            JSONObject defaultTeachingLocation = jsonData
                    .optJSONObject("defaultTeachingLocation");
            if (defaultTeachingLocation != null) {
                mDefaultTeachingLocation = new CourseLocation(defaultTeachingLocation);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every outcome uses the same action; receivers tell them apart by the result extra.
     */
    private void sendBroadcast(String result, String message) {
        Intent intent = new Intent();
        intent.setAction(TaBroadcastAction.TA_INFO_FETCHED);
        intent.putExtra(TaBroadcastAction.NET_REQUEST_RESULT, result);
        intent.putExtra(TaBroadcastAction.NET_REQUEST_RESULT_MESSAGE, message == null ? "" : message);
        AppController.getInstance().sendBroadcast(intent);
    }
}
