/*
 * Factory for the O2OJsonRequests the apps send, each with a URL of the form "<base URL>/<service
 * version>/<path>" and a fixed name that becomes its default tag. The single instance is installed
 * through AppController.initializeRequestManager, and initialize must run before any create
 * method, because the URLs are built from the fields it sets. mAppName is posted with login and is
 * not assigned in this class, so it has to be set before createLoginRequest.
 */
package com.ixlatra.o2o.common;

import android.content.res.Resources;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;

import org.json.JSONObject;

public class O2OJsonRequestManager {

    /**
     * Set only by AppController.initializeRequestManager.
     */
    protected static O2OJsonRequestManager sInstance;

    protected String mBaseUrl;
    /**
     * For example, base B and version 2 give "B/2/lesson" for the lesson list.
     */
    protected int mServiceVersion;
    protected String mAppName;

    public static O2OJsonRequestManager getInstance() {
        return sInstance;
    }

    /**
     * Protected, so instances come from subclasses or from this package.
     */
    protected O2OJsonRequestManager() {
    }

    // A null configObject means the server address of the app's resources (res/values/config.xml);
    //   otherwise its "baseUrl" and "serviceVersion" replace them.
    public void initialize(JSONObject configObject) {
        Resources resources = AppController.getInstance().getResources();
        // The resource values are read first so that a config object without one of the keys keeps
        // them.
        mBaseUrl = resources.getString(R.string.o2o_server_base_url);
        mServiceVersion = resources.getInteger(R.integer.o2o_service_version);
        if (configObject != null) {
            mBaseUrl = configObject.optString("baseUrl", mBaseUrl);
            // optInt also falls back to the resource value when "serviceVersion" is not a number.
            mServiceVersion = configObject.optInt("serviceVersion", mServiceVersion);
        }
    }

    // The phone and password are URL-encoded here, as the request posts its fields as given.
    public O2OJsonRequest createLoginRequest(String phone, String password,
            Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = String.format("%s/%d/user/login", mBaseUrl, mServiceVersion);
        // LoginActivity commits this request with its own tag instead of "login".
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url, "login", listener, errorListener);
        request.putPostString("phone", CommonUtils.URLEncode(phone));
        request.putPostString("password", CommonUtils.URLEncode(password));
        // URLEncoder.encode throws a NullPointerException for a null text, so a null app name
        // fails here.
        request.putPostString("appName", CommonUtils.URLEncode(mAppName));
        return request;
    }

    public O2OJsonRequest createUseProFileRequest(Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = String.format("%s/%d/user/profile", mBaseUrl, mServiceVersion);
        // A GET with no fields; the session header is the only thing that tells the server which
        // user is meant.
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "userProfile", listener, errorListener);
        return request;
    }

    public O2OJsonRequest createLoginOutRequest(Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = String.format("%s/%d/user/logout", mBaseUrl, mServiceVersion);
        // No post fields, so getBody returns null and the POST has no body.
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.POST, url, "logout", listener, errorListener);
        return request;
    }

    // Callers add startDate, endDate (yyyy-MM-dd) and teacherId with addQueryItem.
    public O2OJsonRequest createListLessonRequest(Listener<JSONObject> listener, ErrorListener errorListener) {
        String url = String.format("%s/%d/lesson", mBaseUrl, mServiceVersion);
        O2OJsonRequest request = new O2OJsonRequest(Request.Method.GET, url, "listLesson", listener, errorListener);
        return request;
    }
}
