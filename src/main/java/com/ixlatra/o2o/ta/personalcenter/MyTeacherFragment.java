/*
 * Shows the personal center's teacher list. On each view creation it copies the teachers held by
 * the TaInfo singleton into an InfoMyTeacher array and hands that array to MyTeacherListAdapter.
 * When the array is empty it shows the no-teacher hint instead. If the host activity implements
 * FragmentEventListener, it receives the action bar title on attach and on each view creation, and
 * gets a tapped row's id, teach grade and course. The adapter and the click listener read the same
 * array, so list positions map to the same teacher in both.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaTeacher;

public class MyTeacherFragment extends FragmentV4UMengAnalytics {

    LayoutInflater mInflater;
    View mRootView;
    private ListView mTeacherListView;
    private MyTeacherListAdapter mTeacherListAdapter;
    private RelativeLayout mEmptyHintLayout;
    private InfoMyTeacher[] mTeacherListArray;

    /**
     * Stays null when the host activity does not implement FragmentEventListener, and every
     * callback below checks for null first.
     */
    private FragmentEventListener mActivityCommunicator = null;

    public MyTeacherFragment() {
    }

    //Access the parent activity user interface elements
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener throws ClassCastException here. The
            // exception is ignored, so the fragment keeps working without callbacks.
            mActivityCommunicator = (FragmentEventListener) activity;
            if (mActivityCommunicator != null) {
                mActivityCommunicator.onSetActionbarTitle(R.string.personal_title_myteacher);
            }
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //The framework calls this method when creating the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mActivityCommunicator != null) {
            // The title is set again here because the view can be rebuilt without a new onAttach.
            mActivityCommunicator.onSetActionbarTitle(R.string.personal_title_myteacher);
        }

        mInflater = inflater;
        // The data must exist before the adapter is created below, since the adapter and the
        // empty-hint check both read mTeacherListArray.
        getTeacherData();
        mRootView = inflater.inflate(R.layout.fragment_percenter_myteacher, container, false);

        //initialize list view and adapter
        mTeacherListView = (ListView) mRootView.findViewById(R.id.teacher_list);
        mTeacherListAdapter = new MyTeacherListAdapter(getActivity(), mInflater, mTeacherListArray);
        mTeacherListView.setAdapter(mTeacherListAdapter);
        setListItemClickListener();

        if (mTeacherListArray.length > 0) {
            setEmptyHintDispaly(false);
        } else {
            setEmptyHintDispaly(true);
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view,
                              @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.getView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void setEmptyHintDispaly(boolean display) {
        // The hint view is looked up on every call, so mRootView must already be inflated. If the
        // layout has no layout_no_teacher view, the call does nothing.
        mEmptyHintLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_no_teacher);
        if (mEmptyHintLayout != null) {
            if (display == false) {
                mEmptyHintLayout.setVisibility(View.GONE);
            } else {
                mEmptyHintLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void getTeacherData() {
        //check data exist or not.
       if( TaInfo.getInstance().isTaInfoAlreadyUpdate() == false){
           // When TaInfo is not yet updated, a fetch is started and a retry-later toast is shown.
           // The copy below still uses whatever getTeachers returns right now; for example, zero
           // teachers gives a zero-length array and the empty hint.
           TaInfo.getInstance().fetchTaInfo();
           Toast.makeText(getActivity(), "老师信息获取失败，请稍后重试！", Toast.LENGTH_SHORT).show();
       }
        TaTeacher[] allTeachers = TaInfo.getInstance().getTeachers();
        int size = allTeachers.length;
        try {
            // Each teacher becomes one InfoMyTeacher in the same order, so position i maps to
            // allTeachers[i]. The level name fills grade and the teacher type fills teach grade.
            // Any exception during the copy is only printed.
            mTeacherListArray = new InfoMyTeacher[size];
            for (int i = 0; i < size; i++) {
                mTeacherListArray[i] = new InfoMyTeacher();
                mTeacherListArray[i].setId(allTeachers[i].getId());
                mTeacherListArray[i].setPicUrl(allTeachers[i].getAvatarUrl());
                mTeacherListArray[i].setName(allTeachers[i].getName());
                mTeacherListArray[i].setGrade(allTeachers[i].getLevelName());
                mTeacherListArray[i].setTeachGrade(allTeachers[i].getTeacherType());
                mTeacherListArray[i].setCourse(allTeachers[i].getConGradeCourses());
                mTeacherListArray[i].setPhone(allTeachers[i].getPhone());
                mTeacherListArray[i].setPrice(allTeachers[i].getPriceRange());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setListItemClickListener() {
        mTeacherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //virify Parameter
                if ((position >= 0) && (position < mTeacherListArray.length)) {
                   // Positions outside the array are ignored. Only the id, teach grade and course
                   // are passed to the host.
                   InfoMyTeacher tmpTeacher = mTeacherListArray[position];
                    //Get original information from list to send the teacher's detail information
                    int teacherId = tmpTeacher.getId();
                    String teachGrade = tmpTeacher.getTeachGrade();
                    String teachCourse = tmpTeacher.getCourse();
                    if (mActivityCommunicator != null) {
                        mActivityCommunicator.onTeacherItemClicked(teacherId, teachGrade, teachCourse);
                    }
                }
            }
        });
    }

}
