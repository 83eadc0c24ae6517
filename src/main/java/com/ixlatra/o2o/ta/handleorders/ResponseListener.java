/*
 * Callback pair for a Volley request: JSON on success, VolleyError on failure.
 */
package com.ixlatra.o2o.ta.handleorders;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface ResponseListener {
	void onResponse(JSONObject response);
	void onErrorResponse(VolleyError error);
}
