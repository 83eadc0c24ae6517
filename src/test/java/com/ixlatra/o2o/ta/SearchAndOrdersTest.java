/*
 * These tests drive the search tab and the order-handling screens under Robolectric. Each test
 * first waits until ArrangementManager reports two search and two grab-pending arrangements, then
 * checks views, started intents, toasts and the state held by the stub server or
 * ArrangementManager. Screens are built one at a time from the intents the previous screen
 * started, and results are handed back with receiveResult, so a test follows the app's flow
 * without a real back stack. ArrangementManager and TaInfo are singletons shared by every screen
 * in a test, and several tests change them with reset or removeArrangement to see how the screens
 * cope. The main looper is idled after clicks so that queued work runs before the assertions.
 */
package com.ixlatra.o2o.ta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlatra.o2o.stubserver.StubServer;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.handleorders.AddressOptionActivity;
import com.ixlatra.o2o.ta.handleorders.CancelOrdersActivity;
import com.ixlatra.o2o.ta.handleorders.FinishOrdersActivity;
import com.ixlatra.o2o.ta.handleorders.GradeCourseOptionActivity;
import com.ixlatra.o2o.ta.handleorders.HandleOrdersActivity;
import com.ixlatra.o2o.ta.handleorders.ScheduleCourseOptionActivity;
import com.ixlatra.o2o.ta.handleorders.TeacherOptionActivity;
import com.ixlatra.o2o.ta.handleorders.TimeOptionActivity;
import com.ixlatra.o2o.ta.search.StudentEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

/** Search list and order handling, from the signed-in main screen to the server's state. */
public class SearchAndOrdersTest extends AppTestBase {

    // ---- search tab ----

