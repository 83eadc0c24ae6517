/*
 * A single process-wide object that posts an order cancellation and forwards the result to a
 * ResponseListener. Each new call cancels the previous pending request, so at most one is
 * outstanding through this object.
 */
package com.ixlatra.o2o.ta.handleorders;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.ta.TaJsonRequestManager;

import org.json.JSONObject;

public class CancelOrdersRequest {
	
	private O2OJsonRequest jsonObjectRequest;
	private static CancelOrdersRequest instance;
	
	private CancelOrdersRequest() {
	}
	
	/**
	 * Synchronized, so two threads cannot both create the instance.
	 */
	public synchronized static CancelOrdersRequest getInstance() {
		if (instance == null) {
			instance = new CancelOrdersRequest();
		}
		return instance;
	}
	
	public void request(int arrangementId, String reason, final ResponseListener listener) {
		// Cancelling first means a repeated tap leaves only the latest request able to deliver
		// callbacks.
		cancel();
		jsonObjectRequest = TaJsonRequestManager.getInstance().createCancelOrdersRequest(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				listener.onResponse(response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onErrorResponse(error);
			}

		}, arrangementId);
		// The arrangement id is given to the request factory, while the reason goes in the POST
		// body under "reason".
		jsonObjectRequest.putPostString("reason", reason);
		jsonObjectRequest.commit();
	}
	
	public void cancel() {
		if (jsonObjectRequest != null) {
			jsonObjectRequest.cancel();
			jsonObjectRequest = null;
		}
	}

}
