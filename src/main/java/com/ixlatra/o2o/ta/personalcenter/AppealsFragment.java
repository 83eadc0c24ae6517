/*
 * Shows the teacher's appeal list and lets an open appeal be rejected after a confirmation dialog.
 * The appeal data lives in the PersonalInfoSet singleton. onCreate and reLoadAll clear it, and
 * upAppealsInfoFromNet fetches it unless it is present or a fetch is pending. The response handler
 * stores the data, copies it into mAppealListArray and pushes that array into AppealsListAdapter.
 * A reject click from a row remembers the appeal ID and opens PopOkCancelFragmentDialog;
 * onOkCancelSelect then sends the state change, and its success triggers reLoadAll for a full
 * refetch. A progress dialog and mIsUpdateDataInProcess cover each fetch, and a response, an error
 * or onPause clears them.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.PopOkCancelFragmentDialog;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaJsonRequestManager;

import org.json.JSONObject;

public class AppealsFragment extends FragmentV4UMengAnalytics implements AppealsListAdapter.OnDealAppealBtnClickListener,
        PopOkCancelFragmentDialog.OnOkCancelSelResultListener{

    LayoutInflater mInflater;
    View mRootView;
    /**
     * Set in onAttach, and only when the host activity implements FragmentEventListener; it stays
     * null otherwise.
     */
    private FragmentEventListener mActivityCommunicator = null;
    private ListView mAppealListView;
    private InfoAppealsSet[] mAppealListArray;
    private AppealsListAdapter mAppealListAdapter;
    private RelativeLayout mEmptyHintLayout;
    //收到回调时用
    private long mCurAppealId = 0;
    /**
     * The last visible row at the time of an agree or reject click, restored after the list
     * refreshes so the user stays near that row.
     */
    private int mCurVisibleItem = 0;
    /**
     * Blocks a second fetch while one is outstanding.
     */
    private boolean mIsUpdateDataInProcess = false;
    private ProgressDialog mLoadingDialog = null;


    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        //增加更新actionbar的title。
        try{
            mActivityCommunicator = (FragmentEventListener)activity;
            if(mActivityCommunicator!=null){
                mActivityCommunicator.onSetActionbarTitle(R.string.personal_title_appeals);
            }
        }catch (ClassCastException e) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the cached appeals as stale so that onCreateView requests fresh data instead of
        // showing an earlier copy.
        PersonalInfoSet.getInstance().resetAppealsInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // The data only comes back through the callback, so the list built next shows what the
        // cache holds now, not the fetched data.
        upAppealsInfoFromNet();//尝试从网络更新数据(异步的)
        getAppealsDisplayData();
        mRootView = inflater.inflate(R.layout.fragment_percenter_appeals, container, false);
        mAppealListView = (ListView)mRootView.findViewById(R.id.appeals_list);
        // The adapter gets this fragment for its row button callbacks and holds mAppealListArray
        // by reference.
        mAppealListAdapter = new AppealsListAdapter(getActivity(), this,mInflater, mAppealListArray);
        mAppealListView.setAdapter(mAppealListAdapter);
        if(mAppealListArray.length>0) {
            setEmptyHintDispaly(false);
        }
        else {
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
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen dismisses the loading dialog and clears the pending flag. A response
        // that still arrives is handled only while the fragment is added.
        setUpdateDateEnd();
    }

    public void reLoadAll(){
        //刷新个人数据
        PersonalInfoSet.getInstance().resetAppealsInfo();
        // Clearing the cache first is what lets upAppealsInfoFromNet pass its check and send a new
        // request.
        upAppealsInfoFromNet();//尝试从网络更新数据(异步的)
    }

    //用于切换是否显示空hint信息
    private void setEmptyHintDispaly(boolean display){
        // Looked up from mRootView on each call, so this must run after onCreateView has inflated
        // the root; a layout without this view makes the call do nothing.
        mEmptyHintLayout = (RelativeLayout)mRootView.findViewById(R.id.layout_no_appeal);
        if(mEmptyHintLayout!=null){
            if(!display){
                mEmptyHintLayout.setVisibility(View.GONE);
            }else {
                mEmptyHintLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void upDateDisplayContent(){
        mAppealListAdapter.resetDataSourse(mAppealListArray);
        mAppealListAdapter.notifyDataSetChanged();
        if(mAppealListArray.length>0){
            setEmptyHintDispaly(false);
            //回到指定Item
            if (mCurVisibleItem > 0 && mCurVisibleItem < mAppealListView.getCount()) {
                // Restores the row saved at the last button click. A saved 0 is not applied, and
                // neither is a position past the refreshed list: a saved 5 with only 4 rows left
                // is skipped.
                mAppealListView.setSelection(mCurVisibleItem);
            }
        }else {
            setEmptyHintDispaly(true);
        }
    }

    private void getAppealsDisplayData(){
        // A stale cache yields an empty array rather than null, so callers reading length get 0.
        if(!PersonalInfoSet.getInstance().isAppealsInfoUpdate()){
            mAppealListArray = new InfoAppealsSet[0];
        }
        else {
            try{
                InfoAppealsSet[] appealReal = PersonalInfoSet.getInstance().getAppealsInfo();
                int size = appealReal.length;
                mAppealListArray = new InfoAppealsSet[size];

                // Copies the element references into a new array, so the adapter does not hold the
                // cache's own array object, although the records themselves are shared. If
                // anything throws, mAppealListArray keeps its previous value.
                System.arraycopy(appealReal,0,mAppealListArray,0,size);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    private void upAppealsInfoFromNet(){
        //数据已存在或请求进行中则不用请求
        if(!PersonalInfoSet.getInstance().isAppealsInfoUpdate() && !isDataUpdateInProcess()){
            // Sent only when the cache is stale and no fetch is pending; otherwise the call has no
            // effect.
            O2OJsonRequest appealsRequest = TaJsonRequestManager.getInstance().createAppealsRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            //用户已经退出则不继续执行了
                            if(getActivity()!=null && !getActivity().isFinishing()&& isAdded()) {
                                // Runs before the result code is checked, so it applies both on
                                // success and on a failure the server reports.
                                restoreOriginFragment();
                                O2OJsonResponse res = new O2OJsonResponse(json);
                                if (res.isSuccessful()) {
                                    PersonalInfoSet.getInstance().UpdateAppealsInfo(res.getData());//更新本地信息
                                    setUpdateDateEnd();
                                    getAppealsDisplayData();//得到显示数据
                                    // The order matters. The cache must be updated before
                                    // getAppealsDisplayData copies it, and the copy must exist
                                    // before the adapter is given it.
                                    upDateDisplayContent();
                                } else {
                                    Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                                // Covers the failure branch. After a success the flag is already
                                // false and the dialog dismissed, so this repeat changes nothing.
                                setUpdateDateEnd();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            //用户已经退出则不继续执行了
                            if(getActivity()!=null && !getActivity().isFinishing()&& isAdded()) {
                                setUpdateDateEnd();
                                // The retry handler on that view calls upAppealsInfoFromNet again,
                                // and it can send because the flag was just cleared.
                                showNetworkExceptionFragment();
                            }
                        }
                    });
            appealsRequest.commit();
            // Runs after commit. The dialog is indeterminate (last argument true), and the flag
            // now blocks further fetches until a response, an error or onPause.
            setUpdateDateStart();
        }
    }

    private void showNetworkExceptionFragment(){
        super.showNetworkExceptionFragment(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                upAppealsInfoFromNet();
            }
        });
    }

    //显示数据更新进程开始
    private void setUpdateDateStart(){
        String msg_hit = getActivity().getString(R.string.personal_netreq_inprocess);
        mLoadingDialog = ProgressDialog.show(getActivity(), "", msg_hit, true);
        mIsUpdateDataInProcess = true;
    }


    //数据更新请求是否发出了(并且未返回结果）
    private boolean isDataUpdateInProcess(){
        return mIsUpdateDataInProcess;
    }

    //显示数据更新进程结束
    private void setUpdateDateEnd(){
        mIsUpdateDataInProcess = false;
        if (mLoadingDialog != null && mLoadingDialog.isShowing()){
            mLoadingDialog.dismiss();
        }
    }

    @Override
    public void onDisagreeBtnClick(long appealId) {
        mCurAppealId = appealId;
        // Remembers where the list was so the refresh after the state change can scroll back.
        mCurVisibleItem = mAppealListView.getLastVisiblePosition();
        // This fragment is the result listener, so the user's choice arrives in onOkCancelSelect
        // while mCurAppealId still holds this appeal.
        PopOkCancelFragmentDialog dialog = new PopOkCancelFragmentDialog(this); //参数是回调接口
        String hintText = getResources().getString(R.string.deal_appeal_confirm_disagree);
        dialog.setHitText(hintText);
        dialog.show(getActivity().getFragmentManager(), "ConfirmDialog");
    }

    @Override
    public void onAgressBtnClick(long appealId) {
        // Only records the scroll position; the adapter starts the agree action itself through the
        // host activity.
        mCurVisibleItem = mAppealListView.getLastVisiblePosition();
    }

    @Override
    public void onOkCancelSelect(boolean result) {
        if(result){
            // Cancel does nothing. OK sends the reject request with the fixed result text and
            // empty details.
            sendChangeAppealStateMsg(mCurAppealId,"无效","");
        }
    }

    //更新申诉信息状态
    private void sendChangeAppealStateMsg(long appealId, String appealReason, String appealExtra) {
        try{
            //用户发送申请
            O2OJsonRequest changeAppealStateReq = TaJsonRequestManager.getInstance().createUpdateAppealStateRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            //用户已经退出则不继续执行了
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                O2OJsonResponse res = new O2OJsonResponse(json);
                                if (res.isSuccessful()) {
                                    // Refetches only when the host implements
                                    // FragmentEventListener; otherwise the list stays as it was.
                                    if(getActivity() instanceof FragmentEventListener){
                                        //刷新个人数据
                                        reLoadAll();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            //用户已经退出则不继续执行了
                            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                                Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, appealId);
            //发送更新申请
            changeAppealStateReq.putPostInteger("lessonAppealStatusId", 3);
            changeAppealStateReq.putPostString("results",appealReason);
            changeAppealStateReq.putPostString("details",appealExtra); //扩充信息
            // The status id posted is always 3, whatever appealReason holds, and appealId travels
            // in the request built above. An exception while building or committing is only
            // printed, so the user sees no message in that case.
            changeAppealStateReq.commit();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


}
