/*
 * Exercises the personal centre opened from the main screen: profile and duty toggle, signing out
 * and in again, the teacher list and a teacher's weekly calendar, students and their details,
 * pending orders, and appeals. Tests reach the centre through openCenter, which signs in when
 * needed, clicks the action-bar button and builds the activity from the recorded intent; the
 * controller is kept so that rotate can recreate the activity. Server answers arrive
 * asynchronously, so state is polled with waitFor. List rows are rendered straight from their
 * adapters and searched for text. Some steps call the server over HTTP as another client would, or
 * push IM messages, to change state outside the app.
 */
package com.ixlatra.o2o.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.im.v2.AVIMClient;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.login.LoginActivity;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.handleorders.CancelOrdersActivity;
import com.ixlatra.o2o.ta.handleorders.GradeCourseOptionActivity;
import com.ixlatra.o2o.ta.handleorders.TimeOptionActivity;
import com.ixlatra.o2o.ta.personalcenter.PersonalCenterActivity;
import com.ixlatra.o2o.ta.personalcenter.PersonalInfoSet;
import com.ixlatra.o2o.ta.personalcenter.StudentMoreDetalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The personal centre and signing out and in again. */
public class PersonalCenterTest extends AppTestBase {
    /**
     * The app keeps its arrangement lists in this singleton, so counts read here show what the app
     * has loaded.
     */
    private static final ArrangementManager AM = ArrangementManager.getInstance();
    /**
     * Kept across openCenter calls, so a test that signed in with another account before opening
     * the centre keeps that sign-in.
     */
    private MainActivity main;
    private PersonalCenterActivity center;
    /**
     * Held so that rotate can recreate the same activity; center is reassigned after each
     * recreate.
     */
    private ActivityController<PersonalCenterActivity> centerController;

    /** Opens the personal centre from the main screen's action-bar button, signing in first. */
    private void openCenter() {
        // A main screen the test has already built and signed in is reused; otherwise the default
        // TA signs in here.
        if (main == null) {
            main = startSignedIn().get();
        }
        main.getSupportActionBar().getCustomView().findViewById(R.id.personal_center).performClick();
        // Robolectric records the started intent instead of launching it, and building the centre
        // from that intent passes the same extras on.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalCenterActivity.class.getName(), intent.getComponent().getClassName());
        centerController = Robolectric.buildActivity(PersonalCenterActivity.class, intent).setup();
        center = centerController.get();
    }

