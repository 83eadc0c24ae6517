/*
 * Shows a trainee assistant's wait screen after grabbing an arrangement, then switches it to a
 * success or failure panel. The fragment keeps mGrabResult as "" while waiting, "ok" or "fail",
 * and both setShownSubView and the once-a-second tick read it to choose what to show. The outcome
 * arrives two ways: broadcasts from elsewhere in the app, or a server poll every 20 ticks while
 * still waiting. onCreateView restores saved state, draws the panels, registers the receiver and
 * starts the tick, in that order. onDestroyView undoes the receiver, the tick and pending
 * requests.
 */
package com.ixlatra.o2o.ta.grab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.LogUtil;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaAppController;
import com.ixlatra.o2o.ta.TaJsonRequestManager;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * Hosts the wait fragment and holds the user on this screen until a result button closes it.
 * Picking notifications are switched off while it is in front.
 */
public class WaitArrangementActivity extends ActionBarActivityUMengAnalytics {

    private PlaceholderFragment mFragment;
    public static final int REQUEST_CODE = 9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wait_arrangement);

        O2OActionBar actionBar = new O2OActionBar(this);
        actionBar.setTitle(R.string.title_activity_wait_arrangement);
        actionBar.setDisplayBackButton(false);

        Intent intent = getIntent();
        // Missing extras read as 0; they are only used to build the fragment on first creation.
        int arrangementId = intent.getIntExtra("arrangementId", 0);
        int teacherId = intent.getIntExtra("teacherId", 0);
        int taCount = intent.getIntExtra("taCount", 0);

        // After a recreation the framework rebuilds the fragment through its no-argument
        // constructor, and the fragment reads its ids from its own saved bundle, so mFragment
        // stays null in that case.
        if (savedInstanceState == null) {
            mFragment = new PlaceholderFragment(arrangementId, teacherId, taCount);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mFragment).commit();
        }
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // While this screen is visible the fragment shows success or failure itself from
        // broadcasts, so the two picking notifications are turned off here and back on in onPause.
        super.onResume();
        TaAppController.getInstance().disableNotification(TaAppController.NOTIFICATION_PICKING_SUCCESS);
        TaAppController.getInstance().disableNotification(TaAppController.NOTIFICATION_PICKING_FAIL);
    }

    @Override
    public void onPause() {
        super.onPause();
        TaAppController.getInstance().enableNotification(TaAppController.NOTIFICATION_PICKING_SUCCESS);
        TaAppController.getInstance().enableNotification(TaAppController.NOTIFICATION_PICKING_FAIL);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaving for good switches the two notifications off again, undoing the onPause call that
        // ran just before.
        TaAppController.getInstance().disableNotification(TaAppController.NOTIFICATION_PICKING_SUCCESS);
        TaAppController.getInstance().disableNotification(TaAppController.NOTIFICATION_PICKING_FAIL);
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // The back key is consumed, and the action bar back button is hidden in onCreate. The
        // screen is left only through the fragment's buttons: the result activity returning, or
        // the grab-other button finishing with RESULT_OK.
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends FragmentV4UMengAnalytics {
        /**
         * Looked up from ArrangementManager by id; may be null, which the receiver treats as
         * matching any arrangement and the poll treats as nothing to query.
         */
        Arrangement mArrangement = null;
        /**
         * "" means still waiting, "ok" chosen, "fail" lost or invalidated; it is saved and
         * restored to rebuild the panels.
         */
        String mGrabResult = "";
        Handler mHandler;
        /**
         * Ticks since the last poll; reset to 0 whenever a poll is sent.
         */
        long mTimeCounter = 0;
        /**
         * Gates polling; cleared by success, failure and every contact-alarm update, so polling
         * stops once a result is shown.
         */
        boolean mIsWaitPickingResult = false;
        /**
         * Set while a state request is in flight so ticks never start a second one.
         */
        boolean mIsRequestingState = false;
        private int mGrabbingTaCount;

        int mTeacherId;
        /**
         * Start of the wait for the seconds clock; grabSuccessed resets it to the success moment
         * so the contact alarm counts from there.
         */
        long mStartTime = (Calendar.getInstance().getTimeInMillis());

        private BroadcastReceiver mReceiver;
        private Runnable mUpdateClockCallback;

        /**
         * Used by the framework when it recreates the fragment; fields then come from the saved
         * bundle in onCreateView.
         */
        public PlaceholderFragment() {

        }

        public PlaceholderFragment(int arrangementId, int teacherId, int initTaCount) {
            mGrabbingTaCount = initTaCount;
            mArrangement = ArrangementManager.getInstance().getArrangement(arrangementId);
            mTeacherId = teacherId;
            mTimeCounter = 0;
            mIsWaitPickingResult = true;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            mRootView = inflater.inflate(R.layout.fragment_wait_arrangement, container, false);

            if (savedInstanceState != null) {
                // An id of 0 means none was saved, and the lookup is skipped, leaving mArrangement
                // null.
                int arrangementId = savedInstanceState.getInt("arrangementId", 0);
                if (arrangementId > 0) {
                    mArrangement = ArrangementManager.getInstance().getArrangement(arrangementId);
                }
                mTeacherId = savedInstanceState.getInt("teacherId", 0);
                mStartTime = savedInstanceState.getLong("startTime", 0);
                mGrabbingTaCount = savedInstanceState.getInt("taCount", 0);
                mIsWaitPickingResult = true;
                // A result already shown stays, with its button; the contact alarm keeps its start.
                String grabResult = savedInstanceState.getString("grabResult", "");
                if ("ok".equals(grabResult)) {
                    grabSuccessed();
                    mStartTime = savedInstanceState.getLong("startTime", 0);
                } else if ("fail".equals(grabResult)) {
                    grabFailed();
                }
            }

            // The panels must reflect the restored result before the receiver and tick start,
            // since both update these same views.
            setShownSubView();
            setBroadcastReceiver();
            setHandler();

            return mRootView;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // The id is saved only when an arrangement is known; otherwise restore reads 0 and
            // skips the lookup.
            if (mArrangement != null) {
                outState.putInt("arrangementId", mArrangement.getId());
            }
            outState.putInt("teacherId", mTeacherId);
            outState.putInt("taCount", mGrabbingTaCount);
            outState.putLong("startTime", mStartTime);
            outState.putString("grabResult", mGrabResult);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (mReceiver != null) {
                // Nulling the receiver lets the next onCreateView register a fresh one instead of
                // skipping registration.
                getActivity().unregisterReceiver(mReceiver);
                mReceiver = null;
            }
            if (mHandler != null && mUpdateClockCallback != null) {
                // Stops the tick; the runnable object is kept and reposted by setHandler when the
                // view is created again.
                mHandler.removeCallbacks(mUpdateClockCallback);
            }
            // Drops in-flight state polls tagged with this class's simple name, the same tag
            // requestPickingState commits with.
            AppController.getInstance().cancelPendingRequests(WaitArrangementActivity.class.getSimpleName());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Any return from the result activity, whatever its result code, closes this screen
            // too.
            if (requestCode == GrabResultActivity.REQUEST_CODE) {
                getActivity().finish();
            }
        }

        private void setBroadcastReceiver() {
            if (mReceiver == null) {
                mReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent != null) {
                            String action = intent.getAction();
                            int arrangementId = intent.getIntExtra("arrangementId", 0);
                            // Broadcasts about other arrangements are ignored; with no arrangement
                            // loaded every broadcast is accepted.
                            if (mArrangement == null || mArrangement.getId() == arrangementId) {
                                if ("grab_ta_count_changed".equals(action)) {
                                    int taCount = intent.getIntExtra("taCount", 0);
                                    updateGrabbingTaCount(taCount);
                                } else if ("arrangement_choosing_successed".equals(action)) {
                                    grabSuccessed();
                                } else if ("new_arrangement_invalidated".equals(action)) {
                                    grabFailed();
                                }
                            }
                        }
                    }
                };

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("arrangement_choosing_successed");
                intentFilter.addAction("grab_ta_count_changed");
                intentFilter.addAction("new_arrangement_invalidated");
                getActivity().registerReceiver(mReceiver, intentFilter);
            }
        }

        private void setHandler() {
            if (mHandler == null) {
                mHandler = new Handler();
            }

            if (mUpdateClockCallback == null) {
                mUpdateClockCallback = new Runnable() {
                    @Override
                    public void run() {
                        // Waiting shows elapsed seconds, success shows the contact alarm, and
                        // failure updates nothing though the tick keeps running.
                        if (TextUtils.isEmpty(mGrabResult)) {
                            updateWaitClock();
                        } else if ("ok".equals(mGrabResult)) {
                            updateContactAlarm();
                        }
                        // The next tick is scheduled before polling, so a failure inside the poll
                        // step cannot stop the clock.
                        mHandler.postDelayed(this, 1000);

                        // poll the picking state every 20 ticks while waiting
                        mTimeCounter++;
                        // At one tick a second this polls about every 20 s: the 20th tick resets
                        // the counter and sends. If a request is still in flight the counter keeps
                        // rising, and the poll goes out on the first tick after it clears.
                        if (mTimeCounter >= 20
                                && mIsWaitPickingResult && !mIsRequestingState
                                && mArrangement != null) {
                            mTimeCounter = 0;
                            requestPickingState(mArrangement.getId());
                            LogUtil.log.d("query arrangement", "20秒主动查询订单状态");
                        }
                    }
                };
            }
            // The first tick runs right away, so the clock shows 0 instead of a blank until the
            // first second passes.
            mHandler.postDelayed(mUpdateClockCallback, 0);

            if (UserLocale.getInstance().isMockTest()) {
                // In mock-test mode a success-like broadcast is sent five seconds later instead of
                // waiting for a real outcome.
                mockGrabSuccess();
            }
        }

        final void updateWaitClock() {
            long now = Calendar.getInstance().getTimeInMillis();
            // Whole seconds since mStartTime, truncated; for example 65,400 ms elapsed shows "65".
            setTextView(R.id.wait_clock_text, String.valueOf((now - mStartTime) / 1000));
        }

        final void updateContactAlarm() {
            // Also clears the waiting flag, so once the success panel ticks, polling stays off.
            mIsWaitPickingResult = false;
            long now = Calendar.getInstance().getTimeInMillis();
            // CommonUtils.formatTimeIntervalOfHour turns the milliseconds since the success moment
            // into the alarm text.
            setTextView(R.id.contact_alarm, CommonUtils.formatTimeIntervalOfHour(now - mStartTime));
        }

        public void grabSuccessed() {
            mIsWaitPickingResult = false;
            mGrabResult = "ok";
            // The contact alarm and the start time passed to GrabResultActivity both count from
            // this moment.
            mStartTime = Calendar.getInstance().getTimeInMillis();
            setShownSubView();
            View nextStepView = mRootView.findViewById(R.id.next_step);
            // The click reads mArrangement and mStartTime when pressed, so it passes the values
            // current at that time.
            nextStepView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), GrabResultActivity.class);
                    intent.putExtra("arrangementId", mArrangement.getId());
                    intent.putExtra("teacherId", mTeacherId);
                    intent.putExtra("startTime", mStartTime);
                    startActivityForResult(intent, GrabResultActivity.REQUEST_CODE);
                }
            });
        }

        public void grabFailed() {
            mIsWaitPickingResult = false;
            mGrabResult = "fail";
            setShownSubView();

            View grabOtherArrangementView = mRootView.findViewById(R.id.grab_other_arrangement);
            grabOtherArrangementView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Returns the activity's own starting intent plus grabNext=true as a RESULT_OK
                    // result, so the caller gets its original extras back along with the flag.
                    Intent intent = getActivity().getIntent();
                    intent.putExtra("grabNext", true);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                }
            });
        }

        final void updateGrabbingTaCount(int grabbingTaCount) {
            mGrabbingTaCount = grabbingTaCount;
            // Skips the text update when there is no view to write into; the count is still stored
            // for later drawing.
            if (mRootView != null) {
                setTextView(R.id.grab_ta_count, String.valueOf(mGrabbingTaCount));
            }
        }

        private void setShownSubView() {
            // Only the matching result panel is made visible and the waiting panel hidden; no
            // branch hides a panel shown earlier.
            if ("ok".equals(mGrabResult)) {
                setViewVisible(R.id.grab_arrangement_success_panel, true);
                setViewVisible(R.id.wait_response_panel, false);
                // Shows the last known number of grabbing assistants as the count at the moment of
                // success.
                setTextView(R.id.win_ta_count, String.valueOf(mGrabbingTaCount));
                updateContactAlarm();
            } else if ("fail".equals(mGrabResult)) {
                setViewVisible(R.id.grab_arrangement_fail_panel, true);
                setViewVisible(R.id.wait_response_panel, false);
            } else {
                setTextView(R.id.grab_ta_count, String.valueOf(mGrabbingTaCount));
                updateWaitClock();
            }
        }

        final void requestPickingState(int arrangementId) {
            // The request is tagged with this class's simple name so onDestroyView can cancel it;
            // the busy flag is set after committing.
            O2OJsonRequest pickStateRequest = TaJsonRequestManager.getInstance().createPickingStateRequest(
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // The busy flag is cleared before the detach check so a later poll can
                            // still go out.
                            mIsRequestingState = false;
                            if (getActivity() == null || getActivity().isFinishing()
                                    || !isAdded()) {
                                return;
                            }

                            O2OJsonResponse res = new O2OJsonResponse(response);
                            // isFinalTa reads as false when the field is absent. A JSONException
                            // changes no state, so polling simply continues.
                            if (res.isSuccessful()) { // query data successful
                                try {
                                    String pickStatus = CommonUtils.getJSONString(res.getData(), "status");
                                    boolean isFinalTa = res.getData().optBoolean("isFinalTa");
                                    judgeNextStepByStateQueryResult(pickStatus, isFinalTa);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else { // query failed, fail status
                                // A server answer that is not successful is treated as losing the
                                // arrangement, which also ends polling.
                                grabFailed();
                                Toast.makeText(getActivity(), res.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            mIsRequestingState = false;
                            if (getActivity() == null || getActivity().isFinishing()
                                    || !isAdded()) {
                                return;
                            }
                            // A network error also ends the wait as a failure instead of retrying
                            // on the next poll.
                            grabFailed();
                            Toast.makeText(getActivity(), R.string.message_network_exception,
                                    Toast.LENGTH_SHORT).show();
                            if (error.getMessage() != null) {
                                LogUtil.log.d("reject arrangement", error.getMessage());
                            }
                        }
                    },
                    arrangementId);
            pickStateRequest.commit(WaitArrangementActivity.class.getSimpleName());
            mIsRequestingState = true;
        }

        /**
         * Only CHOOSING_SUCCESS with isFinalTa true gives success. The four pre-choosing statuses
         * keep waiting, and every other non-empty status, known or not, ends in failure. An empty
         * or null status does nothing, so the next poll tries again.
         */
        final void judgeNextStepByStateQueryResult(String pickStatus, boolean isFinalTa) {
            if (!TextUtils.isEmpty(pickStatus)) {
                if (pickStatus.equals("initialling")
                        || pickStatus.equals(ArrangementStatus.DISPATCHING.getValue())
                        || pickStatus.equals(ArrangementStatus.PICKING.getValue())
                        || pickStatus.equals(ArrangementStatus.CHOOSING.getValue())) {
                    LogUtil.log.d("query arrangement", "not choosing finished");
                } else if (pickStatus.equals(ArrangementStatus.CHOOSING_SUCCESS.getValue())) {
                    if (isFinalTa) {
                        grabSuccessed();
                        LogUtil.log.d("query arrangement", "被选中");
                    } else {
                        grabFailed();
                        LogUtil.log.d("query arrangement", "TA已选出，但不是我");
                    }
                } else if (pickStatus.equals(ArrangementStatus.PICKING_FAILED.getValue())) {
                    // Shown before grabFailed so the user sees why the failure panel appeared.
                    Toast.makeText(getActivity(), "无人抢单，此单失效！", Toast.LENGTH_SHORT).show();
                    grabFailed();
                    LogUtil.log.d("query arrangement", "无人抢单，置失效");
                } else if (pickStatus.equals(ArrangementStatus.CANCEL.getValue())) {
                    Toast.makeText(getActivity(), R.string.parent_has_cancelled_arrangement,
                            Toast.LENGTH_SHORT).show();
                    grabFailed();
                    LogUtil.log.d("query arrangement", "家长取消，置失效");
                } else if (pickStatus.equals(ArrangementStatus.CONTACT_TIMEOUT.getValue())) {
                    if (isFinalTa) {
                        Toast.makeText(getActivity(), R.string.grab_successed_but_contact_timeout,
                                Toast.LENGTH_SHORT).show();
                        LogUtil.log.d("query arrangement", "选中的是我，TA未联系家长,预约失败");
                    } else {
                        LogUtil.log.d("query arrangement", "选中的不是我，TA未联系家长,预约失败");
                    }
                    grabFailed();
                } else if (pickStatus.equals(ArrangementStatus.CONTACTING.getValue())) {
                    if (isFinalTa) {
                        LogUtil.log.d("query arrangement", "选中的是我，正在联系中");
                    } else {
                        LogUtil.log.d("query arrangement", "选中的不是我，正在联系中");
                    }
                    grabFailed();
                } else if (pickStatus.equals(ArrangementStatus.NEGOTIATION_FAILDED.getValue())) {
                    if (isFinalTa) {
                        LogUtil.log.d("query arrangement", "选中的是我，与家长协商失败");
                    } else {
                        LogUtil.log.d("query arrangement", "选中的不是我，与家长协商失败");
                    }
                    grabFailed();
                } else if (pickStatus.equals(ArrangementStatus.SUCCESS.getValue())) {
                    if (isFinalTa) {
                        LogUtil.log.d("query arrangement", "选中的是我，协商成功,预约成功");
                    } else {
                        LogUtil.log.d("query arrangement", "选中的不是我，协商成功,预约成功");
                    }
                    grabFailed();
                } else {
                    grabFailed();
                }
            }
        }

        private void mockGrabSuccess() {
            // Five seconds after setup, broadcasts an action built from "avim_" and the
            // CHOOSING_SUCCESS constant's string form, with the arrangement id and the current
            // user's message key.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction("avim_" + ArrangementStatus.CHOOSING_SUCCESS);
                    intent.putExtra("arrangementId", mArrangement.getId());
                    intent.putExtra("messageKey", UserLocale.getInstance().getMessageKey());
                    getActivity().sendBroadcast(intent);
                }
            }, 5 * 1000);
        }

        private void mockGrabFail() {
            // Same delayed broadcast as mockGrabSuccess, but with an empty message key.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setAction("avim_" + ArrangementStatus.CHOOSING_SUCCESS);
                    intent.putExtra("arrangementId", mArrangement.getId());
                    intent.putExtra("messageKey", "");
                    getActivity().sendBroadcast(intent);
                }
            }, 5 * 1000);
        }
    }
}
