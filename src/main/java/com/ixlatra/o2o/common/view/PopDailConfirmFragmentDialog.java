package com.ixlatra.o2o.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlatra.o2o.common.R;

/**
 * Asks whether to call a phone number. The choice goes to the listener: true for the call button,
 * false for cancel, back or a touch outside. The dialog places no call itself.
 */
public class PopDailConfirmFragmentDialog extends DialogFragment {
	private static final String STATE_PHONE_NUMBER = "phoneNumber";

	public static interface OnDailSelResultListener {
		void onUserDailSelect(boolean confirm);
	}

	private OnDailSelResultListener mListener;
	private String mPhoneNumber;

	/**
	 * For re-creation by the fragment manager. The listener is then the activity, if it implements
	 * OnDailSelResultListener; otherwise the choice is not reported.
	 */
	public PopDailConfirmFragmentDialog() {
	}

	public PopDailConfirmFragmentDialog(OnDailSelResultListener listener) {
		mListener = listener;
	}

	/**
	 * Must be called before the dialog is shown.
	 */
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (mListener == null && context instanceof OnDailSelResultListener) {
			mListener = (OnDailSelResultListener) context;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mPhoneNumber = savedInstanceState.getString(STATE_PHONE_NUMBER);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.o2o_dail_confirm_title)
				.setMessage(mPhoneNumber)
				.setPositiveButton(R.string.o2o_dail_confirm_call, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reportSelection(true);
					}
				})
				.setNegativeButton(R.string.o2o_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						reportSelection(false);
					}
				})
				.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		reportSelection(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_PHONE_NUMBER, mPhoneNumber);
	}

	private void reportSelection(boolean confirm) {
		if (mListener != null) {
			mListener.onUserDailSelect(confirm);
		}
	}
}
