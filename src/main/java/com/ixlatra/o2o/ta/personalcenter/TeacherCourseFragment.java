/*
 * Shows one teacher's weekly course calendar, built on CourseCalendarFragment. The constructor
 * stores the teacher id, grade and course text in the fragment arguments. onAttach reads them
 * back, and initView shows the grade and course once the view exists. fetchCoursesFromServer asks
 * for that teacher's lessons between the calendar's current start and end dates. The request is
 * tagged with this class's simple name, so onDestroyView can cancel it if it is still pending.
 * Replies that arrive after the fragment is detached, or while its activity is finishing, are
 * ignored.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.CourseEntry;
import com.ixlatra.o2o.common.view.CourseCalendarFragment;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.TaCourseEntry;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaTeacher;

import java.util.ArrayList;

import org.json.JSONObject;

public class TeacherCourseFragment extends CourseCalendarFragment {

    /**
     * Holds the host activity only when it implements FragmentEventListener; otherwise it stays
     * null and no action bar title is set.
     */
    private FragmentEventListener mActivityCommunicator = null;
    private int mTeacherId;
    private String mTeachGrade;
    private String mTeachCourse;

    public TeacherCourseFragment() {
    }

    /**
     * The values are kept in the arguments, so that they outlive recreation.
     */
    public TeacherCourseFragment(int teacherId, String teachGrade, String teachCourse) {
        Bundle args = new Bundle();
        args.putInt("teacherId", teacherId);
        args.putString("teachGrade", teachGrade);
        // Spaces in the course text become commas, so "math english" is stored and later shown as
        // "math,english"; teachCourse must not be null, or replace throws.
        args.putString("teachCourse", teachCourse.replace(" ", ","));
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fields are refilled from the arguments on every attach, so they are set again after
        // recreation, when the framework restores the arguments.
        mTeacherId = getArguments().getInt("teacherId");
        mTeachGrade = getArguments().getString("teachGrade");
        mTeachCourse = getArguments().getString("teachCourse");

        try {
            // A host that does not implement the listener throws ClassCastException here; the
            // catch below lets the fragment run without a title.
            mActivityCommunicator = (FragmentEventListener) activity;

            if (mActivityCommunicator != null) {
                String text = "";
                // An unknown teacher id leaves the text empty, so the title is cleared rather than
                // showing only the suffix.
                TaTeacher teacher = TaInfo.getInstance().getTeacher(mTeacherId); // 获得老师对象，并显示在actionbar的title上
                if (teacher != null) {
                    text = teacher.getName();
                    text += "老师";
                }
                mActivityCommunicator.onSetActionbarStrTitle(text);
            }
        } catch (ClassCastException e) {
            // The Activity does not implement the listener
            // Won't communicate with the Activity
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView runs after the base class has created its view, so the grade and course text
        // views can be found; it does nothing while mRootView is null.
        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the same tag that fetchCoursesFromServer commits with, so lesson requests still in
        // flight for this view are dropped.
        AppController.getInstance().cancelPendingRequests(TeacherCourseFragment.class.getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView() {
        if (mRootView != null) {
            // Either text view may be missing from the layout; each one is filled only when it is
            // found.
            TextView gradeTV = (TextView) mRootView.findViewById(R.id.student_grade_tv);
            TextView courseTV = (TextView) mRootView.findViewById(R.id.student_course_tv);
            if (gradeTV != null) {
                gradeTV.setText(mTeachGrade);
            }
            if (courseTV != null) {
                courseTV.setText(mTeachCourse);
            }
        }
    }

    @Override
    protected View createRootView(ViewGroup container) {
        // 初始化视图。
        return mInflater.inflate(R.layout.fragment_percenter_teachercourse, container, false);
    }

    @Override
    protected CourseEntry parseCourseEntry(JSONObject courseObject) {
        // 从JSONObject解析创建CourseEntry对象。
        return new TaCourseEntry(courseObject);
    }

    @Override
    protected void onCourseEntryClick(CourseEntry courseEntry) {
        // 取消点击事件
    }

    @Override
    protected ArrayList<CourseEntry> mockFetchCourses() {
        return null;
    }

    @Override
    protected void fetchCoursesFromServer() {
        // 设置异步监听事件
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject json) {
                // Volley delivers the reply asynchronously, when the fragment may already be
                // detached or its activity finishing, so nothing is touched then.
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    restoreOriginFragment(); // 恢复正常视图。
                    refreshWeekCalendarView(); // 刷新课程表中日期周信息
                    O2OJsonResponse res = new O2OJsonResponse(json);
                    // On success the data payload is parsed into entries and filled into the
                    // calendar; otherwise the server's message is shown as a short toast.
                    if (res.isSuccessful()) {
                        ArrayList<CourseEntry> courseEntryList = parseCourseEntryList(res.getData());
                        fillCourseEntrys(courseEntryList);
                    } else {
                        Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };

        // 设置异步失败监听事件
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the success path, this does not call restoreOriginFragment; the
                // network-exception view is shown instead.
                if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                    refreshWeekCalendarView(); // 刷新课程表中日期周信息
                    showNetworkExceptionFragment();
                }
            }
        };

        // 创建O2OJsonRequest对象
        O2OJsonRequest listLessonRequest = O2OJsonRequestManager.getInstance().createListLessonRequest(responseListener,
                errorListener);

        // 从日历控件得到本周的起止日期并转化为字符串。
        String startDate = makeRequestDateString(mCourseCalendar.getStartDate());
        // The query covers the span the calendar currently displays, from its start date to its
        // end date, both formatted by makeRequestDateString.
        String endDate = makeRequestDateString(mCourseCalendar.getEndDate());
        listLessonRequest.addQueryItem("startDate", startDate);
        listLessonRequest.addQueryItem("endDate", endDate);
        // teacherId limits the result to this teacher's lessons.
        listLessonRequest.addQueryItem("teacherId", String.valueOf(mTeacherId));
        // This class's simple name is the tag that onDestroyView cancels by.
        listLessonRequest.commit(TeacherCourseFragment.class.getSimpleName());
    }

}
