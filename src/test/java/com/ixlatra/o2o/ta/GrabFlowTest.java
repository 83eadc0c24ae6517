/*
 * Drives the grab flow through the real screens: each test starts signed in, feeds IM pushes built
 * by push, lets the stub server answer the app's requests, and reads the outcome from views,
 * toasts, started intents and the shared ArrangementManager. Robolectric does not launch the
 * activities the app starts, so a test takes the intent and builds the next activity itself.
 * grabShown keeps the wait screen's intent and controller for later result delivery and
 * recreation. Pushes and Volley answers reach the app only as the main looper idles.
 */
package com.ixlatra.o2o.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.ixlatra.o2o.common.view.HorizontalListView;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.common.entity.Parent;
import com.ixlatra.o2o.ta.grab.GrabFragment;
import com.ixlatra.o2o.ta.grab.GrabResultActivity;
import com.ixlatra.o2o.ta.handleorders.HandleOrdersActivity;
import com.ixlatra.o2o.ta.grab.WaitArrangementActivity;
import com.ixlatra.o2o.ta.search.StudentEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;

/** The grab flow and its pushes. */
public class GrabFlowTest extends AppTestBase {
    /**
     * A process-wide manager that AppTestBase.startServer clears before each test, so everything
     * seen here comes from this test's pushes and requests.
     */
    private static final ArrangementManager AM = ArrangementManager.getInstance();
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void signIn() {
        mainController = startSignedIn();
        main = mainController.get();
        shadowOf(main).clearNextStartedActivities();
    }

