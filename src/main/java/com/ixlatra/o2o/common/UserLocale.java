/*
 * Lazily created singleton that reads and writes the signed-in user's phone, message key and
 * session, plus free-form customized items and a mock flag, in one private preferences file.
 * Nothing is cached in the object: every call opens the preferences through AppController, which
 * must already have run onCreate. login and logout are the only writers of the sign-in keys.
 * O2OJsonRequest.commit reads the session from here to sign each request.
 */
package com.ixlatra.o2o.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

// The signed-in user and other persisted items, kept in the SharedPreferences "o2o_user_locale" of
//   the running AppController.
public class UserLocale {

    private static final String PREFERENCES_NAME = "o2o_user_locale";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_MESSAGE_KEY = "messageKey";
    private static final String KEY_SESSION = "session";
    private static final String KEY_MOCK_TEST = "mockTest";
    /**
     * Keeps customized keys apart from the fixed ones; for example, customized item "phone" is
     * stored as "customized_phone".
     */
    private static final String KEY_CUSTOMIZED_PREFIX = "customized_";

    private static UserLocale sInstance;

    /**
     * Synchronized, so two threads that both see null still end up with one instance.
     */
    public static synchronized UserLocale getInstance() {
        if (sInstance == null) {
            sInstance = new UserLocale();
        }
        return sInstance;
    }

    private UserLocale() {
    }

    private SharedPreferences getPreferences() {
        return AppController.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLogined() {
        // An empty session, as stored when the login answer lacks one, also counts as signed out.
        return !TextUtils.isEmpty(getSession());
    }

    public String getPhone() {
        return getPreferences().getString(KEY_PHONE, null);
    }

    public String getMessageKey() {
        return getPreferences().getString(KEY_MESSAGE_KEY, null);
    }

    public String getSession() {
        return getPreferences().getString(KEY_SESSION, null);
    }

    // Stores a successful sign-in.
    public void login(String phone, String messageKey, String session) {
        // commit blocks until the values are written to storage; its result is ignored.
        getPreferences().edit()
                .putString(KEY_PHONE, phone)
                .putString(KEY_MESSAGE_KEY, messageKey)
                .putString(KEY_SESSION, session)
                .commit();
    }

    // Ends the login; the phone is kept to prefill the next sign-in.
    public void logout() {
        // After this, getSession returns null, so isLogined is false and new requests carry no
        // session header.
        getPreferences().edit()
                .remove(KEY_MESSAGE_KEY)
                .remove(KEY_SESSION)
                .commit();
    }

    public String getCustomizedItem(String key) {
        return getPreferences().getString(KEY_CUSTOMIZED_PREFIX + key, null);
    }

    public void putCustomizedItem(String key, String value) {
        getPreferences().edit().putString(KEY_CUSTOMIZED_PREFIX + key, value).commit();
    }

    // Developer mock mode, off unless the boolean "mockTest" is set in the preferences.
    public boolean isMockTest() {
        return getPreferences().getBoolean(KEY_MOCK_TEST, false);
    }
}