    @Test
    public void searchListShowsServerArrangementsAndEmptyPanel() {
        // startWithLists also clears the sign-in start, so later started-activity checks see only
        // what this test causes.
        MainActivity main = startWithLists();
        ListView list = (ListView) main.findViewById(R.id.arrangement_list);
        // With arrangements loaded, the empty-state panel must stay hidden.
        assertEquals(View.GONE, main.findViewById(R.id.no_data_panel).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);  // newest first: 1001
        assertEquals("孙小明", text(row, R.id.text_student_name));
        assertEquals("13700000301", text(row, R.id.text_student_telphone));
        assertEquals("张伟", text(row, R.id.text_teacher_name));
        assertEquals("金牌教师 高一数学 高二数学", text(row, R.id.text_teacher_lable));
        assertEquals("150-180元", text(row, R.id.text_teacher_price));
        assertEquals("联系家长(已等待20分钟)", text(row, R.id.contact_parents));

        // Only adapter identity can show the rebuild here, because 2001 is not in the search list
        // and the count stays at 2.
        Object before = list.getAdapter();
        ArrangementManager.getInstance().removeArrangement(2001);  // a grab-pending one: the list is rebuilt too
        // Idling runs any work queued on the main looper by the removal before the adapter is
        // compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.getAdapter() != before);

        // Removing both search arrangements, 1001 and 1002, empties the list, which must bring the
        // no-data panel back.
        ArrangementManager.getInstance().removeArrangement(1001);
        ArrangementManager.getInstance().removeArrangement(1002);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_panel).getVisibility());
    }

    @Test
    public void searchRefreshStopsWithTheScreen() {
        // The controller is kept, rather than using startWithLists, because the test must later
        // drive pause, stop and destroy itself.
        ActivityController<MainActivity> controller = startSignedIn();
        waitFor("search list", () -> ArrangementManager.getInstance().getSearchArrangementCount() == 2
                && ArrangementManager.getInstance().getGrabPendingArrangementCount() == 2);
        // A one-element array lets the anonymous observer below change a counter the lambda
        // captures as final.
        final int[] rebinds = {0};
        ((ListView) controller.get().findViewById(R.id.arrangement_list)).getAdapter()
                .registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        rebinds[0]++;
                    }
                });
        // idleFor moves the looper clock forward 10 s and runs every delayed message that falls
        // due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        int whileShown = rebinds[0];
        assertTrue(whileShown > 0);  // the 10 s refresh
        // After destroy, 30 s covers three refresh periods, so an unchanged count shows that no
        // refresh fired once the screen was gone.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(whileShown, rebinds[0]);
    }

    @Test
    public void recycledSearchRowWithoutTeacherKeepsNothingOfItsLastRow() {
        MainActivity main = startWithLists();
        ListView list = (ListView) main.findViewById(R.id.arrangement_list);
        // Passing the bound row back as convertView exercises recycling, so every teacher field
        // must be reset rather than left from 1001.
        View row = list.getAdapter().getView(0, null, list);  // 1001, teacher 张伟
        TaInfo.getInstance().reset();  // the teachers are not (yet again) known
        row = list.getAdapter().getView(1, row, list);         // 1002 reuses the row
        assertEquals("吴佳琪", text(row, R.id.text_student_name));
        assertEquals("", text(row, R.id.text_teacher_name));
        assertEquals("联系家长", text(row, R.id.contact_parents));
        // With no teacher known, neither click may start anything; the null at the end covers both
        // clicks.
        row.findViewById(R.id.contact_parents).performClick();
        row.findViewById(R.id.item_student).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void contactParentCallsThenOpensHandleOrder() {
        MainActivity main = startWithLists();
        // Position 1 is arrangement 1002, whose phone number the call intent carries.
        searchRow(main, 1).findViewById(R.id.contact_parents).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The call is started for a result. Sending back RESULT_CANCELED shows that the handle
        // screen opens whatever the call's outcome.
        Intent call = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13700000302", call.getDataString());
        shadowOf(main).receiveResult(call, Activity.RESULT_CANCELED, null);
        Intent handle = shadowOf(main).getNextStartedActivity();
        assertEquals(HandleOrdersActivity.class.getName(), handle.getComponent().getClassName());
        // The ids travel as int extras; the default of 0 would mean the extra was missing.
        assertEquals(1002, handle.getIntExtra("arrangementId", 0));
        assertEquals(102, handle.getIntExtra("teacherId", 0));
    }

    @Test
    public void studentRowOpensStudentWithServerCourses() {
        MainActivity main = startWithLists();
        searchRow(main, 1).findViewById(R.id.item_student).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // next consumes the started intent, checks its class, and builds the student screen from
        // it.
        final StudentEntryActivity student = next(main, StudentEntryActivity.class);
        assertEquals("吴佳琪", text(student, R.id.text_student_name));
        assertEquals("13700000302", text(student, R.id.text_student_telphone));
        assertEquals("北京四中", text(student, R.id.text_student_school));
        final ListView teachers = (ListView) student.findViewById(R.id.listview_teacher);
        // The teacher list gets an adapter only once the courses arrive, so a null adapter means
        // the screen is still loading.
        waitFor("student's courses", () -> teachers.getAdapter() != null);
        assertEquals(1, teachers.getAdapter().getCount());
        View row = teachers.getAdapter().getView(0, null, teachers);
        assertEquals("李娜", text(row, R.id.text_teacher_name));
    }

    @Test
    public void studentScreenOfAGoneArrangementAsksForNoOne() {
        startWithLists();
        // An earlier screen for 2002 is opened first; then the arrangement is removed and a new
        // screen is opened for the removed id.
        student(2002);                                            // an earlier student screen
        ArrangementManager.getInstance().removeArrangement(2002);
        StudentEntryActivity gone = student(2002);
        // The later 1002 screen is only a marker: once its courses have loaded, a request from the
        // gone screen would also have been answered, yet its list still has no adapter.
        final ListView later = (ListView) student(1002).findViewById(R.id.listview_teacher);
        waitFor("a later screen's courses", () -> later.getAdapter() != null);
        assertNull(((ListView) gone.findViewById(R.id.listview_teacher)).getAdapter());
    }

    // ---- handle orders ----

    @Test
    public void handleOrderShowsTeacherOrOptionsAndGoesOn() {
        startWithLists();
        // open passes the arrangement and teacher ids. 1001 with teacher 101 hides the course-info
        // panel and goes on to the grade and course choice.
        HandleOrdersActivity teacherPath = open(HandleOrdersActivity.class, 1001, 101);
        assertEquals("孙小明", text(teacherPath, R.id.student_name));
        assertEquals("13700000301", text(teacherPath, R.id.student_phone));
        assertEquals("张伟", text(teacherPath, R.id.teacher_name));
        assertEquals("￥150", text(teacherPath, R.id.price));
        assertEquals(View.GONE, teacherPath.findViewById(R.id.courseinfo_part).getVisibility());
        click(teacherPath, R.id.handle_orders_text);
        assertEquals(GradeCourseOptionActivity.class, nextClass(teacherPath));

        // 2001 with teacher 103 shows the course-info panel and goes straight to the time screen;
        // cancelling leads to the cancel screen.
        HandleOrdersActivity optionPath = open(HandleOrdersActivity.class, 2001, 103);
        assertEquals(View.VISIBLE, optionPath.findViewById(R.id.courseinfo_part).getVisibility());
        assertEquals("物理", text(optionPath, R.id.student_course));
        assertEquals("周日下午", text(optionPath, R.id.time_slot));
        click(optionPath, R.id.handle_orders_text);
        assertEquals(TimeOptionActivity.class, nextClass(optionPath));
        // nextClass only peeks, so the intent from the previous click is not consumed here.
        click(optionPath, R.id.cancel_orders_text);
        assertEquals(CancelOrdersActivity.class, nextClass(optionPath));
    }

    @Test
    public void handleOrderOpensBeforeTheTeachersAreKnown() {
        startWithLists();
        // Clearing teacher info before opening shows that the screen still binds the student and
        // still leads on to the grade choice.
        TaInfo.getInstance().reset();
        HandleOrdersActivity handle = open(HandleOrdersActivity.class, 1001, 101);
        assertEquals("孙小明", text(handle, R.id.student_name));
        assertEquals("", text(handle, R.id.teacher_name));
        click(handle, R.id.handle_orders_text);
        assertEquals(GradeCourseOptionActivity.class, nextClass(handle));
    }

    @Test
    public void gradeCourseChoiceGoesToTimeScreen() {
        startWithLists();
        GradeCourseOptionActivity choice = open(GradeCourseOptionActivity.class, 1001, 101);
        ListView list = (ListView) choice.findViewById(R.id.list_id);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 picks the second of the two grade and course entries.
        clickItem(list, 1);
        Intent time = shadowOf(choice).getNextStartedActivity();
        assertEquals(TimeOptionActivity.class.getName(), time.getComponent().getClassName());
        // LessonInfo reaches the time screen as a Serializable extra.
        assertEquals("高二", ((com.ixlatra.o2o.ta.entity.TaTeacher.LessonInfo)
                time.getSerializableExtra("LessonInfo")).getGradeName());
        // The choice screen finishes itself once it has started the time screen.
        assertTrue(choice.isFinishing());
    }

    @Test
    public void freeTimeGridFollowsServerWeeks() {
        startWithLists();
        TimeOptionActivity time = open(TimeOptionActivity.class, 2001, 103);
        final AdapterView<?> grid = (AdapterView<?>) time.findViewById(R.id.grid_id);
        waitFor("free time", () -> grid.getAdapter() != null);
        // Teacher 103 this week: Saturday (column 6) 8-9 and 12-22 free, 9-12 taken.
        assertEquals("学生：郑浩然", text(time, R.id.student_name_text));
        // The grid has 8 columns: a row label, then seven days, with each row covering two hours
        // from 08:00. So cell 6 is Saturday 8-10, cell 14 is Saturday 10-12, and cell 22 is
        // Saturday 12-14. A taken slot has a null item.
        assertTrue(grid.getAdapter().getItem(6) != null && grid.getAdapter().getItem(22) != null);
        assertNull(grid.getAdapter().getItem(14));
        // Cell 6 has only 8-9 free, which is under two hours, so a toast appears and nothing
        // starts.
        clickItem(grid, 6);
        assertEquals("您选择的时间不够2小时", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(time).getNextStartedActivity());

        String thisWeek = text(time, R.id.week_bar_title);
        // Each week change installs a new adapter, so identity marks when the other week has
        // loaded.
        final Object before = grid.getAdapter();
        click(time, R.id.swipe_right_button);
        waitFor("next week", () -> grid.getAdapter() != before);
        assertTrue(!thisWeek.equals(text(time, R.id.week_bar_title)));
        // In the next week the Saturday 10-12 slot is free.
        assertTrue(grid.getAdapter().getItem(14) != null);
        final Object nextWeek = grid.getAdapter();
        click(time, R.id.swipe_left_button);
        waitFor("this week again", () -> grid.getAdapter() != nextWeek);
        assertEquals(thisWeek, text(time, R.id.week_bar_title));
        assertNull(grid.getAdapter().getItem(14));
        // Cell 22 lies inside the free 12-22 span, so it opens lesson details carrying the
        // arrangement id.
        clickItem(grid, 22);
        Intent details = shadowOf(time).getNextStartedActivity();
        assertEquals(ScheduleCourseOptionActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(2001, details.getIntExtra("arrangementId", 0));
    }

    @Test
    public void recycledGridCellsShowOnlyTheirOwnLabelAndSize() {
        startWithLists();
        TimeOptionActivity time = open(TimeOptionActivity.class, 2001, 103);
        final AdapterView<?> grid = (AdapterView<?>) time.findViewById(R.id.grid_id);
        waitFor("free time", () -> grid.getAdapter() != null);
        Adapter cells = grid.getAdapter();
        // Cell 0 is the row label. Reusing its view for day cell 1 must clear the label text.
        View cell = cells.getView(0, null, grid);             // row label 08:00
        assertEquals("", text(cells.getView(1, cell, grid), R.id.time));
        // A view bound for the half-height 8-9 slot is reused for a taken cell. Its height must
        // match a freshly inflated one, and its top margin must be reset to 0.
        cell = cells.getView(6, null, grid);                   // Saturday 8-9: a half-height slot
        ViewGroup.LayoutParams fresh = cells.getView(14, null, grid).findViewById(R.id.time).getLayoutParams();
        ViewGroup.MarginLayoutParams reused = (ViewGroup.MarginLayoutParams)
                cells.getView(14, cell, grid).findViewById(R.id.time).getLayoutParams();  // Saturday 10-12: taken
        assertEquals(fresh.height, reused.height);
        assertEquals(0, reused.topMargin);
    }

    @Test
    public void lessonDetailsChoicesCreateTheLesson() {
        startWithLists();
        // Teacher 101's Wednesday 16-22 period, cell 18-20 (row 5, column 3).
        ScheduleCourseOptionActivity details = lessonDetails(1001, 101, 1, 43);
        // Before any choice, the default address is shown.
        assertEquals("中关村校区", text(details, R.id.lecture_address_text));
        chooseInDialog(details, R.id.start_time, 2);        // 19:00
        chooseInDialog(details, R.id.lecture_time, 1);      // 3 h, ends 22:00
        // Starting at 19:00, 4 h would end at 23:00, past the period's 22:00 end, so it is
        // refused.
        chooseInDialog(details, R.id.lecture_time, 2);      // 4 h would end 23:00
        assertEquals("超出时间范围", ShadowToast.getTextOfLatestToast());
        // Resetting the toasts stops the next check from passing on the earlier toast.
        ShadowToast.reset();
        chooseInDialog(details, R.id.start_time, 4);        // 20:00 + 3 h would end 23:00
        assertEquals("超出时间范围", ShadowToast.getTextOfLatestToast());
        // Both refusals leave the earlier choices in place: a 19:00 start and 3 hours.
        assertEquals("3小时", text(details, R.id.lecture_time_text));
        assertTrue(text(details, R.id.start_time_text).endsWith("19:00"));

        click(details, R.id.add_button);
        waitFor("lesson created", () -> server.lessons(1001).size() == 1);
        StubServer.Lesson lesson = server.lessons(1001).get(0);
        assertEquals(19, hour(lesson.startTime));
        // 3 * 3600000 ms is three hours, matching the chosen length.
        assertEquals(3 * 3600000L, lesson.endTime - lesson.startTime);
        // The grade comes from the chosen lesson info; district 511 belongs to the default
        // address.
        assertEquals(5, lesson.gradeId);
        assertEquals(511, lesson.districtId);
        // nextClassOrNull peeks and does not consume, so the condition can be polled repeatedly.
        waitFor("finish screen", () -> nextClassOrNull(details) == FinishOrdersActivity.class);

        // A second add on the same screen gets the server's refusal, because the order has already
        // been handled.
        click(details, R.id.add_button);
        waitFor("refusal", () -> "该订单已处理".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void addressChoiceComesBackToLessonDetails() {
        startWithLists();
        ScheduleCourseOptionActivity details = lessonDetails(1001, 101, 1, 43);
        click(details, R.id.lecture_address);
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        // The address screen is built from the intent that details started for a result; its
        // result is passed back by hand below.
        AddressOptionActivity address = Robolectric.buildActivity(AddressOptionActivity.class, pick).setup().get();
        ExpandableListView list = (ExpandableListView) address.findViewById(R.id.list_id);
        // default, header, two often-used places, header, the server's three districts
        assertEquals(8, list.getExpandableListAdapter().getGroupCount());
        assertEquals("[默认]中关村校区", groupName(list, 0));
        assertEquals("东城区", groupName(list, 7));
        // Groups 2 and 3 are the two often-used places. Picking group 3 returns at once and
        // finishes the screen.
        clickItem(list, 3);
        assertTrue(address.isFinishing());
        shadowOf(details).receiveResult(pick, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        assertTrue(text(details, R.id.lecture_address_text).endsWith("望京校区"));

        // A district of the server's tree expands to its schools; a school is chosen from it.
        click(details, R.id.lecture_address);
        pick = shadowOf(details).getNextStartedActivityForResult().intent;
        address = Robolectric.buildActivity(AddressOptionActivity.class, pick).setup().get();
        list = (ExpandableListView) address.findViewById(R.id.list_id);
        // Group 5 is the first of the server's districts (group 4 is a header). Clicking it
        // expands the group instead of returning.
        clickItem(list, 5);
        assertTrue(list.isGroupExpanded(5) && !address.isFinishing());
        // After the expansion, flat position 7 counts the expanded group's child rows, and the
        // result names a school.
        clickItem(list, 7);
        shadowOf(details).receiveResult(pick, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        assertTrue(text(details, R.id.lecture_address_text).startsWith("五道口校区"));

        click(details, R.id.add_button);
        waitFor("lesson created", () -> server.lessons(1001).size() == 1);
        // District 512 comes from the chosen school, not from the default address's 511.
        assertEquals(512, server.lessons(1001).get(0).districtId);
    }

    @Test
    public void finishOrderRemovesArrangementAndReturnsToMain() {
        startWithLists();
        // Option path: grade, course and price come from the parent's options.
        ScheduleCourseOptionActivity details = lessonDetails(2001, 103, -1, 1);
        click(details, R.id.add_button);
        waitFor("finish screen", () -> nextClassOrNull(details) == FinishOrdersActivity.class);
        // The finish screen is built from the intent that the details screen started.
        FinishOrdersActivity finish = Robolectric.buildActivity(FinishOrdersActivity.class,
                shadowOf(details).getNextStartedActivity()).setup().get();
        assertEquals("高一", text(finish, R.id.teach_grade));
        assertEquals("物理", text(finish, R.id.teach_course));
        assertTrue(text(finish, R.id.teacher_time).matches("时间：\\d{4}-\\d\\d-\\d\\d\\s+08:00-10:00"));
        assertEquals("价格：￥140/小时", text(finish, R.id.teacher_price));
        assertEquals("地址：五道口校区", text(finish, R.id.teacher_address));

        click(finish, R.id.finish_orders_text);
        assertEquals("结单成功", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(finish).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP makes the return drop the order screens above the main screen.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(ArrangementManager.getInstance().getArrangement(2001));
        // Removing 2001 drops the grab-pending count from 2 to 1.
        assertEquals(1, ArrangementManager.getInstance().getGrabPendingArrangementCount());
    }

    @Test
    public void cancelSendsTheReasonAndDropsArrangement() {
        MainActivity main = startWithLists();
        HandleOrdersActivity handle = open(HandleOrdersActivity.class, 1002, 102);
        click(handle, R.id.cancel_orders_text);
        CancelOrdersActivity cancel = next(handle, CancelOrdersActivity.class);
        EditText other = (EditText) cancel.findViewById(R.id.edit_id);
        // The free-text reason is hidden until list entry 2 is chosen.
        assertEquals(View.GONE, other.getVisibility());
        clickItem((ListView) cancel.findViewById(R.id.list_id), 2);
        assertEquals(View.VISIBLE, other.getVisibility());
        click(cancel, R.id.finish_orders_text);
        // Submitting with an empty reason only shows a toast; the screen stays open.
        assertEquals("请输入原因", ShadowToast.getTextOfLatestToast());

        other.setText("家长暂时出国");
        click(cancel, R.id.finish_orders_text);
        // The screen finishes only after the server has answered the cancel request.
        waitFor("cancel answered", () -> cancel.isFinishing());
        // The server records the status string and the typed reason for 1002.
        assertEquals("negotiation_failded", server.arrangementStatus(1002));
        assertEquals("家长暂时出国", server.arrangementFailReason(1002));
        assertNull(ArrangementManager.getInstance().getArrangement(1002));
        // The main screen's search list drops from 2 rows to 1.
        assertEquals(1, ((ListView) main.findViewById(R.id.arrangement_list)).getAdapter().getCount());
        assertEquals(MainActivity.class, nextClass(cancel));
    }

    @Test
    public void teacherOptionTabsListAndNext() {
        startWithLists();
        // The screen is built with no extras.
        TeacherOptionActivity option = Robolectric.buildActivity(TeacherOptionActivity.class).setup().get();
        click(option, R.id.all_text);
        assertEquals(View.VISIBLE, option.findViewById(R.id.all_line).getVisibility());
        assertEquals(View.INVISIBLE, option.findViewById(R.id.eligible_line).getVisibility());
        click(option, R.id.eligible_text);
        assertEquals(View.VISIBLE, option.findViewById(R.id.eligible_line).getVisibility());
        ListView list = (ListView) option.findViewById(R.id.list_id);
        // The views are fetched fresh with a null convertView, so each reflects the adapter's own
        // selection state. Choosing row 1 after row 3 must clear row 3.
        clickItem(list, 3);
        assertEquals(View.VISIBLE, list.getAdapter().getView(3, null, list).findViewById(R.id.chose_icon).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.chose_icon).getVisibility());
        clickItem(list, 1);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.chose_icon).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.chose_icon).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.chose_icon).getVisibility());

        // The right action-bar button goes on to the time screen.
        click(option, R.id.o2o_action_bar_right);
        TimeOptionActivity time = next(option, TimeOptionActivity.class);
        assertEquals("老师：", text(time, R.id.teacher_name_text));
    }

    // ---- helpers ----

    private MainActivity startWithLists() {
        // startSignedIn returns a controller; get gives the created main activity.
        MainActivity main = startSignedIn().get();
        waitFor("search and pending lists", () -> ArrangementManager.getInstance().getSearchArrangementCount() == 2
                && ArrangementManager.getInstance().getGrabPendingArrangementCount() == 2);
        shadowOf(main).clearNextStartedActivities();  // the sign-in screen
        return main;
    }

    /**
     * Each call inflates a new row with a null convertView, unrelated to the list's on-screen
     * children.
     */
    private static View searchRow(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.arrangement_list);
        return list.getAdapter().getView(position, null, list);
    }

    private static StudentEntryActivity student(int arrangementId) {
        // This screen reads its id under the StudentEntryActivity.ARRANGEMENT_ID key, while open
        // uses the literal "arrangementId" key.
        Intent intent = new Intent().putExtra(StudentEntryActivity.ARRANGEMENT_ID, arrangementId);
        return Robolectric.buildActivity(StudentEntryActivity.class, intent).setup().get();
    }

    /**
     * Any screen that reads the arrangementId and teacherId extras can be built this way, already
     * through setup.
     */
    private static <T extends Activity> T open(Class<T> cls, int arrangementId, int teacherId) {
        Intent intent = new Intent().putExtra("arrangementId", arrangementId).putExtra("teacherId", teacherId);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The lesson-details screen as the time screen opens it from grid cell {@code cell}. */
    private ScheduleCourseOptionActivity lessonDetails(int arrangementId, int teacherId, int lessonInfo, int cell) {
        Intent intent = new Intent().putExtra("arrangementId", arrangementId).putExtra("teacherId", teacherId);
        // A negative index leaves out LessonInfo. Otherwise the indexed entry of the teacher's
        // lesson infos is sent, so TaInfo must already hold that teacher.
        if (lessonInfo >= 0) {
            intent.putExtra("LessonInfo", TaInfo.getInstance().getTeacher(teacherId).getLessonInfos()[lessonInfo]);
        }
        TimeOptionActivity time = Robolectric.buildActivity(TimeOptionActivity.class, intent).setup().get();
        final AdapterView<?> grid = (AdapterView<?>) time.findViewById(R.id.grid_id);
        // The grid has no adapter until free time arrives, so clicking earlier would have no
        // cells.
        waitFor("free time", () -> grid.getAdapter() != null);
        clickItem(grid, cell);
        return next(time, ScheduleCourseOptionActivity.class);
    }

    private static void chooseInDialog(Activity activity, int opener, int position) {
        click(activity, opener);
        // The opener's click shows a dialog; the list in the most recent dialog receives the
        // choice.
        clickItem((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_id), position);
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        // This consumes the started intent, unlike nextClassOrNull, so each intent can be taken
        // only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Class<?> nextClass(Activity from) {
        Class<?> cls = nextClassOrNull(from);
        // A message is given so that a missing start fails clearly, not with a null class.
        assertTrue("nothing started", cls != null);
        return cls;
    }

    private static Class<?> nextClassOrNull(Activity from) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        try {
            // A missing class becomes an AssertionError, so callers need no throws clause.
            return intent == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // The clicked view is freshly inflated, and the id passed equals the position. Idling
        // afterwards runs the work the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String groupName(ExpandableListView list, int group) {
        // Group objects are Location entries, and the asserted name is read from them.
        return ((com.ixlatra.o2o.ta.handleorders.TeachingLocationBean.Data.Location)
                list.getExpandableListAdapter().getGroup(group)).getName();
    }

    private static int hour(long millis) {
        // Calendar.getInstance uses the default time zone, so the hour read matches a wall-clock
        // hour in that zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY);
    }
}
