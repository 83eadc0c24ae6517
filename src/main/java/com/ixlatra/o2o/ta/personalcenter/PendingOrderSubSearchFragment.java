/*
 * Shows the current search arrangements as a list of pending orders, with an empty-state layout
 * when there are none. getPendingOrderData copies the non-null arrangements from
 * ArrangementManager into a compact array of InfoPendingSearchOrderSet and adds student, parent
 * phone and teacher details. onCreateView and updateListDisplay then bind that array to the list
 * through a PendingOrderSubSearchListAdapter. The data is rebuilt on each onResume and on every
 * search_arrangement_count_changed broadcast, and because the receiver is registered in onResume
 * and removed in onPause, these updates arrive only while the fragment is resumed.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ixlatra.o2o.common.entity.Parent;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.entity.TaTeacher;

/**
 * This class is the Pending order function's Fragment for search orders.
 *
 */
public class PendingOrderSubSearchFragment extends FragmentV4UMengAnalytics {

    /**
     * Replaced by a new array on each getPendingOrderData call; each adapter is given the array
     * itself.
     */
    private InfoPendingSearchOrderSet[] mOrderListArray;
    private ListView mOrderListView;
    private PendingOrderSubSearchListAdapter mOrderListAdapter;

    private RelativeLayout mEmptyHintLayout;

    LayoutInflater mInflater;
    View mRootView;

    /**
     * Holds a receiver only between onResume and onPause.
     */
    private BroadcastReceiver mReceiver;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mInflater = inflater;

        // need to get data before creating the list adapter.
        getPendingOrderData();

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        mRootView = inflater.inflate(R.layout.subfragment_pendingorder_search, container, false);

        // set list data
        mOrderListView = (ListView) mRootView.findViewById(R.id.search_list);
        mOrderListAdapter = new PendingOrderSubSearchListAdapter(getActivity(), mInflater, mOrderListArray);
        mOrderListView.setAdapter(mOrderListAdapter);
        // With zero entries the empty hint is shown; with one or more it is hidden.
        if (mOrderListArray.length > 0) {
            setEmptyHintDispaly(false);
        } else {
            setEmptyHintDispaly(true);
        }

        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads first so that changes made while the fragment was paused appear, then starts
        // listening for further changes.
        updateListDisplay();
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering and clearing the field pairs with the registration in onResume, so each
        // resume registers exactly one new receiver.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }

    }

    //region ----- private functions -----
    private void setEmptyHintDispaly(boolean display) {
        // The layout is looked up again on each call, and if the root view lacks it, nothing
        // changes.
        mEmptyHintLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_no_order);
        if (mEmptyHintLayout != null) {
            if (!display) {
                mEmptyHintLayout.setVisibility(View.GONE);
            } else {
                mEmptyHintLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateListDisplay() {
        // Called from onResume and from the broadcast receiver.
        getPendingOrderData();
        // A new adapter is built only after onCreateView has created the list and its first
        // adapter; with an empty array it empties the list.
        if (mOrderListView != null && mOrderListAdapter != null) {
            mOrderListAdapter = new PendingOrderSubSearchListAdapter(getActivity(), mInflater, mOrderListArray);
            mOrderListView.setAdapter(mOrderListAdapter);
        }
        if (mOrderListArray.length > 0) {
            setEmptyHintDispaly(false);
        } else {
            setEmptyHintDispaly(true);
        }
    }

    private void getPendingOrderData() {
        // Entries of the source array may be null, so they are counted first to give the result
        // array no gaps.
        Arrangement[] realData = ArrangementManager.getInstance().getSearchArrangements();
        // first should get the real valid data size
        int valideSize = 0;
        // Example: a source of length 4 with nulls at 1 and 3 gives valideSize 2, and entries 0
        // and 2 land at positions 0 and 1.
        for (int i = 0; i < realData.length; i++) {
            if (realData[i] != null) {
                valideSize++;
            }
        }
        try {
            mOrderListArray = new InfoPendingSearchOrderSet[valideSize];
            // position in the compacted result array
            int index = 0;
            for (int i = 0; i < realData.length; i++) {
                if (realData[i] != null) {
                    mOrderListArray[index] = new InfoPendingSearchOrderSet();
                    mOrderListArray[index].setArrangementId(realData[i].getId());
                    // The row's teacher id is the arrangement's final teacher, while the teacher
                    // details below come from the options' teacher id.
                    mOrderListArray[index].setTeacherId(realData[i].getFinalTeacherId());

                    TaStudent studentTmp = realData[i].getStudent();
                    if (studentTmp != null) {
                        mOrderListArray[index].getStudent().setName(realData[i].getStudent().getName());
                        mOrderListArray[index].getStudent().setAddress(studentTmp.getHomeAddress());
                    }
                    // The displayed phone comes from the parent, not from the student.
                    Parent parentTmp = realData[i].getParent();
                    if (parentTmp != null) {
                        mOrderListArray[index].getStudent().setPhone(parentTmp.getPhone());
                    }

                    ArrangementOption tmpOption = realData[i].getOptions();
                    if (tmpOption != null) {
                        int teacher_id = tmpOption.getTeacherId();

                        // get teacher information.
                        TaTeacher teacherInfo = TaInfo.getInstance().getTeacher(teacher_id);
                        if (teacherInfo != null) {
                            mOrderListArray[index].getTeacher().setName(teacherInfo.getName());
                            mOrderListArray[index].getTeacher().setGrade(teacherInfo.getLevelName());
                            mOrderListArray[index].getTeacher().setCourse(teacherInfo.getConGradeCourses());
                            mOrderListArray[index].getTeacher().setPrice(teacherInfo.getPriceRange());
                        }

                        // The new-student flag is copied only when options exist; otherwise it
                        // keeps the entry's default.
                        mOrderListArray[index].getStudent().setNewStudent(realData[i].isNewStudent());
                    }

                    index++;
                }
            }
        } catch (Exception e) {
            // Any failure is logged and the array keeps its full size, so slots not reached stay
            // null.
            e.printStackTrace();
        }
    }


    private void registerReceiver() {
        // A new receiver is created on each call and stored in mReceiver so onPause can unregister
        // it.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Receiving this action reloads the data and rebuilds the list.
                if ("search_arrangement_count_changed".equals(intent.getAction())) {
                    updateListDisplay();
                }
            }

        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("search_arrangement_count_changed");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }
    //endregion
}
