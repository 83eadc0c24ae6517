/*
 * Drives the signed-in main screen under Robolectric through back-press exit, tab switching, the
 * duty-status head icon, the first-run hint overlay, new-offer notifications and push-channel
 * subscriptions after signing out and in again. Each test starts from startSignedIn and then
 * either runs the main looper or polls with waitFor, because server answers and IM broadcasts
 * arrive asynchronously. New offers are injected by deliver, which hands a JSON message to
 * AVIMClient under the TA's message key taken from server. Small helpers read back what the screen
 * shows: toast text, tab text colours, the resource id of the action-bar drawable, and views added
 * to the window manager.
 */
package com.ixlatra.o2o.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.im.v2.AVIMClient;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.login.LoginActivity;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.personalcenter.PersonalCenterActivity;
import com.ixlatra.o2o.ta.personalcenter.PersonalInfoSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

/** The main screen's shell: exit, tabs, status icon, first-run hint, notifications,
 * push channels after signing out and in again. */
public class MainShellTest extends AppTestBase {

    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = startSignedIn().get();
        String again = main.getString(R.string.finish_again);

        // The first press only shows the press-again toast; the activity keeps running.
        pressBack(main);
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // A second press after more than 2 s (wall clock) only asks again.
        Thread.sleep(2100);
        // Clearing the recorded toasts makes the next assertion prove that a fresh toast was
        // shown, rather than finding the earlier one still latest.
        ShadowToast.reset();
        pressBack(main);
        assertEquals(again, ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // This third press comes right after the second, inside the two-second window, so this
        // time the activity finishes.
        pressBack(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void tabsSwitchByTapAndSwipeAndCountTitles() {
        final MainActivity main = startSignedIn().get();
        View bar = main.getSupportActionBar().getCustomView();
        final TextView grab = (TextView) bar.findViewById(R.id.grab);
        TextView search = (TextView) bar.findViewById(R.id.search);
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
        // The grab title carries the offer count, and no offer has arrived yet, so it reads zero.
        assertEquals("抢单(0)", grab.getText().toString());

        search.performClick();
        // Search maps to pager page 1 and grab to page 0; each tap must move the pager and swap
        // the two text colours.
        assertEquals(1, pager.getCurrentItem());
        assertSelected(main, search, grab);

        grab.performClick();
        assertEquals(0, pager.getCurrentItem());
        assertSelected(main, grab, search);

        pager.setCurrentItem(1);          // what a swipe ends in
        assertSelected(main, search, grab);
        pager.setCurrentItem(0);
        assertSelected(main, grab, search);

        // A new offer's count broadcast updates the grab title.
        deliver(3001);
        // The count broadcast is handled asynchronously, so the title is polled until delivering
        // offer 3001 has raised the count from 0 to 1.
        waitFor("grab title", new Callable<Boolean>() {
            public Boolean call() { return "抢单(1)".equals(grab.getText().toString()); }
        });
    }

    @Test
    public void statusIconFollowsDutyStatusAndOpensPersonalCentre() {
        final MainActivity main = startSignedIn().get();
        // The head icon is checked only after the profile has loaded, so the on-duty icon is
        // asserted against loaded data.
        waitFor("profile", new Callable<Boolean>() {
            public Boolean call() { return PersonalInfoSet.getInstance().isBaseInfoUpdate(); }
        });
        assertEquals(R.drawable.personal_head, headOf(main));

        click(main, R.id.personal_center);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalCenterActivity.class.getName(), intent.getComponent().getClassName());
        // The centre is built from the very intent the main screen started, so it receives the
        // same extras.
        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class, intent).setup().get();
        waitFor("profile in the personal centre", new Callable<Boolean>() {
            public Boolean call() { return PersonalInfoSet.getInstance().isBaseInfoUpdate(); }
        });

        click(centre, R.id.log_work_btn);     // off duty
        // The main screen's icon changes only after the server has answered the toggle, hence the
        // poll; the server then holds status id 2 for the TA with id 1.
        waitFor("inactive head", new Callable<Boolean>() {
            public Boolean call() { return headOf(main) == R.drawable.inactive_personal_head; }
        });
        assertEquals(2, server.taStatusId(1));
    }