    /** Rotates the personal centre: Android recreates it and its fragments from the saved state. */
    private void rotate() {
        // recreate saves the instance state, destroys the activity and builds a new one, so center
        // must be reassigned or later lookups would hit the destroyed instance; idling then runs
        // the posted restore work.
        center = centerController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openCenterWithProfile() {
        openCenter();
        // The profile counts as loaded once the name field shows the expected name.
        waitFor("profile", () -> "陈晓雨".equals(text(center, R.id.my_name)));
    }

    /** Row i of a list, as its adapter shows it. */
    static View row(ListView list, int i) {
        // Asks the adapter for a new view with no view to recycle, so the row reflects the current
        // data even if the ListView has not laid out yet.
        return list.getAdapter().getView(i, null, list);
    }

    /** All texts shown under a view. */
    static List<String> texts(View v) {
        // Collects depth-first; buttons and edit fields are TextViews too and are included, while
        // other leaf views add nothing.
        List<String> all = new ArrayList<String>();
        if (v instanceof TextView) {
            all.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return all;
    }

    static int drawableRes(Drawable d) {
        // Robolectric records the resource id a drawable was created from, which lets tests
        // compare icons by id.
        return shadowOf(d).getCreatedFromResId();
    }

    private int mainStatusIcon() {
        TextView button = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.personal_center);
        return drawableRes(button.getCompoundDrawables()[0]);
    }

    private void back() {
        // Uses the centre's own action-bar back button, then idles so the navigation back takes
        // effect before the next click.
        center.getSupportActionBar().getCustomView().findViewById(R.id.o2o_action_bar_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A request straight to the stand-in server, as another device would send it. */
    static String http(String method, String path, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/1/" + path).openConnection();
        // The session goes in a header, so a call made with the app's session acts on the same
        // account; a status of 400 or more makes getInputStream throw, which fails the test, and
        // the body is read whole as UTF-8.
        c.setRequestMethod(method);
        c.setRequestProperty("X-O2O-Session", session);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void confirm() {
        // Idles first so a dialog shown by a posted task exists, then presses its positive button
        // and idles again so the button's work runs.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- profile, duty, sign out ----

    @Test
    public void centreShowsProfileAndBadgeAndReloadsAfterNetworkTip() {
        main = startSignedIn().get();
        // Waiting for both lists first gives a known total of four arrangements for the badge
        // checked below.
        waitFor("lists", () -> AM.getSearchArrangementCount() + AM.getGrabPendingArrangementCount() == 4);
        // With the server offline the centre shows its network tip in place of the profile; once
        // the server is back, reload must fetch the profile and remove the tip.
        server.setOffline(true);
        openCenter();
        waitFor("network tip", () -> center.findViewById(R.id.o2o_reload_button) != null);
        server.setOffline(false);
        click(center, R.id.o2o_reload_button);
        waitFor("profile", () -> "陈晓雨".equals(text(center, R.id.my_name)));
        assertNull(center.findViewById(R.id.o2o_reload_button));
        assertEquals("(13800000000)", text(center, R.id.my_phone));
        assertEquals(R.drawable.center_my_head, drawableRes(((ImageView) center.findViewById(R.id.my_pic_head)).getDrawable()));
        assertEquals("下班", text(center, R.id.log_work_btn));
        // The badge shows the four arrangements counted above, search plus grab-pending.
        assertEquals("4", text(center, R.id.order_count_text));
        assertEquals(View.VISIBLE, center.findViewById(R.id.order_count_text).getVisibility());
    }

    @Test
    public void dutyToggleChangesLabelAndMainIconAndShowsRefusal() throws Exception {
        openCenterWithProfile();
        assertEquals(R.drawable.personal_head, mainStatusIcon());
        click(center, R.id.log_work_btn);
        waitFor("off duty", () -> "上班".equals(text(center, R.id.log_work_btn)));
        // The toggle changes the server's status id to 2, and the main screen's icon follows it.
        assertEquals(2, server.taStatusId(1));
        assertEquals(R.drawable.inactive_personal_head, mainStatusIcon());

        // The session ended elsewhere: the server refuses the next toggle with its message.
        http("POST", "user/logout", UserLocale.getInstance().getSession());
        // The refused toggle leaves the label, the enabled button and the server status as they
        // were.
        click(center, R.id.log_work_btn);
        waitFor("refusal", () -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("上班", text(center, R.id.log_work_btn));
        assertTrue(center.findViewById(R.id.log_work_btn).isEnabled());
        assertEquals(2, server.taStatusId(1));
    }

    @Test
    public void signOutShowsSignInAndSigningInAgainFillsMainScreen() throws Exception {
        openCenterWithProfile();
        waitFor("lists", () -> AM.getSearchArrangementCount() == 2);
        // Read before signing out, so the old session and message key can still be used after it.
        final String session = UserLocale.getInstance().getSession();
        String messageKey = UserLocale.getInstance().getMessageKey();
        click(center, R.id.log_out_btn);
        // All of these are checked without waiting: the centre finishes, and the login flag, the
        // profile, the arrangement lists and the IM client are reset by the time the click
        // returns.
        assertTrue(center.isFinishing());
        assertFalse(UserLocale.getInstance().isLogined());
        assertFalse(PersonalInfoSet.getInstance().isBaseInfoUpdate());
        assertEquals(0, AM.getSearchArrangementCount());
        assertFalse(AVIMClient.getInstance(messageKey).isOpened());
        // The server ends the old session asynchronously, so the profile call made with the old
        // session is polled until it answers with the not-logged-in message.
        waitFor("session ended on the server", () -> http("GET", "user/profile", session).contains("请先登录"));

        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        // The login screen is opened with the signed-out TA's phone as an extra.
        assertEquals(TA_PHONE, loginIntent.getStringExtra("phone"));
        final LoginActivity login = signIn(loginIntent, TA_PHONE, TA_PASSWORD);
        waitFor("sign-in", () -> login.isFinishing());
        // Robolectric does not return the login result by itself, so the main activity is handed
        // RESULT_OK here; the wait that follows expects the TA info, profile and both lists to
        // load again.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        waitFor("main screen filled again", () -> TaInfo.getInstance().isTaInfoAlreadyUpdate()
                && PersonalInfoSet.getInstance().isBaseInfoUpdate()
                && AM.getSearchArrangementCount() == 2 && AM.getGrabPendingArrangementCount() == 2);
        // The search title shows the two search arrangements loaded after signing in again.
        assertEquals("查单(2)", text(main.getSupportActionBar().getCustomView(), R.id.search));
        assertEquals(R.drawable.personal_head, mainStatusIcon());
        assertTrue(AVIMClient.getInstance(messageKey).isOpened());
    }

    // ---- teachers and a teacher's calendar ----

    @Test
    public void myTeachersShowsTeachersOrEmptyPanel() {
        openCenterWithProfile();
        click(center, R.id.list_myteacher_layout);
        ListView list = (ListView) center.findViewById(R.id.teacher_list);
        // The teacher list has four rows, and the first row's text fields are checked one by one.
        assertEquals(4, list.getAdapter().getCount());
        View first = row(list, 0);
        assertEquals("张伟", text(first, R.id.teacher_name));
        assertEquals("金牌教师", text(first, R.id.teacher_type));
        assertEquals("13900000101", text(first, R.id.teacher_phone));
        assertEquals("高一数学 高二数学", text(first, R.id.course_info));
        assertEquals("150-180", text(first, R.id.course_price));
        assertEquals(View.GONE, center.findViewById(R.id.layout_no_teacher).getVisibility());

        // Without the TA's info (as after a sign-out) the list is empty and says so.
        back();
        // Resetting TaInfo before reopening the list produces the failure toast, an empty adapter
        // and the visible empty panel.
        TaInfo.getInstance().reset();
        click(center, R.id.list_myteacher_layout);
        assertEquals("老师信息获取失败，请稍后重试！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) center.findViewById(R.id.teacher_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, center.findViewById(R.id.layout_no_teacher).getVisibility());
    }

    @Test
    public void teacherCalendarShowsWeeksLessonsAndNetworkTip() {
        openCenterWithProfile();
        click(center, R.id.list_myteacher_layout);
        ListView list = (ListView) center.findViewById(R.id.teacher_list);
        // Clicking a teacher row opens that teacher's calendar inside the same activity; idling
        // lets the switch finish before the title is read.
        list.performItemClick(row(list, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("张伟老师", text(center.getSupportActionBar().getCustomView(), R.id.o2o_action_bar_title));
        assertEquals("高中", text(center, R.id.student_grade_tv));
        assertEquals("高一数学,高二数学", text(center, R.id.student_course_tv));
        final View grid = center.findViewById(R.id.calendar_grid);
        // texts walks the whole grid, so a student's name anywhere in it counts; this week holds
        // two lessons, both polled for.
        waitFor("this week's lessons", () -> texts(grid).contains("冯雪") && texts(grid).contains("何宇"));
        String thisWeek = text(center, R.id.week_bar_title);

        // The left button moves to the previous week, which holds only one of the two lessons; the
        // right button comes back, and the week title must equal the one saved before.
        click(center, R.id.swipe_left_button);
        waitFor("last week's lesson", () -> texts(grid).contains("冯雪") && !texts(grid).contains("何宇"));
        click(center, R.id.swipe_right_button);
        waitFor("this week again", () -> texts(grid).contains("何宇"));
        assertEquals(thisWeek, text(center, R.id.week_bar_title));

        // Rotated, Android recreates the calendar from its saved state.
        rotate();
        assertEquals("高一数学,高二数学", text(center, R.id.student_course_tv));
        // The grid is looked up again because the recreated activity has new views.
        final View rotated = center.findViewById(R.id.calendar_grid);
        waitFor("the lessons again", () -> texts(rotated).contains("何宇"));

        // With the server stopped, changing the week fails and the calendar shows the network tip.
        server.stop();
        click(center, R.id.swipe_right_button);
        waitFor("network tip", () -> center.findViewById(R.id.o2o_reload_button) != null);
    }

    // ---- students ----

    @Test
    public void myStudentsReloadAfterNetworkTipAndOpenDetail() {
        openCenterWithProfile();
        server.setOffline(true);
        // Opening the student list while offline shows the network tip; reloading after coming
        // back online must fill the list with three students.
        click(center, R.id.list_mystudent_layout);
        waitFor("network tip", () -> center.findViewById(R.id.o2o_reload_button) != null);
        server.setOffline(false);
        click(center, R.id.o2o_reload_button);
        final ListView list = (ListView) center.findViewById(R.id.student_list);
        waitFor("students", () -> list.getAdapter().getCount() == 3);
        assertNull(center.findViewById(R.id.o2o_reload_button));
        assertEquals(View.GONE, center.findViewById(R.id.layout_no_student).getVisibility());
        List<String> names = new ArrayList<String>();
        View feng = null;
        // The adapter's order is not asserted, so names are collected and the detail row is found
        // by name; clicking that row inside the loop starts the detail activity.
        for (int i = 0; i < 3; i++) {
            View r = row(list, i);
            names.add(text(r, R.id.student_name));
            if ("冯雪".equals(text(r, R.id.student_name))) {
                feng = r;
                list.performItemClick(r, i, i);
            }
        }
        assertTrue(names.containsAll(Arrays.asList("吴佳琪", "冯雪", "何宇")));
        assertEquals("女", text(feng, R.id.student_gender));

        // The student's details and the teachers and courses from the server.
        Intent intent = shadowOf(center).getNextStartedActivity();
        assertEquals(StudentMoreDetalActivity.class.getName(), intent.getComponent().getClassName());
        final StudentMoreDetalActivity detail = Robolectric.buildActivity(StudentMoreDetalActivity.class, intent).setup().get();
        assertEquals("冯雪", text(detail, R.id.text_student_name));
        // The detail screen must show the same phone, grade and school as the student's row.
        assertEquals(text(feng, R.id.student_phone), text(detail, R.id.text_student_telphone));
        assertEquals("女", text(detail, R.id.text_student_gender));
        assertEquals(text(feng, R.id.student_grade), text(detail, R.id.text_student_grade));
        assertEquals(text(feng, R.id.student_school), text(detail, R.id.text_student_school));
        final ListView teachers = (ListView) detail.findViewById(R.id.listview_teacher);
        // The teacher list gets its adapter only once the server answers, hence the null check in
        // the poll; two teacher-and-subject rows are expected.
        waitFor("teachers and courses", () -> teachers.getAdapter() != null && teachers.getAdapter().getCount() == 2);
        assertEquals(View.GONE, detail.findViewById(R.id.no_data_panel).getVisibility());
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 2; i++) {
            rows.add(text(row(teachers, i), R.id.text_teacher_name) + text(row(teachers, i), R.id.text_teacher_subject));
        }
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("张伟数学", "王强物理")));
    }

    @Test
    public void aTaWithoutStudentsSeesEmptyPanel() {
        // Built without startSignedIn so that a different TA account, one with no students, signs
        // in; openCenter then reuses this main screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent loginIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        final LoginActivity login = signIn(loginIntent, "13800000003", TA_PASSWORD);
        waitFor("sign-in", () -> login.isFinishing());
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, null);
        openCenter();
        waitFor("profile", () -> PersonalInfoSet.getInstance().isBaseInfoUpdate());
        click(center, R.id.list_mystudent_layout);
        // The update flag is polled rather than the list, because an empty answer would leave the
        // count at zero both before and after it arrives.
        waitFor("answer", () -> PersonalInfoSet.getInstance().isStudentInfoUpdate());
        assertEquals(0, ((ListView) center.findViewById(R.id.student_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, center.findViewById(R.id.layout_no_student).getVisibility());
    }

    // ---- pending orders and calls ----

    private static Intent started(Activity from, Class<?> target, int arrangementId) {
        // Checks the next started activity's target and arrangement id, and that the
        // personal-centre flag is set; getIntExtra defaults to 0, so a missing id fails the check.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        assertEquals(arrangementId, intent.getIntExtra("arrangementId", 0));
        assertTrue(intent.getBooleanExtra("personal_center", false));
        return intent;
    }

    private ListView openPendingOrders() {
        // Waits for both lists, two search and two grab-pending arrangements, before opening the
        // pending orders, so the tabs have data to show.
        openCenterWithProfile();
        waitFor("lists", () -> AM.getSearchArrangementCount() == 2 && AM.getGrabPendingArrangementCount() == 2);
        click(center, R.id.list_pendingorder_layout);
        return (ListView) center.findViewById(R.id.grab_list);
    }

    @Test
    public void pendingWonTabRoutesDealAbandonAndPhone() {
        ListView list = openPendingOrders();
        // The won tab opens by default and lists the two grab-pending arrangements.
        assertEquals(2, list.getAdapter().getCount());
        View r = row(list, 0);
        assertEquals(Arrays.asList("郑浩然", "13700000303", "海淀区双清路30号", "高一", "物理", "周日下午", "不限等级", "男"),
                Arrays.asList(text(r, R.id.student_name), text(r, R.id.student_phone), text(r, R.id.address),
                        text(r, R.id.student_grade), text(r, R.id.student_course), text(r, R.id.time_slot),
                        text(r, R.id.teacher_grade), text(r, R.id.teacher_gengder)));
        assertEquals(R.drawable.new_student, drawableRes(((ImageView) r.findViewById(R.id.pic_student_type)).getDrawable()));

        r.findViewById(R.id.deal_order_btn).performClick();
        // Dealing a won order opens the time choice with teacher id 103; abandoning it opens the
        // cancel screen for the same arrangement 2001.
        assertEquals(103, started(center, TimeOptionActivity.class, 2001).getIntExtra("teacherId", 0));
        r.findViewById(R.id.abandon_order_btn).performClick();
        started(center, CancelOrdersActivity.class, 2001);
        r.findViewById(R.id.student_phone).performClick();
        // Tapping the phone field shows a dialog whose message is the student's number, idled for
        // so the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("13700000303", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void pendingSearchTabShowsTeachersAndRoutesDealAndAbandon() {
        openPendingOrders();
        click(center, R.id.btn_search_order);
        ListView list = (ListView) center.findViewById(R.id.search_list);
        assertEquals(2, list.getAdapter().getCount());
        View r = row(list, 0);
        assertEquals(Arrays.asList("孙小明", "13700000301", "张伟", "金牌教师", "高一数学 高二数学", "150-180"),
                Arrays.asList(text(r, R.id.student_name), text(r, R.id.student_phone), text(r, R.id.teacher_name),
                        text(r, R.id.teacher_type), text(r, R.id.teacher_course), text(r, R.id.price)));

        // The parent chose teacher 101, so dealing starts with the grade and course.
        r.findViewById(R.id.deal_order_btn).performClick();
        assertEquals(101, started(center, GradeCourseOptionActivity.class, 1001).getIntExtra("teacherId", 0));
        r.findViewById(R.id.abandon_order_btn).performClick();
        started(center, CancelOrdersActivity.class, 1001);
    }

    /** The parent cancels an arrangement: the IM server pushes it to the TA. */
    private void pushCancel(int id) {
        // Idles after the push so the cancellation reaches the lists before the caller asserts.
        assertTrue(AVIMClient.deliver(server.messageKey(1), "{\"type\":\"cancel\",\"arrangementId\":" + id + "}"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pendingTabsAfterRotationAndWhenAllOrdersAreCancelled() {
        openPendingOrders();
        // Rotating before the pushes checks that the recreated pending tabs still receive
        // cancellations.
        rotate();
        pushCancel(2001);
        pushCancel(2002);
        // Cancelling both won arrangements, 2001 and 2002, empties the list and shows the no-order
        // panel.
        assertEquals(0, ((ListView) center.findViewById(R.id.grab_list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, center.findViewById(R.id.layout_no_order).getVisibility());

        click(center, R.id.btn_search_order);
        ListView list = (ListView) center.findViewById(R.id.search_list);
        // The search tab still lists arrangements 1001 and 1002 until they are cancelled; the same
        // list then counts zero.
        assertEquals(2, list.getAdapter().getCount());
        pushCancel(1001);
        pushCancel(1002);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, center.findViewById(R.id.layout_no_order).getVisibility());
    }

    // ---- appeals ----

    private ListView openAppeals() {
        openCenterWithProfile();
        click(center, R.id.list_appeals_layout);
        // The list is looked up anew in each poll and must reach three appeals from the server.
        waitFor("appeals", () -> ((ListView) center.findViewById(R.id.appeals_list)).getAdapter().getCount() == 3);
        return (ListView) center.findViewById(R.id.appeals_list);
    }

    @Test
    public void appealsListAndDisagreeAfterConfirmation() {
        final ListView list = openAppeals();
        View r = row(list, 0);
        assertEquals(Arrays.asList("SS201501002", "何宇", "13700000305", "赵敏", "化学", "160元", "待处理", ""),
                Arrays.asList(text(r, R.id.appeal_order_number), text(r, R.id.student_name),
                        text(r, R.id.student_phone), text(r, R.id.appeal_teachername_info), text(r, R.id.teach_course),
                        text(r, R.id.appeal_price_info), text(r, R.id.appeal_info_state), text(r, R.id.appeal_info_result)));
        // Row 2 is already decided, so it shows a result and no refuse button.
        View decided = row(list, 2);
        assertEquals("已同意", text(decided, R.id.appeal_info_state));
        assertEquals("（老师迟到30分钟，退还半节课费用）", text(decided, R.id.appeal_info_result));
        assertEquals(View.GONE, decided.findViewById(R.id.abandon_appeal_btn).getVisibility());

        // Refusing asks for confirmation first; only after confirming does row 0 turn refused with
        // its result, and the server's status for appeal 602 become 3.
        r.findViewById(R.id.abandon_appeal_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("确定拒绝此申诉吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        waitFor("decided", () -> "已驳回".equals(text(row(list, 0), R.id.appeal_info_state)));
        assertEquals("（无效）", text(row(list, 0), R.id.appeal_info_result));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.abandon_appeal_btn).getVisibility());
        assertEquals(3, server.appealStatusId(602));
    }

    @Test
    public void shownRowFollowsReloadAndReasonSurvivesRotation() {
        final ListView list = openAppeals();
        // getChildAt uses the rows the ListView has laid out, unlike row, so these checks prove
        // that the shown row refreshes after the reload, not just the adapter data.
        list.getChildAt(0).findViewById(R.id.abandon_appeal_btn).performClick();
        confirm();
        waitFor("decided", () -> "已驳回".equals(text(list.getChildAt(0), R.id.appeal_info_state)));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.abandon_appeal_btn).getVisibility());

        row(list, 1).findViewById(R.id.deal_appeal_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The reason form is opened before the rotation and filled in after it, so the form must
        // survive recreation and its submission must still reach the server as status 2 with that
        // reason.
        rotate();
        ((EditText) center.findViewById(R.id.editText_appeal_reason)).setText("课时费退还一半");
        click(center, R.id.deal_submit_btn);
        confirm();
        waitFor("sent", () -> server.appealStatusId(601) == 2);
        assertEquals("课时费退还一半", server.appealResult(601));
    }

    @Test
    public void acceptAppealWithReasonChecksItsLength() {
        ListView list = openAppeals();
        assertEquals("SS201501001", text(row(list, 1), R.id.appeal_order_number));
        row(list, 1).findViewById(R.id.deal_appeal_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText reason = (EditText) center.findViewById(R.id.editText_appeal_reason);
        // An empty reason and a 101-character reason are both refused before any request, so the
        // server status stays at 1.
        click(center, R.id.deal_submit_btn);
        assertEquals("申诉原因不能为空！", ShadowToast.getTextOfLatestToast());
        // A char array of 101 zeros, each replaced by one character, gives a 101-character reason,
        // one over the 100-character limit.
        reason.setText(new String(new char[101]).replace('\0', '长'));
        click(center, R.id.deal_submit_btn);
        assertEquals("申诉原因不能超过100个字！", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.appealStatusId(601));

        // The surrounding spaces are trimmed before sending: the server stores the reason without
        // them, and the row shows it in brackets.
        reason.setText("  课时费退还一半 ");
        click(center, R.id.deal_submit_btn);
        assertEquals("确定同意此申诉吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // The list is looked up anew inside the poll and may be missing for a moment, hence the
        // null check; all three rows must remain, with row 1 decided.
        waitFor("list shows it decided", () -> {
            ListView l = (ListView) center.findViewById(R.id.appeals_list);
            return l != null && l.getAdapter().getCount() == 3 && "已同意".equals(text(row(l, 1), R.id.appeal_info_state));
        });
        assertEquals("（课时费退还一半）", text(row((ListView) center.findViewById(R.id.appeals_list), 1), R.id.appeal_info_result));
        assertEquals("课时费退还一半", server.appealResult(601));
    }

    @Test
    public void callNumberAfterConfirmationAndRefuseEmptyNumber() {
        ListView list = openAppeals();
        row(list, 0).findViewById(R.id.student_phone).performClick();
        // Tapping the phone asks for confirmation; confirming starts ACTION_CALL with a tel: URI
        // holding the row's number.
        confirm();
        Intent call = shadowOf(center).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13700000305", call.getDataString());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An empty number is refused with a toast and opens no new dialog, so the latest dialog is
        // still the one captured before.
        center.onDialPhone("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("您要拨打的电话号码为空！", ShadowToast.getTextOfLatestToast());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }
}
