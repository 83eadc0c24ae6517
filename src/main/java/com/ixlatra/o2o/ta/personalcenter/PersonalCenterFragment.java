/*
 * Renders the signed-in user's profile screen: name, phone and avatar, a start/stop-work toggle, a
 * pending-order badge, and four rows whose clicks are passed to the hosting activity as a Bundle.
 * Profile data lives in the shared PersonalInfoSet. When no profile is loaded yet,
 * upBaseInfoFromNet fetches it behind a progress dialog and, on success, stores it and re-runs
 * upDateDisplayContent to fill the views. mBaseInfoUpdateDataInProcess stops overlapping lifecycle
 * calls from starting a second fetch. The work toggle sends the opposite of mCurWorkState, and
 * logout clears several singletons before finishing the activity.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.RoundImageView;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaJsonRequestManager;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.TaInfo;

import org.json.JSONObject;

public class PersonalCenterFragment extends FragmentV4UMengAnalytics {
    View mRootView = null;
    Button mReqWorkButton = null;
    private TextView mMynameTV = null;
    private LinearLayout mMyteacher_layout = null;
    private LinearLayout mMystudent_layout = null;
    private RelativeLayout mPendingorder_layout = null;
    private LinearLayout mAppeals_layout = null;
    /**
     * Non-null only between onResume and onPause; onPause checks it for null, so the receiver is
     * unregistered once per registration.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Read only in onCreate, where false skips the fetch. onCreateView still fetches through
     * upDateDisplayContent when the profile is not loaded, so this flag cannot stop every request.
     */
    private boolean mReloadData = true;
    /**
     * The host activity when it implements FragmentEventListener, else null; while it is null,
     * every title update and row click is skipped.
     */
    private FragmentEventListener mActivityCommunicator = null;
    // 1: at work, 2: off work
    private int mCurWorkState = BaseInfo.STATUS_WORKING;
    /**
     * True from a fetch's commit until its callback or onPause. upDateDisplayContent and
     * upBaseInfoFromNet both check it, so a second fetch is not started meanwhile.
     */
    private boolean mBaseInfoUpdateDataInProcess = false;
    private ProgressDialog mLoadingDialog = null;
    private ImageView mPicTagView;

    /**
     * Gives the target state sent to the server: working gives off-work, and any other value,
     * off-work included, gives working.
     */
    public int getNextWorkstate(){
        return mCurWorkState == BaseInfo.STATUS_WORKING
                ? BaseInfo.STATUS_OFF_WORK
                : BaseInfo.STATUS_WORKING;
    }
    /**
     * Must be called before onCreate to have an effect, because only onCreate reads the flag.
     */
    public void setNeedReloadData(boolean reload){
        mReloadData = reload;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity may not implement the callback interface; that case is ignored
        try {
            mActivityCommunicator = (FragmentEventListener) activity;
            if (mActivityCommunicator != null){
                mActivityCommunicator.onSetActionbarTitle(R.string.personal_center);
            }
        } catch (ClassCastException e) {
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetching here starts the request before the view exists. The in-process flag then makes
        // onCreateView's upDateDisplayContent return early instead of requesting again.
        if (mReloadData) {
            upBaseInfoFromNet();
        }
    }
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The title is set again here because a view recreated from the back stack goes through
        // onCreateView without a new onAttach.
        if (mActivityCommunicator != null) {
            mActivityCommunicator.onSetActionbarTitle(R.string.personal_center);
        }
        mRootView  = inflater.inflate(R.layout.fragment_personal_center, container, false);
        // initView must run first: the listener setup and display updates below read the fields it
        // fills.
        initView();
        setLayoutClickListener();
        setLogOutListener();
        setStartworkListener();
        upDateDisplayContent();
        // The badge is filled once here and refreshed again on each resume.
        upDatePendingOrderCountDisplay();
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
        // A new receiver is registered on every resume and dropped on pause, so the badge updates
        // only while the screen is in front; changes made while paused are shown here first.
        upDatePendingOrderCountDisplay();
        registerReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering and nulling lets the next onResume register a fresh receiver, and keeps a
        // repeated pause from unregistering twice.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        // Clears the in-process flag and dismisses the dialog so it does not outlive the screen. A
        // later upDateDisplayContent or retry can then start a new fetch, and a late response is
        // still applied if the fragment is attached.
        setBaseInfoUpdateDateEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    private void initView() {

         mMyteacher_layout = (LinearLayout)mRootView.findViewById(R.id.list_myteacher_layout);
         mMystudent_layout = (LinearLayout)mRootView.findViewById(R.id.list_mystudent_layout);
         mPendingorder_layout = (RelativeLayout)mRootView.findViewById(R.id.list_pendingorder_layout);
         mAppeals_layout = (LinearLayout)mRootView.findViewById(R.id.list_appeals_layout);

          mMynameTV = (TextView)mRootView.findViewById(R.id.my_name);
          mPicTagView = (ImageView)mRootView.findViewById(R.id.my_pic_tag);
          // The tag image starts hidden, and nothing in this class shows it again.
          if (mPicTagView != null) {
              mPicTagView.setVisibility(View.GONE);
          }
          mReqWorkButton = (Button)mRootView.findViewById(R.id.log_work_btn);
    }
    /**
     * Shared by the four rows. Each row sends a Bundle with a single key naming it and an empty
     * value, so the activity tells rows apart by key; for example, tapping the pending-order row
     * sends {"pendingorder": ""}.
     */
    private View.OnClickListener onclicklistener =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mActivityCommunicator != null) {
                switch (v.getId()){
                    case R.id.list_myteacher_layout:
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("myteacher","");
                        mActivityCommunicator.onMainItemSelected(bundle);
                    }
                         break;
                    case R.id.list_mystudent_layout:
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("mystudent","");
                        mActivityCommunicator.onMainItemSelected(bundle);
                    }
                        break;
                    case R.id.list_pendingorder_layout:
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("pendingorder","");
                        mActivityCommunicator.onMainItemSelected(bundle);
                    }
                        break;
                    case R.id.list_appeals_layout:
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("appeals","");
                        mActivityCommunicator.onMainItemSelected(bundle);
                    }
                        break;
                    default:
                        break;
                }
            }

        }
    };

    private void setLayoutClickListener() {
        if (mMyteacher_layout != null) {
            mMyteacher_layout.setOnClickListener(onclicklistener);
        }
        if (mMystudent_layout != null) {
            mMystudent_layout.setOnClickListener(onclicklistener);
        }
        if (mPendingorder_layout != null) {
            mPendingorder_layout.setOnClickListener(onclicklistener);
        }
        if (mAppeals_layout != null) {
            mAppeals_layout.setOnClickListener(onclicklistener);
        }
    }

    private void setStartworkListener(){
        if (mReqWorkButton != null) {
            mReqWorkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled until the request ends, so a second tap cannot send the same target
                    // again while mCurWorkState still holds the old value.
                    setWorkStateButtonEnable(false);
                    int state = getNextWorkstate();
                    sendStarworkReq(state);
                }
            });
        }
    }

    /**
     * start is the target state from getNextWorkstate. The button is enabled again after a
     * success, a server failure or a network error while the fragment is attached, or in the catch
     * block if building or committing the request throws.
     */
    private void sendStarworkReq(int start) {

        try {
            O2OJsonRequest startWorkReq = TaJsonRequestManager.getInstance().createStartWorkRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject json) {
                            if (getActivity() != null && !getActivity().isFinishing() && PersonalCenterFragment.this.isAdded()) {
                                setWorkStateButtonEnable(true);
                                O2OJsonResponse res = new O2OJsonResponse(json);
                                if (res.isSuccessful()){
                                    // Recomputed from mCurWorkState rather than captured; because
                                    // the button was disabled, no second toggle ran while the
                                    // request was out.
                                    int state = getNextWorkstate();
                                    // The new status is stored and broadcast only when a profile
                                    // is loaded; otherwise the server change succeeds but the
                                    // label stays unchanged.
                                    if (PersonalInfoSet.getInstance().isBaseInfoUpdate()) {
                                        PersonalInfoSet.getInstance().getBaseInfo().setStatusID(state);
                                        setWorkState();
                                        Intent intent = new Intent();
                                        // Tells any receiver registered for
                                        // "ta_section_status_changed" that the work state changed.
                                        intent.setAction("ta_section_status_changed");
                                        getActivity().sendBroadcast(intent);
                                    }
                                } else {
                                    Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (getActivity() != null && !getActivity().isFinishing() && PersonalCenterFragment.this.isAdded()) {
                                setWorkStateButtonEnable(true);
                                Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, start);

            startWorkReq.commit();
        } catch (Exception e) {
            setWorkStateButtonEnable(true);
            e.printStackTrace();
        }
    }

    private void setLogOutListener(){
        View reqLogOutButton = mRootView.findViewById( R.id.log_out_btn);
        reqLogOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logout request is sent and local state is cleared at once, without waiting
                // for the reply. Once finish() runs, the callbacks see a finishing activity and
                // show no toast.
                sendLogOutReq();
                // Resets each shared singleton used by this screen, so a later login does not see
                // the previous user's profile, lists or arrangements.
                PersonalInfoSet.getInstance().resetUpdateState();
                UserLocale.getInstance().logout();
                ArrangementManager.getInstance().resetArrangementData();
                TaInfo.getInstance().reset();
                Intent intent = new Intent();
                // Sent before finish() for any receiver registered for the "logout" action.
                intent.setAction("logout");
                getActivity().sendBroadcast(intent);
                getActivity().finish();
            }
        });
    }

    private void sendLogOutReq() {

        O2OJsonRequest userLogOutReq = TaJsonRequestManager.getInstance().createLoginOutRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if (getActivity() != null && !getActivity().isFinishing() && PersonalCenterFragment.this.isAdded()) {
                            O2OJsonResponse res = new O2OJsonResponse(json);
                            if (!res.isSuccessful()){
                                Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null && !getActivity().isFinishing() && PersonalCenterFragment.this.isAdded()) {
                            Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        userLogOutReq.commit();

    }

    /**
     * Works in two modes. With no profile loaded, it only starts a fetch (or returns if one is
     * running) and leaves the views unchanged; the fetch's success path calls back in here. With a
     * profile loaded, it fills the name, phone, avatar and work button.
     */
    private void upDateDisplayContent(){
        if (!PersonalInfoSet.getInstance().isBaseInfoUpdate()) {
            if (isBaseInfoUpdateInProcess()) {
                return;
            }
            upBaseInfoFromNet();
        } else {
            BaseInfo baseinfo = PersonalInfoSet.getInstance().getBaseInfo();
            if (baseinfo != null){
                if (mMynameTV != null) {
                    String name = baseinfo.getName();
                    // An empty name, or the literal text "null", is replaced with a fixed
                    // placeholder name.
                    if (TextUtils.isEmpty(name) || name.equals("null")) {
                        name = "匿名";
                    }
                    mMynameTV.setText(name);
                }
                TextView parent_phone = (TextView)mRootView.findViewById(R.id.my_phone);
                if (parent_phone != null) {
                    String phone_str = baseinfo.getPhone();
                    String phone_dis = "";
                    if (!TextUtils.isEmpty(phone_str)){
                        // For example, "12345" is shown as "(12345)"; an empty phone leaves the
                        // field blank.
                        phone_dis = String.format("(%s)", phone_str);
                    }
                    parent_phone.setText(phone_dis);
                }

                String pic_url = baseinfo.getPicUrl();
                RoundImageView head_image = (RoundImageView)mRootView.findViewById(R.id.my_pic_head);
                if (head_image != null){
                    // An empty or "null" URL skips loading and keeps the layout's own image;
                    // otherwise the same drawable is shown while loading and on error.
                    if (!TextUtils.isEmpty(pic_url) && !pic_url.equals("null")) {
                        ImageLoader loader = AppController.getInstance().getImageLoader();
                        ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                                head_image,
                                R.drawable.center_my_head,
                                R.drawable.center_my_head);
                        loader.get(pic_url, listener);
                    }
                }
                setWorkState();
            }
        }

    }

    /**
     * Sums the two pending counters; for example, 2 search plus 3 grab-pending shows "5". A sum of
     * 0 hides the badge instead of showing "0".
     */
    private void upDatePendingOrderCountDisplay(){
        TextView orderCountTV = (TextView)mRootView.findViewById(R.id.order_count_text);
        if (orderCountTV != null) {
            int searchPendingCount = ArrangementManager.getInstance().getSearchArrangementCount();
            int grabPendingCount = ArrangementManager.getInstance().getGrabPendingArrangementCount();
            int count_sum = searchPendingCount+grabPendingCount;
            if (count_sum == 0) {
                orderCountTV.setVisibility(View.GONE);
            } else {
                String sumText = String.format ( "%d", count_sum);
                orderCountTV.setText(sumText);
                orderCountTV.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Returns early when the profile is loaded or a fetch is running. The in-process state is
     * marked after commit, and both callbacks end it: success stores the profile and redraws, a
     * server failure shows a toast, and a network failure shows the retry screen. Callbacks that
     * arrive after the fragment is detached do nothing.
     */
    private void upBaseInfoFromNet() {
        if (PersonalInfoSet.getInstance().isBaseInfoUpdate() || isBaseInfoUpdateInProcess()) {
            return;
        }
        O2OJsonRequest myBaseInfoRequest = TaJsonRequestManager.getInstance().createUseProFileRequest(
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        if (getActivity() != null && !getActivity().isFinishing() && PersonalCenterFragment.this.isAdded()) {
                            restoreOriginFragment();
                            O2OJsonResponse res = new O2OJsonResponse(json);
                            if (res.isSuccessful()){
                                // UpdateBaseInfo marks the profile loaded only when it parses a
                                // non-empty name; otherwise upDateDisplayContent below finds no
                                // profile and starts another fetch.
                                PersonalInfoSet.getInstance().UpdateBaseInfo(res.getData());
                                // The flag must be cleared before upDateDisplayContent, which
                                // returns early while a fetch is marked as running.
                                setBaseInfoUpdateDateEnd();
                                upDateDisplayContent();
                            } else {
                                setBaseInfoUpdateDateEnd();
                                Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (getActivity() != null && !getActivity().isFinishing() && PersonalCenterFragment.this.isAdded()) {
                            setBaseInfoUpdateDateEnd();
                            showNetworkExceptionFragment();
                        }
                    }
                });

        myBaseInfoRequest.commit();
        setBaseInfoUpdateDateStart();
    }
    private void showNetworkExceptionFragment() {
        // The retry goes through upBaseInfoFromNet's guards, so it does nothing if the profile has
        // since loaded or a fetch is running.
        super.showNetworkExceptionFragment(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                upBaseInfoFromNet();
            }
        });
    }
    private void setWorkStateButtonEnable(boolean enable){
        if (mReqWorkButton != null) {
            mReqWorkButton.setEnabled(enable);
        }
    }
    /**
     * The label names the action the next tap will take: a working status shows the off-work
     * label, and any other status shows the start-work label. The else branch forces off-work and
     * disables the button.
     */
    private void setWorkState() {
        if (PersonalInfoSet.getInstance().isBaseInfoUpdate()) {
            int state = PersonalInfoSet.getInstance().getBaseInfo().getStatusID();
            mCurWorkState = state;
            if (state == BaseInfo.STATUS_WORKING) {
                mReqWorkButton.setText(R.string.personal_btn_offworkwork);
            } else {
                mReqWorkButton.setText(R.string.personal_btn_startwork);
            }
        }
        else {
            mCurWorkState = BaseInfo.STATUS_OFF_WORK;
            mReqWorkButton.setText(R.string.personal_btn_startwork);
            setWorkStateButtonEnable(false);
        }
    }
    /**
     * Creates a new receiver on each call; onPause's unregister keeps only one registered at a
     * time. Both actions lead to the same recount because the badge sums both counters.
     */
    private void registerReceiver() {

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if ("search_arrangement_count_changed".equals(intent.getAction())) {
                    upDatePendingOrderCountDisplay();
                } else if ("grabpending_removed".equals(intent.getAction())) {
                    upDatePendingOrderCountDisplay();
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("search_arrangement_count_changed");
        intentFilter.addAction("grabpending_removed");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }
    private void setBaseInfoUpdateDateStart(){
        String msg_hit = getActivity().getString(R.string.personal_netreq_inprocess);
        // The four-argument show creates an indeterminate, non-cancelable dialog with an empty
        // title, so only the fetch callbacks or onPause close it.
        mLoadingDialog = ProgressDialog.show(getActivity(), "", msg_hit, true);
        mBaseInfoUpdateDataInProcess = true;
    }
    private boolean isBaseInfoUpdateInProcess(){
        return mBaseInfoUpdateDataInProcess;
    }
    /**
     * Can be called when nothing is loading; it only dismisses a dialog that is showing.
     */
    private void setBaseInfoUpdateDateEnd(){
        mBaseInfoUpdateDataInProcess = false;
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
