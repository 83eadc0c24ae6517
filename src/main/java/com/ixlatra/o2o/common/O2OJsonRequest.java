/*
 * Volley request that gathers query items and form-style post fields in two builders, then is sent
 * by commit, which tags it, captures the current session and hands it to AppController's queue.
 * Volley later calls getUrl, getHeaders and getBody to build the HTTP call, so fields should be
 * added before commit. Every answer body is decoded as UTF-8 and parsed into a JSONObject for the
 * listener; a body that is not JSON reaches the error listener instead.
 */
package com.ixlatra.o2o.common;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class O2OJsonRequest extends Request<JSONObject> {

    private static final String HEADER_SESSION = "X-O2O-Session";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final String mName;
    private final Listener<JSONObject> mListener;
    /**
     * Both builders hold "key=value" pairs joined by "&", in the order they were added.
     */
    private final StringBuilder mQuery = new StringBuilder();
    private final StringBuilder mPostBody = new StringBuilder();
    /**
     * Null until commit, and getHeaders leaves out the session header while it is null.
     */
    private String mSession;

    public O2OJsonRequest(int method, String url, String name, Listener<JSONObject> listener,
            ErrorListener errorListener) {
        super(method, url, errorListener);
        mName = name;
        mListener = listener;
        // Answers depend on the signed-in TA, so none is cached.
        setShouldCache(false);
    }

    public void commit() {
        // The default tag is the name chosen by O2OJsonRequestManager, such as "login".
        commit(mName);
    }

    // The session is taken now, so a request committed just before logout still carries it.
    public void commit(String tag) {
        setTag(tag);
        mSession = UserLocale.getInstance().getSession();
        AppController.getInstance().addToRequestQueue(this);
    }

    // The value is appended as given, not URL-encoded.
    public void addQueryItem(String key, String value) {
        // For example, adding startDate=2015-03-09 and then teacherId=7 builds
        // "startDate=2015-03-09&teacherId=7".
        mQuery.append(mQuery.length() == 0 ? "" : "&").append(key).append('=').append(value);
    }

    // The value is posted as given, not URL-encoded: callers encode what needs it.
    public void putPostString(String key, String value) {
        mPostBody.append(mPostBody.length() == 0 ? "" : "&").append(key).append('=').append(value);
    }

    public void putPostInteger(String key, int value) {
        putPostString(key, String.valueOf(value));
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        if (mQuery.length() == 0) {
            return url;
        }
        // A URL that already contains "?" gets "&"; for example ".../lesson?a=1" plus "b=2" gives
        // ".../lesson?a=1&b=2".
        return url + (url.contains("?") ? "&" : "?") + mQuery;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // With no session (null or empty), the request goes out without the header, as it does for
        // login.
        if (!TextUtils.isEmpty(mSession)) {
            headers.put(HEADER_SESSION, mSession);
        }
        return headers;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mPostBody.length() == 0) {
            // A null body makes Volley send no body, as for the logout POST, which has no fields.
            return null;
        }
        // The pairs match Volley's default form-urlencoded UTF-8 content type, which this class
        // does not override.
        return mPostBody.toString().getBytes(UTF_8);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded as UTF-8 whatever charset the response headers name.
            String body = new String(response.data, UTF_8);
            return Response.success(new JSONObject(body), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            // A body that is not a JSON object becomes a ParseError for the error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley delivers on the main thread, so listeners can touch views directly.
        mListener.onResponse(response);
    }
}
