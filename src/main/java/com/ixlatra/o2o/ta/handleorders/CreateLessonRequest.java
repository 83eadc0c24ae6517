/*
 * Keeps one shared instance that sends the lesson-creation POST and holds at most one request at a
 * time. Each call cancels the previous request and builds a new one with the arrangement id. It
 * adds each non-empty field of the params plus a fixed type, then commits. Success and error
 * callbacks go straight to the caller's listener.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.ta.TaJsonRequestManager;

import org.json.JSONObject;

public class CreateLessonRequest {
	private static CreateLessonRequest instance;

	private O2OJsonRequest jsonObjectRequest;

	private CreateLessonRequest() {
	}

	public static synchronized CreateLessonRequest getInstance() {
		if (instance == null) {
			instance = new CreateLessonRequest();
		}
		return instance;
	}

	public void request(CreateLessonParams param, final ResponseListener listener) {
		cancel();
		if (param != null) {
			// Integer.valueOf throws NumberFormatException when the arrangement id is null, empty
			// or not a number, before any field is added.
			jsonObjectRequest = TaJsonRequestManager.getInstance().createLessonRequest(
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							listener.onResponse(response);

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							listener.onErrorResponse(error);
						}
					}, Integer.valueOf(param.getArrangementId()));
			
			
			// Null or empty values are left out of the body rather than sent as empty strings.
			if(!TextUtils.isEmpty(param.getStartTime())){
				jsonObjectRequest.putPostString("startTime", param.getStartTime());
			}
			
			if(!TextUtils.isEmpty(param.getEndTime())){
				jsonObjectRequest.putPostString("endTime", param.getEndTime());
			}
			
			if(!TextUtils.isEmpty(param.getArrangementId())){
				jsonObjectRequest.putPostString("arrangementId", param.getArrangementId());
			}
			
			if(!TextUtils.isEmpty(param.getGradeId())){
				jsonObjectRequest.putPostString("gradeId", param.getGradeId());
			}
			
			if(!TextUtils.isEmpty(param.getCourseId())){
				jsonObjectRequest.putPostString("courseId", param.getCourseId());
			}
			
			if(!TextUtils.isEmpty(param.getDistrictId() ) ){
				jsonObjectRequest.putPostString("districtId", param.getDistrictId());
			}
			jsonObjectRequest.putPostString("type", "first");
			
			jsonObjectRequest.commit();
		}
	}

	/**
	 * Does nothing when no request is held. Clearing the field stops a later cancel from reaching
	 * a request already replaced or done.
	 */
	public void cancel() {
		if (jsonObjectRequest != null) {
			jsonObjectRequest.cancel();
			jsonObjectRequest = null;
		}
	}

}