    @Test
    public void firstRunHintShownOnceAndRemovedByTouchOrAfterFiveSecondsOrWithItsActivity() {
        MainActivity main = startSignedIn().get();
        View hint = hint();
        assertNotNull(hint);
        // Idling 4900 ms and then 200 ms more straddles the five-second timer: the hint is still
        // attached at 4.9 s and gone by 5.1 s.
        idleFor(4900);
        assertTrue(hint.isAttachedToWindow());
        idleFor(200);
        assertNull(hint());
        assertFalse(hint.isAttachedToWindow());

        // Not shown again on the next start.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(hint());

        // On a fresh install's first start, a touch removes it (and the timer no longer does).
        UserLocale.getInstance().putCustomizedItem("ta_shown_personal_status_direction", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        hint = hint();
        hint.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertNull(hint());
        // Letting five more seconds pass after the touch runs any pending timer against the hint
        // that is already removed; the test passes only if that raises no error.
        idleFor(5000);

        // Destroyed while it shows (a rotation, a double back), the activity takes it along.
        UserLocale.getInstance().putCustomizedItem("ta_shown_personal_status_direction", "");
        // Pause, stop and destroy run in the order Android uses when an activity goes away, here
        // while the hint is still shown.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        assertNull(hint());
        // Running the timer period after the destroy checks that nothing is left for the timer to
        // remove.
        idleFor(5000);
    }

    @Test
    public void newOfferNotifiedOnlyWhileMainIsInBackground() throws Exception {
        ActivityController<MainActivity> main = startSignedIn();
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The shadow records every posted notification, so the test can count them and fetch them
        // by id.
        final ShadowNotificationManager notifications = shadowOf(nm);

        deliver(3002);                      // in front: listed, not notified
        waitFor("offer 3002", new Callable<Boolean>() {
            public Boolean call() { return ArrangementManager.getInstance().getPickingArrangementCount() == 1; }
        });
        assertEquals(0, notifications.size());

        // Pausing the controller puts the main screen in the background, the state in which offers
        // must become notifications.
        main.pause();
        deliver(3001);
        deliver(1004);
        // The test expects ids 1000 and 1001 for these two offers and polls until both are posted.
        waitFor("notifications 1000 and 1001", new Callable<Boolean>() {
            public Boolean call() {
                return notifications.getNotification(1000) != null && notifications.getNotification(1001) != null;
            }
        });

        Notification n = notifications.getNotification(1000);
        // Sending the notification's PendingIntent must start the main activity, which Robolectric
        // records as the application's next started activity.
        n.contentIntent.send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        main.resume();                     // back in front: shown ones are cancelled
        assertEquals(0, notifications.size());
    }

    @Test
    public void signingInAgainAfterSignOutTakesGeneralPushChannelsAgain() {
        MainActivity main = startSignedIn().get();
        click(main, R.id.personal_center);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Signing out from the personal centre removes the TA channel right away, before any
        // sign-in.
        click(Robolectric.buildActivity(PersonalCenterActivity.class, intent).setup().get(), R.id.log_out_btn);
        assertFalse(PushService.getSubscribedChannels().contains("ta"));

        // Sign-out starts the login screen for a result from the main activity, so the login
        // intent is taken from the main activity's record.
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final LoginActivity login = signIn(loginIntent, TA_PHONE, TA_PASSWORD);
        waitFor("sign-in", () -> login.isFinishing());
        // After signing in, the general channels and the channel named by the TA's message key are
        // subscribed again, and the installation has saved exactly that same set.
        assertTrue(PushService.getSubscribedChannels().containsAll(
                Arrays.asList("android", "ta", "ta_1.0", server.messageKey(1))));
        assertEquals(PushService.getSubscribedChannels(), AVInstallation.getCurrentInstallation().getSavedChannels());
    }

    /**
     * Builds a new-offer message for the given arrangement id; the assertion requires
     * AVIMClient.deliver to report success for TA 1's message key.
     */
    private void deliver(int arrangementId) {
        assertTrue(AVIMClient.deliver(server.messageKey(1), "{\"type\":\"new\",\"arrangementId\":" + arrangementId + "}"));
    }

    /**
     * Sends key-down and then key-up, as a real press does, then runs the pending main-looper
     * tasks so the toast or the finish takes effect.
     */
    private static void pressBack(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the paused main looper's clock, running every task scheduled within that many
     * milliseconds, such as the hint's timer.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The selected tab's text must use the theme colour and the other tab's text the unselected
     * colour.
     */
    private static void assertSelected(Activity activity, TextView selected, TextView other) {
        assertEquals(activity.getResources().getColor(R.color.o2o_theme), selected.getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.action_bar_button_unselect_color), other.getCurrentTextColor());
    }

    /**
     * Reads the left compound drawable of the personal-centre button, which carries the
     * duty-status head, and returns the resource id it was created from.
     */
    private static int headOf(MainActivity main) {
        TextView head = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.personal_center);
        return shadowOf(head.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    /** The hint overlay among the views added to the window manager, or null. */
    private static View hint() {
        // Robolectric records each view added through the window manager; the overlay is
        // recognised by a first child that is a TextView showing the hint string, so any other
        // added window is skipped.
        ShadowWindowManagerImpl wm = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        String text = RuntimeEnvironment.getApplication().getString(R.string.main_personal_status_direction);
        for (View v : wm.getViews()) {
            if (v instanceof ViewGroup && ((ViewGroup) v).getChildAt(0) instanceof TextView
                    && text.equals(((TextView) ((ViewGroup) v).getChildAt(0)).getText().toString())) {
                return v;
            }
        }
        return null;
    }
}
