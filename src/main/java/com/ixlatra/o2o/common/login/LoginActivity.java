/*
 * Checks the typed phone and password, posts them through
 * O2OJsonRequestManager.createLoginRequest, and handles the answer in two callbacks on the main
 * thread. The request is committed with the activity's simple class name as its tag, which
 * onDestroy uses to cancel it. The sign-in button is disabled while the request is in flight and
 * enabled again on any answer unless the activity is already finishing. The server message or a
 * fixed string is shown on failure, and a network error string on a Volley error.
 */
package com.ixlatra.o2o.common.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.R;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;

import org.json.JSONObject;

/**
 * Sign-in screen. Extras: "phone" and "password" prefill the fields; "required" true makes Back
 * finish with RESULT_OK and "exitApp" true, so the caller closes the app. A successful sign-in is
 * stored in UserLocale, broadcast as "login" and ends with RESULT_OK.
 */
public class LoginActivity extends ActionBarActivityUMengAnalytics {

    private EditText mPhoneEdit;
    private EditText mPasswordEdit;
    private Button mSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle(R.string.login_title);

        mPhoneEdit = (EditText) findViewById(R.id.login_phone);
        mPasswordEdit = (EditText) findViewById(R.id.login_password);
        mSignInButton = (Button) findViewById(R.id.login_sign_in);
        // Prefilled only on first creation; after a recreation the EditTexts restore the text the
        // user typed.
        if (savedInstanceState == null) {
            mPhoneEdit.setText(getIntent().getStringExtra("phone"));
            mPasswordEdit.setText(getIntent().getStringExtra("password"));
        }
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelled Volley requests deliver nothing, so no callback runs on a destroyed activity.
        AppController.getInstance().cancelPendingRequests(LoginActivity.class.getSimpleName());
    }

    @Override
    public void onBackPressed() {
        // Without "required", the normal Back finishes the activity with the default
        // RESULT_CANCELED.
        if (getIntent().getBooleanExtra("required", false)) {
            Intent data = new Intent();
            data.putExtra("exitApp", true);
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void signIn() {
        // The phone is trimmed and the password is not, so spaces in a password are sent as typed.
        final String phone = mPhoneEdit.getText().toString().trim();
        String password = mPasswordEdit.getText().toString();
        // Both checks run before any request, so empty input never reaches the server.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.login_empty_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(this, R.string.login_empty_password, Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request is in flight.
        mSignInButton.setEnabled(false);
        // The phone and password are passed raw; createLoginRequest URL-encodes them.
        O2OJsonRequest request = O2OJsonRequestManager.getInstance().createLoginRequest(phone, password,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        // An answer that arrives after finish() has been called is ignored.
                        if (isFinishing()) {
                            return;
                        }
                        mSignInButton.setEnabled(true);
                        O2OJsonResponse res = new O2OJsonResponse(json);
                        if (res.isSuccessful()) {
                            // The server's phone is preferred, and the typed one is used if
                            // "phone" is absent; a missing "session" is stored as "", which
                            // isLogined treats as signed out.
                            JSONObject data = res.getData();
                            // UserLocale is written before the broadcast: its receivers read it.
                            UserLocale.getInstance().login(data.optString("phone", phone),
                                    data.optString("messageKey"), data.optString("session"));
                            sendBroadcast(new Intent("login"));
                            // Together with finish(), this is how the caller learns of the
                            // sign-in; the Back path returns RESULT_OK as well but adds "exitApp".
                            setResult(RESULT_OK);
                            finish();
                        } else if (!TextUtils.isEmpty(res.getMessage())) {
                            // The server's message is shown as it is, and the fixed string below
                            // is used only when the message is empty.
                            Toast.makeText(LoginActivity.this, res.getMessage(), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LoginActivity.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isFinishing()) {
                            return;
                        }
                        mSignInButton.setEnabled(true);
                        // Any Volley error, including a ParseError for a body that is not JSON,
                        // shows the network error string.
                        Toast.makeText(LoginActivity.this, R.string.login_network_error, Toast.LENGTH_SHORT).show();
                    }
                });
        // The same tag that onDestroy cancels.
        request.commit(LoginActivity.class.getSimpleName());
    }
}
