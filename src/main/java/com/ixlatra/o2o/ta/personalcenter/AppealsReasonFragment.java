/*
 * Collects an appeal reason and an optional extra note, checks them, asks for confirmation in a
 * dialog, and posts an appeal status update for the appeal id passed at construction. The submit
 * click trims both inputs into fields, and checkInputValid gates them. A PopOkCancelFragmentDialog
 * then calls onOkCancelSelect on this fragment, and only a confirmed answer reaches
 * sendChangeAppealStateMsg, which sends the stored values. When the host activity implements
 * FragmentEventListener, it gets the action bar title on attach and onSubmitAppealReason after a
 * server reply.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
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

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 */
public class AppealsReasonFragment extends FragmentV4UMengAnalytics implements PopOkCancelFragmentDialog.OnOkCancelSelResultListener {

    //data
    private View mRootView = null;
    private EditText mAppealReasonET = null;
    private EditText mAppealExtraET = null;
    private Button mSubmitBtn = null;
    private ScrollView mScroll = null;

    /**
     * Read from the arguments in onCreate, and 0 until then.
     */
    private long mAppealId = 0;
    /**
     * The trimmed reason and extra note are captured on the submit click. They are kept in fields
     * because the dialog answers later in onOkCancelSelect, which sends these values instead of
     * reading the edit texts again.
     */
    private String mAppealReason = "";
    private String mAppealExtra = "";

    /**
     * Stays null when the host is not a FragmentEventListener. Only onAttach uses it; the response
     * listener checks the activity type again on its own.
     */
    private FragmentEventListener mActivityCommunicator = null;

    public AppealsReasonFragment() {
    }

    /**
     * The id is kept unchanged, in the arguments so that it outlives recreation, and sent as the
     * appeal to update when the user confirms in the dialog.
     */
    public AppealsReasonFragment(long appealId) {
        Bundle args = new Bundle();
        args.putLong("appealId", appealId);
        setArguments(args);
    }

    /**
     * Here it only posts the delayed scroll; handleMessage ignores any message.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a FragmentEventListener makes the cast throw, which leaves the
            // field null and the title unchanged.
            mActivityCommunicator = (FragmentEventListener) activity;
            if (mActivityCommunicator != null) {
                mActivityCommunicator.onSetActionbarTitle(R.string.deal_appeal_agree);
            }
        } catch (ClassCastException e) {
            // activity does not implement FragmentEventListener
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Expects the bundle written by the one-argument constructor; the value under "appealId"
        // comes back with the fragment's arguments after recreation.
        mAppealId = getArguments().getLong("appealId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // initView must run before setButtonsListener, because the listener is attached to the
        // button that initView looks up.
        mRootView = inflater.inflate(R.layout.fragment_percenter_appealreason, container, false);
        initView();
        setButtonsListener();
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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void initView() {
        mAppealReasonET = (EditText) mRootView.findViewById(R.id.editText_appeal_reason);
        mAppealExtraET = (EditText) mRootView.findViewById(R.id.editText_appeal_extra);
        mSubmitBtn = (Button) mRootView.findViewById(R.id.deal_submit_btn);
        mScroll = (ScrollView) mRootView.findViewById(R.id.sl_center);
        // Only taps on the extra-note field start the delayed scroll; the reason field does not.
        mAppealExtraET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeScrollView();
            }
        });
    }

    // scroll to the bottom after the soft keyboard has had time to show
    private void changeScrollView() {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                mScroll.scrollTo(0, mScroll.getHeight());
            }
        }, 300);
    }

    private void setButtonsListener() {
        if (mSubmitBtn != null) {
            mSubmitBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabled first so repeated taps cannot open several dialogs. It is enabled
                    // again either here on invalid input or when the dialog answers in
                    // onOkCancelSelect.
                    mSubmitBtn.setEnabled(false);
                    mAppealReason = mAppealReasonET.getText().toString();
                    mAppealExtra = mAppealExtraET.getText().toString();
                    // Trimming before validation makes whitespace-only input count as empty; for
                    // example "  " becomes "" and fails the reason check.
                    mAppealReason = mAppealReason.trim();
                    mAppealExtra = mAppealExtra.trim();
                    if (!checkInputValid(mAppealReason, mAppealExtra)) {
                        mSubmitBtn.setEnabled(true);
                    } else {

                        if (TextUtils.isEmpty(mAppealExtra)) {
                            mAppealExtra = "";
                        }

                        // This fragment is the dialog's listener, so the user's answer comes back
                        // through onOkCancelSelect.
                        PopOkCancelFragmentDialog dialog = new PopOkCancelFragmentDialog(AppealsReasonFragment.this);
                        String hintText = AppealsReasonFragment.this.getResources().getString(R.string.deal_appeal_confirm_agree);
                        dialog.setHitText(hintText);
                        dialog.show(getActivity().getFragmentManager(), "ConfirmDialog");
                    }
                }
            });
        }
    }

    /**
     * Builds the update request through TaJsonRequestManager with a success listener, an error
     * listener and the appeal id, adds the form fields, then commits it. An exception while
     * building is only printed.
     */
    private void sendChangeAppealStateMsg(long appealId, String appealReason, String appealExtra) {
        try {
            O2OJsonRequest changeAppealStateReq = TaJsonRequestManager.getInstance().createUpdateAppealStateRequest(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject data) {
                    // The reply can arrive after the user has left the screen, so nothing is
                    // touched once the fragment is detached or its activity is finishing.
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }

                    O2OJsonResponse res = new O2OJsonResponse(data);
                    // When the server marks the reply unsuccessful, its message is shown, and the
                    // activity is still notified below.
                    if (!res.isSuccessful()) {
                        Toast.makeText(AppealsReasonFragment.this.getActivity(), res.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    if (getActivity() instanceof FragmentEventListener) {
                        ((FragmentEventListener) AppealsReasonFragment.this.getActivity()).onSubmitAppealReason();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                        return;
                    }

                    // A transport error only shows a toast; onSubmitAppealReason is not called in
                    // this case.
                    Toast.makeText(AppealsReasonFragment.this.getActivity(), R.string.message_network_exception,
                            Toast.LENGTH_SHORT).show();
                }
            }, appealId);
            // Sends the fixed status id 2, the trimmed reason as "results" and the note, possibly
            // empty, as "details".
            changeAppealStateReq.putPostInteger("lessonAppealStatusId", 2);
            changeAppealStateReq.putPostString("results", appealReason);
            changeAppealStateReq.putPostString("details", appealExtra);
            changeAppealStateReq.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order and stop at the first failure, so only one toast shows. Both limits use
     * String.length in UTF-16 units: 100 passes and 101 fails. The extra note may be empty.
     */
    private boolean checkInputValid(String appealReason, String appealExtra) {
        boolean result = false;
        if (TextUtils.isEmpty(appealReason)) {
            Toast.makeText(getActivity(), "申诉原因不能为空！", Toast.LENGTH_SHORT).show();
            // Clearing the field also removes any whitespace that trimmed to nothing.
            mAppealReasonET.setText("");
        } else if (appealReason.length() > 100) {
            Toast.makeText(getActivity(), "申诉原因不能超过100个字！", Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(appealExtra) && appealExtra.length() > 100) {
            Toast.makeText(getActivity(), "申诉处理说明不能超过100个字！", Toast.LENGTH_SHORT).show();
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onOkCancelSelect(boolean select) {
        // Re-enabled on both answers, because the click handler left the button disabled while the
        // dialog was open.
        mSubmitBtn.setEnabled(true);
        if (select) {
            sendChangeAppealStateMsg(mAppealId, mAppealReason, mAppealExtra);
        }
    }
}
