/*
 * Runs the TA app under Robolectric. Building MainActivity with nobody signed in must start the
 * sign-in screen for a result, and the tests sign in through that screen with wrong, empty and
 * correct fields. Each test hands the sign-in result back to MainActivity itself with
 * receiveResult. Checks on the server's answers poll through waitFor, and screenshot draws the
 * window under native graphics into PNG files.
 */
package com.ixlatra.o2o.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.login.LoginActivity;
import com.ixlatra.o2o.ta.entity.ArrangementManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Start-up and sign-in, also the README's start command: writes target/screens/login.png and
 * target/screens/main.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTestBase {

    @Test
    public void startSignInAndFillMainScreen() throws Exception {
        // Push channels subscribed and saved, nobody signed in yet.
        assertEquals(Arrays.asList("android", "ta", "ta_1.0"), new ArrayList<String>(PushService.getSubscribedChannels()));
        // AVInstallation keeps the channel set as of its last save, so equality means nothing was
        // subscribed after that save.
        assertEquals(PushService.getSubscribedChannels(),
                AVInstallation.getCurrentInstallation().getSavedChannels());

        // Not signed in, MainActivity opens the sign-in screen.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // This is null if MainActivity started nothing for a result, and then the test fails here.
        // The same intent is reused for every sign-in attempt below.
        Intent loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());

        final LoginActivity wrong = signIn(loginIntent, TA_PHONE, "wrong");
        // The refusal comes back asynchronously. The expected text is the message
        // ServerState.login gives for a wrong phone/password pair.
        waitFor("refusal", new Callable<Boolean>() {
            public Boolean call() { return "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()); }
        });
        // A refused attempt must leave the sign-in screen open and nobody logged in.
        assertTrue(!wrong.isFinishing() && !UserLocale.getInstance().isLogined());
        screenshot(wrong, "login.png");

        final LoginActivity login = signIn(loginIntent, TA_PHONE, TA_PASSWORD);
        // The sign-in screen finishing is the only signal polled for success. The result code is
        // checked afterwards.
        waitFor("sign-in", new Callable<Boolean>() {
            public Boolean call() { return login.isFinishing(); }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        String messageKey = UserLocale.getInstance().getMessageKey();
        // UserLocale keeps the messageKey that the login answer carries for the signed-in TA.
        assertEquals(server.messageKey(1), messageKey);
        // The "login" broadcast opened the TA's IM client and subscribed its channel.
        assertTrue(AVIMClient.getInstance(messageKey).isOpened());
        // The stub reports a client as opened when open was called on it after any close.
        assertTrue(PushService.getSubscribedChannels().contains(messageKey));

        // The main screen fills from the server.
        shadowOf(main.get()).receiveResult(loginIntent, Activity.RESULT_OK, null);
        // Robolectric does not return a started activity's result by itself, so receiveResult
        // above plays that part. Both counts must reach 2 before the action bar is read.
        waitFor("lists and profile", new Callable<Boolean>() {
            public Boolean call() {
                return ArrangementManager.getInstance().getSearchArrangementCount() == 2
                        && ArrangementManager.getInstance().getGrabPendingArrangementCount() == 2;
            }
        });
        View bar = ((AppCompatActivity) main.get()).getSupportActionBar().getCustomView();
        // The search tab label includes the search count, 2 here.
        assertEquals("查单(2)", ((TextView) bar.findViewById(R.id.search)).getText().toString());
        screenshot(main.get(), "main.png");
    }

    @Test
    public void signInRefusesEmptyFieldsAndBackClosesTheApp() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;

        LoginActivity login = signIn(loginIntent, "", TA_PASSWORD);
        // The toast is read with no waitFor, so this refusal must be raised synchronously by
        // signIn.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // The activity returned by this second attempt is not kept, so the check below covers only
        // the first one.
        signIn(loginIntent, TA_PHONE, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        // This runs anything posted to the main looper before the state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(!login.isFinishing() && !UserLocale.getInstance().isLogined());

        // Back on the required sign-in closes the app.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // The sign-in screen's own result code and intent are forwarded, and that makes
        // MainActivity finish as well.
        shadowOf(main.get()).receiveResult(loginIntent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        assertTrue(main.get().isFinishing());
    }

    /**
     * The root view must already be laid out, because Bitmap.createBitmap throws for a width or
     * height of zero.
     */
    private static void screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the working directory. mkdirs simply returns false when the
        // folder already exists.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless, so the quality of 100 has no effect.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