    /** Delivers a push to the signed-in TA as the IM server would. */
    private void push(String type, int id, String data) {
        // For push("picking", 3001, "4") the body is
        // {"type":"picking","arrangementId":3001,"data":"4"}, and with null data the key is left
        // out. Data goes between quotes unescaped, so it must hold no quote or backslash. A
        // refused delivery fails the test, and the idle runs the handlers the push posted.
        assertTrue(AVIMClient.deliver(server.messageKey(1), "{\"type\":\"" + type + "\",\"arrangementId\":" + id
                + (data == null ? "" : ",\"data\":\"" + data + "\"") + "}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void offer(int id) {
        push("new", id, null);
        // The offer reaches the manager only after the app's follow-up work has run on the looper,
        // hence the wait instead of a direct check.
        waitFor("offer " + id, () -> AM.getPickingArrangement(id) != null);
    }

    private static View grabPage(FragmentActivity activity) {
        // Returns the first GrabFragment's view; a missing grab page fails at once instead of
        // surfacing later as a null view.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof GrabFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no grab page");
    }

    private String text(int id) {
        return ((TextView) grabPage(main).findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return grabPage(main).findViewById(id);
    }

    @Test
    public void newOfferFillsGrabPageAndSearchPushFillsSearchList() {
        assertEquals(View.VISIBLE, view(R.id.no_arrangement_panel).getVisibility());
        offer(3001);
        View bar = main.getSupportActionBar().getCustomView();
        assertEquals("抢单(1)", ((TextView) bar.findViewById(R.id.grab)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.grab_arrangement_panel).getVisibility());
        assertEquals("马可欣", text(R.id.student_name));
        assertEquals("13700000308", text(R.id.student_phone));
        // Four labels are joined with spaces, so one assertion checks grade, course, time wish and
        // teacher level.
        assertEquals("高一 数学 周六全天 金牌教师", text(R.id.grade_name) + " " + text(R.id.course_name) + " "
                + text(R.id.time_requirements) + " " + text(R.id.teacher_level));
        assertEquals("3", text(R.id.teacher_count));
        assertEquals(3, ((HorizontalListView) view(R.id.teacher_options)).getAdapter().getCount());

        // A new push for 1004 lands at the head of the search list, which then holds 3 entries,
        // while the picking count stays at 1.
        push("new", 1004, null);
        waitFor("search arrival", () -> AM.getSearchArrangementCount() == 3);
        assertEquals(1004, AM.getSearchArrangements()[0].getId());
        assertEquals(1, AM.getPickingArrangementCount());
    }

    @Test
    public void chosenTeacherIsProposedAndRefusalReenablesButton() {
        offer(3001);
        HorizontalListView teachers = (HorizontalListView) view(R.id.teacher_options);
        // The first teacher starts selected, and clicking the second moves the selection so that
        // exactly one stays selected.
        assertTrue(teachers.getChildAt(0).isSelected());
        teachers.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(teachers.getChildAt(1).isSelected() && !teachers.getChildAt(0).isSelected());

        view(R.id.grab_arrangement).performClick();
        waitFor("wait screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent wait = shadowOf(main).getNextStartedActivity();
        assertEquals(WaitArrangementActivity.class.getName(), wait.getComponent().getClassName());
        // The grab sent the selected teacher: the server recorded teacher 102 for offer 3001 from
        // TA 1, and the wait intent carries that id and a TA count of 1.
        assertEquals(Integer.valueOf(102), server.pickedTeacherId(3001, 1));
        assertEquals(102, wait.getIntExtra("teacherId", 0));
        assertEquals(1, wait.getIntExtra("taCount", 0));

        // A refusal: the offer stopped picking on the server before this TA grabs it again.
        server.setArrangementStatus(3001, "cancel");
        // On a refusal the app shows a toast, enables the button again and starts no wait screen;
        // a null next intent shows nothing was started after the first one was taken.
        view(R.id.grab_arrangement).performClick();
        waitFor("refusal", () -> "该订单已停止抢单".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(view(R.id.grab_arrangement).isEnabled());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void skipShowsNextOfferThenEmptyPanel() {
        offer(3002);
        offer(3001);
        // Offers show in arrival order, so 3002, offered first, stays shown after 3001 arrives.
        assertEquals("吴佳琪", text(R.id.student_name));
        view(R.id.jump_arrangement).performClick();
        waitFor("next offer", () -> "马可欣".equals(text(R.id.student_name)));
        // Skipping reports a rejection by TA 1 and removes 3002 from the picking list. Skipping
        // the last offer brings back the empty panel.
        assertTrue(server.isRejectedBy(3002, 1));
        assertNull(AM.getPickingArrangement(3002));
        view(R.id.jump_arrangement).performClick();
        waitFor("empty panel", () -> view(R.id.no_arrangement_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(R.id.grab_arrangement_panel).getVisibility());
        assertTrue(server.isRejectedBy(3001, 1));
    }

    @Test
    public void studentCardOpensStudentScreenOfThatOffer() {
        offer(3001);
        view(R.id.student_card).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The started activity is built here from its intent, to check that it loads the same
        // offer's student.
        StudentEntryActivity student = Robolectric.buildActivity(StudentEntryActivity.class, intent).setup().get();
        assertEquals("马可欣", text(student, R.id.text_student_name));
        assertEquals("13700000308", text(student, R.id.text_student_telphone));
    }

    @Test
    public void offerInvalidatedWhileShownShowsOverlayThenNextOffer() {
        offer(3001);
        offer(3002);
        assertEquals("马可欣", text(R.id.student_name));
        // Data carrying message key 2 makes another TA the winner of 3001, so the shown offer
        // turns invalid and an overlay window with the grabbed image is added.
        push("choosing_success", 3001, server.messageKey(2));
        View overlay = overlay();
        assertNotNull(overlay);
        assertEquals(R.drawable.order_grabed,
                shadowOf(((ImageView) overlay.findViewById(R.id.invaliated_flag)).getDrawable()).getCreatedFromResId());
        // The overlay lasts about a second; once it is gone the next offer, 3002, is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(overlay());
        assertEquals("吴佳琪", text(R.id.student_name));

        push("cancel", 3002, null);
        assertNotNull(overlay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(overlay());
        assertEquals(View.VISIBLE, view(R.id.no_arrangement_panel).getVisibility());
    }

    @Test
    public void invalidatedOverlayLeavesWithMainScreenClosedWithinItsSecond() {
        offer(3001);
        push("cancel", 3001, null);
        assertNotNull(overlay());
        // Destroying the main screen within that second must remove the overlay at once. The later
        // idle runs the overlay's pending timer after the activity is gone, so the test fails if
        // that callback throws.
        mainController.pause().stop().destroy();
        assertNull(overlay());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private View overlay() {
        // The overlay is a separate window outside the activity's view tree, so it is looked up
        // among the window manager's views by its image id; null means no overlay is up.
        ShadowWindowManagerImpl wm = Shadow.extract(main.getWindowManager());
        for (View v : wm.getViews()) {
            if (v.findViewById(R.id.invaliated_flag) != null) {
                return v;
            }
        }
        return null;
    }

    /**
     * Set by grabShown: the intent used to hand a result back to main, and the controller used to
     * recreate the wait screen.
     */
    private Intent waitIntent;
    private ActivityController<WaitArrangementActivity> waitController;

    /** Grabs the shown offer and opens the wait screen the grab page starts. */
    private WaitArrangementActivity grabShown() {
        view(R.id.grab_arrangement).performClick();
        waitFor("wait screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        waitIntent = shadowOf(main).getNextStartedActivity();
        waitController = Robolectric.buildActivity(WaitArrangementActivity.class, waitIntent).setup();
        return waitController.get();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void waitScreenFollowsCountPushesAndWinsForThisTa() {
        offer(3001);
        WaitArrangementActivity wait = grabShown();
        assertEquals("1", text(wait, R.id.grab_ta_count));
        // A picking push updates the TA count only for the arrangement this screen waits on; the
        // push for 3002 leaves it at 4.
        push("picking", 3001, "4");
        assertEquals("4", text(wait, R.id.grab_ta_count));
        push("picking", 3002, "7");
        assertEquals("4", text(wait, R.id.grab_ta_count));

        server.choose(3001, 1);
        // Key 1 is this TA's, so the success panel replaces the wait panel and the win count keeps
        // the last picked count of 4. Offer 3001 also moves from picking to index 2 of the
        // grab-pending list.
        push("choosing_success", 3001, server.messageKey(1));
        assertTrue(shown(wait, R.id.grab_arrangement_success_panel) && !shown(wait, R.id.wait_response_panel));
        assertEquals("4", text(wait, R.id.win_ta_count));
        assertNull(AM.getPickingArrangement(3001));
        assertEquals(3001, AM.getGrabPendingArrangements()[2].getId());
    }

    @Test
    public void waitScreenShowsFailureAndGrabAnotherShowsNextOffer() {
        offer(3002);
        offer(3001);
        WaitArrangementActivity lost = grabShown();
        push("choosing_success", 3002, server.messageKey(2));
        assertTrue(shown(lost, R.id.grab_arrangement_fail_panel) && !shown(lost, R.id.wait_response_panel));
        click(lost, R.id.grab_other_arrangement);
        assertTrue(lost.isFinishing());
        // Robolectric delivers no activity results, so the result code and intent are passed to
        // main by hand; main then shows the remaining offer, 3001.
        shadowOf(main).receiveResult(waitIntent, shadowOf(lost).getResultCode(), shadowOf(lost).getResultIntent());
        assertEquals("马可欣", text(R.id.student_name));

        WaitArrangementActivity cancelled = grabShown();
        server.setArrangementStatus(3001, "cancel");
        push("cancel", 3001, null);
        assertTrue(shown(cancelled, R.id.grab_arrangement_fail_panel));
        assertEquals(0, AM.getPickingArrangementCount());
    }

    @Test
    public void waitScreenKeepsShownResultWhenRecreated() {
        offer(3002);
        offer(3001);
        grabShown();
        push("choosing_success", 3002, server.messageKey(2));
        // A recreated wait screen must keep the outcome it showed instead of falling back to the
        // wait panel.
        WaitArrangementActivity lost = waitController.recreate().get();
        assertTrue(shown(lost, R.id.grab_arrangement_fail_panel) && !shown(lost, R.id.wait_response_panel));
        click(lost, R.id.grab_other_arrangement);
        assertTrue(lost.isFinishing());
        shadowOf(main).receiveResult(waitIntent, shadowOf(lost).getResultCode(), shadowOf(lost).getResultIntent());

        grabShown();
        server.choose(3001, 1);
        push("choosing_success", 3001, server.messageKey(1));
        click(waitController.get(), R.id.next_step);
        // The start time passed on before recreation must equal the one passed on after it, so the
        // value survives recreation instead of being taken anew.
        long startTime = shadowOf(waitController.get()).getNextStartedActivity().getLongExtra("startTime", 0);
        WaitArrangementActivity won = waitController.recreate().get();
        assertTrue(shown(won, R.id.grab_arrangement_success_panel) && !shown(won, R.id.wait_response_panel));
        click(won, R.id.next_step);
        assertEquals(startTime, shadowOf(won).getNextStartedActivity().getLongExtra("startTime", 0));
    }

    @Test
    public void waitScreenPollsPickStateEveryTwentySeconds() {
        offer(3001);
        WaitArrangementActivity wait = grabShown();
        // The server knows the winner but sends no push, so only the screen's own poll can find
        // out. The wait panel stays until 20 seconds of looper time pass, and the poll's answer
        // then arrives through Volley.
        server.choose(3001, 1);
        assertTrue(shown(wait, R.id.wait_response_panel));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor("poll", () -> shown(wait, R.id.grab_arrangement_success_panel));
    }

    @Test
    public void grabResultShowsParentTimerCalendarAndCallsParent() throws Exception {
        offer(3001);
        WaitArrangementActivity wait = grabShown();
        server.choose(3001, 1);
        push("choosing_success", 3001, server.messageKey(1));
        click(wait, R.id.next_step);
        Intent resultIntent = shadowOf(wait).getNextStartedActivity();
        GrabResultActivity result = Robolectric.buildActivity(GrabResultActivity.class, resultIntent).setup().get();
        assertEquals("马可欣 13700000308 海淀区颐和园路11号 高一 数学", text(result, R.id.student_name) + " "
                + text(result, R.id.student_phone) + " " + text(result, R.id.address) + " "
                + text(result, R.id.student_grade) + " " + text(result, R.id.student_course));
        // The title shows a running hh:mm:ss timer until a contact_timeout push for 3001; the next
        // tick then shows the timeout label.
        assertTrue(text(result, R.id.contact_parent_title).matches("联系家长\\(\\d\\d:\\d\\d:\\d\\d\\)"));
        push("contact_timeout", 3001, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("联系家长(已超时)", text(result, R.id.contact_parent_title));

        // The chosen teacher's (101's) lessons, this week and the weeks around it.
        assertEquals("张伟的课表", text(result, R.id.course_calendar_title));
        // The calendar belongs to teacher 101, left selected by default because no other teacher
        // was clicked. This week holds two lessons and last week one.
        waitFor("this week", () -> lessonNames(result).equals("冯雪 何宇 "));
        click(result, R.id.swipe_left_button);
        waitFor("last week", () -> lessonNames(result).equals("冯雪 "));
        click(result, R.id.swipe_right_button);
        click(result, R.id.swipe_right_button);
        // Two steps right from last week reach next week, which has no lessons. The non-empty week
        // title shows the grid has loaded and is not simply blank.
        waitFor("next week", () -> lessonNames(result).isEmpty() && !text(result, R.id.week_bar_title).isEmpty());

        // The positive button of the confirm dialog starts an ACTION_CALL with the parent's number
        // as a tel: URI.
        click(result, R.id.contact_parent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent call = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13700000308", call.getAction() + " " + call.getData());
        // The private phone field is blanked through reflection; with no number, the button shows
        // a toast and starts nothing.
        Field phone = Parent.class.getDeclaredField("mPhone");
        phone.setAccessible(true);
        phone.set(AM.getArrangement(3001).getParent(), "");
        click(result, R.id.contact_parent);
        assertEquals("没有可拨打的电话号码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(result).getNextStartedActivity());

        click(result, R.id.o2o_action_bar_right);
        Intent handle = shadowOf(result).getNextStartedActivity();
        assertEquals(HandleOrdersActivity.class.getName(), handle.getComponent().getClassName());
        // Both extras are packed into one number, arrangementId * 1000 + teacherId, so 3001 and
        // 101 give 3001101. This holds while the teacher id is below 1000.
        assertEquals(3001 * 1000 + 101, handle.getIntExtra("arrangementId", 0) * 1000 + handle.getIntExtra("teacherId", 0));
    }

    @Test
    public void grabResultKeepsContactTimerAndTimeoutWhenRecreated() {
        offer(3001);
        WaitArrangementActivity wait = grabShown();
        server.choose(3001, 1);
        push("choosing_success", 3001, server.messageKey(1));
        click(wait, R.id.next_step);
        ActivityController<GrabResultActivity> result = Robolectric.buildActivity(GrabResultActivity.class,
                shadowOf(wait).getNextStartedActivity()).setup();
        // After recreation the timer keeps running from under a minute instead of resetting or
        // disappearing.
        result.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(result.get(), R.id.contact_parent_title).matches("联系家长\\(00:00:\\d\\d\\)"));
        // A timeout for another won offer, the first grab-pending one, must leave this screen's
        // timer running.
        push("contact_timeout", AM.getGrabPendingArrangements()[0].getId(), null);   // another won offer's
        assertTrue(text(result.get(), R.id.contact_parent_title).matches("联系家长\\(00:00:\\d\\d\\)"));
        push("contact_timeout", 3001, null);
        // A timeout pushed before recreation is kept, so the recreated screen shows the timeout
        // label.
        result.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("联系家长(已超时)", text(result.get(), R.id.contact_parent_title));
    }

    /** The names on the lesson boxes of the calendar grid, in column order. */
    private static String lessonNames(Activity a) {
        // Each name is followed by one space, so two boxes give "A B " and a week with no lessons
        // gives "".
        StringBuilder names = new StringBuilder();
        collectTexts(a.findViewById(R.id.calendar_grid), names);
        return names.toString();
    }

    private static void collectTexts(View v, StringBuilder names) {
        // Walks the tree depth first and skips TextViews whose text looks like an hour label such
        // as 8:00. Every other TextView, even an empty one, adds its text and a space.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), names);
            }
        } else if (v instanceof TextView && !((TextView) v).getText().toString().matches("\\d+:00")) {
            names.append(((TextView) v).getText()).append(' ');
        }
    }
}
