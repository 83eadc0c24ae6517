/*
 * Lists the arrangements that are waiting to be grabbed. It reads them from the ArrangementManager
 * singleton, copies each non-null one into an InfoPendingGrabOrderSet, and shows them through
 * PendingOrderSubGrabListAdapter, or shows the no-order hint when there are none. The list is
 * built in onCreateView and rebuilt on every onResume. While the fragment is resumed, a broadcast
 * receiver rebuilds the list again whenever a "grabpending_removed" action arrives. The receiver
 * is registered in onResume and removed in onPause, so it only lives while the fragment is
 * resumed.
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
import com.ixlatra.o2o.ta.entity.TaStudent;

public class PendingOrderSubGrabFragment extends FragmentV4UMengAnalytics {

    LayoutInflater mInflater;
    View mRootView;
    private ListView mOrderListView;
    private PendingOrderSubGrabListAdapter mOrderListAdapter;
    private RelativeLayout mEmptyHintLayout;
    private InfoPendingGrabOrderSet[] mOrderListArray;
    /**
     * This field is non-null only between onResume and onPause; onPause uses it to unregister and
     * then clears it.
     */
    private BroadcastReceiver mReceiver;

    public PendingOrderSubGrabFragment() {
    }

    //Access the parent activity user interface elements
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //The framework calls this method when creating the fragment's view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // The data is built before the adapter so that the adapter and the empty check read the
        // same array.
        getPendingOrderData();
        mRootView = inflater.inflate(R.layout.subfragment_pendingorder_grab, container, false);

        //initialize list view and adapter
        mOrderListView = (ListView) mRootView.findViewById(R.id.grab_list);
        mOrderListAdapter = new PendingOrderSubGrabListAdapter(getActivity(),mInflater,mOrderListArray);
        mOrderListView.setAdapter(mOrderListAdapter);

        if( mOrderListArray.length > 0 ){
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
        // The list is refreshed first, so orders removed while paused are gone before the receiver
        // starts listening. As a result, a first start builds the data twice: once in onCreateView
        // and once here.
        updateListDisplay();
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        if( mReceiver != null ){
            // The receiver is unregistered through the same activity that registered it. Clearing
            // the field keeps a second onPause from unregistering again.
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void setEmptyHintDispaly( boolean display ){
        // The hint view is looked up on every call, so mRootView must already be inflated. A
        // layout without layout_no_order makes this a no-op.
        mEmptyHintLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_no_order);
        if( mEmptyHintLayout != null ) {
            if (display == false) {
                mEmptyHintLayout.setVisibility(View.GONE);
            } else {
                mEmptyHintLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A new adapter is attached only once onCreateView has built one. With an empty array the
     * list empties and the empty hint is shown.
     */
    private void updateListDisplay(){
        // The array is rebuilt every time, and a new adapter replaces the old one instead of being
        // updated.
        getPendingOrderData();
        if( mOrderListView != null && mOrderListAdapter != null ) {
            mOrderListAdapter = new PendingOrderSubGrabListAdapter(getActivity(), mInflater, mOrderListArray);
            mOrderListView.setAdapter(mOrderListAdapter);
        }
        if( mOrderListArray.length > 0 ){
            setEmptyHintDispaly(false);
        } else {
            setEmptyHintDispaly(true);
        }
    }

    //获取订单数据，并初始化相关信息
    private void getPendingOrderData(){
        Arrangement[] realData = ArrangementManager.getInstance().getGrabPendingArrangements();
        // The first pass counts non-null entries so the result array has no gaps. For example, [A,
        // null, B] gives validateSize 2.
        int i=0, j=0, validateSize = 0;
        for( i=0; i< realData.length; i++ ){
            if( realData[i] != null ){
                validateSize++;
            }
        }

        try{
            mOrderListArray = new InfoPendingGrabOrderSet[validateSize];
            // skip null arrangements so the list holds only valid entries
            for( i=0, j=0; j < validateSize; i++){
                // i walks the source and j the target, and the loop stops once j reaches
                // validateSize. In [A, null, B], i visits 0, 1 and 2, B lands in slot 1, and
                // trailing nulls are never read.
                if( realData[i] != null ) {
                    mOrderListArray[j] = new InfoPendingGrabOrderSet();
                    mOrderListArray[j].setArrangementId(realData[i].getId());
                    mOrderListArray[j].setTeacherId(realData[i].getFinalTeacherId());
                    // The student name, home address and the parent's phone all go into the
                    // entry's student part. A missing student or parent leaves those fields as
                    // InfoPendingGrabOrderSet created them.
                    TaStudent studentTmp = realData[i].getStudent();
                    if( studentTmp != null) {
                        mOrderListArray[j].getStudent().setName(studentTmp.getName());
                        mOrderListArray[j].getStudent().setAddress(studentTmp.getHomeAddress());
                    }
                    Parent parentTmp = realData[i].getParent();
                    if( parentTmp != null) {
                        mOrderListArray[j].getStudent().setPhone(parentTmp.getPhone());
                    }
                    ArrangementOption tmpOption = realData[i].getOptions();
                    if( tmpOption != null) {
                        // The grade, course, time range, teacher level and gender all come from
                        // the arrangement's options and fill the entry's detail part.
                        mOrderListArray[j].getDetail().setGrade(realData[i].getOptions().getGradeName());
                        mOrderListArray[j].getDetail().setCourse(realData[i].getOptions().getCourseName());
                        mOrderListArray[j].getDetail().setTimeSlot(realData[i].getOptions().getTimeRange());
                        mOrderListArray[j].getDetail().setTeacherGrade(realData[i].getOptions().getLevelName());
                        mOrderListArray[j].getDetail().setTeachGender(realData[i].getOptions().getGender());
                    }
                    mOrderListArray[j].getStudent().setNewStudent(realData[i].isNewStudent());

                    j++;
                }
            }
        } catch (Exception e) {
            // Any exception during the copy is only printed, and slots not yet filled stay null.
            e.printStackTrace();
        }
    }

    private void registerReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the grabpending_removed action triggers a rebuild, and it is also the only
                // action the filter below admits.
                if ("grabpending_removed".equals(intent.getAction())) {
                    updateListDisplay();    //grab pending order removed, update display
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("grabpending_removed");
        // The receiver is registered on the activity, which is why onPause unregisters it through
        // getActivity as well.
        getActivity().registerReceiver(mReceiver, intentFilter);
    }
}
