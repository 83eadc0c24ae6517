package com.ixlatra.o2o.ta;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avos.avoscloud.AVOSCloud;
import com.ixlatra.o2o.common.login.LoginActivity;
import com.ixlatra.o2o.stubserver.StubServer;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.personalcenter.PersonalInfoSet;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/**
 * Runs the app as Android starts it (the manifest's TaAppController, then activities) against the
 * stand-in server, started afresh for each test, and the LeanCloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String TA_PHONE = "13800000000";
    public static final String TA_PASSWORD = "123456";

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        // The app's singletons outlive one test's Application: start each test from a fresh process state.
        ArrangementManager.getInstance().resetArrangementData();
        TaInfo.getInstance().reset();
        PersonalInfoSet.getInstance().resetUpdateState();
        server = StubServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
        AVOSCloud.reset();
    }

    /** Idles the main looper until the condition holds (Volley answers arrive through it). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in on the real sign-in screen, as MainActivity opens it. */
    protected static LoginActivity signIn(Intent loginIntent, String phone, String password) {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(com.ixlatra.o2o.common.R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(com.ixlatra.o2o.common.R.id.login_password)).setText(password);
        login.findViewById(com.ixlatra.o2o.common.R.id.login_sign_in).performClick();
        return login;
    }

    /** Starts the app signed in as the seeded TA and waits for the main screen's data. */
    protected ActivityController<MainActivity> startSignedIn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        final LoginActivity login = signIn(loginIntent, TA_PHONE, TA_PASSWORD);
        waitFor("sign-in", new Callable<Boolean>() {
            public Boolean call() { return login.isFinishing(); }
        });
        shadowOf(main.get()).receiveResult(loginIntent, Activity.RESULT_OK, null);
        waitFor("main screen data", new Callable<Boolean>() {
            public Boolean call() { return TaInfo.getInstance().isTaInfoAlreadyUpdate(); }
        });
        return main;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static void click(Activity activity, int id) {
        View v = activity.findViewById(id);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
