/*
 * Holds one shared instance that sends the course-time query. request builds it through
 * TaJsonRequestManager from the params, keeps it and commits it, passing success and error to the
 * caller's listener. cancel stops the kept request and forgets it.
 */
package com.ixlatra.o2o.ta.handleorders;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.ta.TaJsonRequestManager;

import org.json.JSONObject;

public class GetCourseTimeRequest {

	private static GetCourseTimeRequest instance;

	/**
	 * Only the newest request is kept, so cancel reaches that one alone.
	 */
	private O2OJsonRequest jsonObjectRequest;

	private GetCourseTimeRequest() {
	}

	public static synchronized GetCourseTimeRequest getInstance() {
		if (instance == null) {
			instance = new GetCourseTimeRequest();
		}
		return instance;
	}

	public void request(GetCourseTimeParams params,
			final ResponseListener listener) {
		// Null params send nothing, and the listener is never called.
		if (params != null) {
			jsonObjectRequest = TaJsonRequestManager.getInstance()
					.createGetCourseTimeRequest(new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							listener.onResponse(response);

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							listener.onErrorResponse(error);
						}
					}, params);
			jsonObjectRequest.commit();
		}
	}

	public void cancel() {
		if (jsonObjectRequest != null) {
			jsonObjectRequest.cancel();
			jsonObjectRequest = null;
		}
	}
}
