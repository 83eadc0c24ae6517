package com.ixlatra.o2o.common.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixlatra.o2o.common.R;

/**
 * A framework (not support) dialog fragment that shows a hint and reports OK (true) or cancel
 * (false, also for back or a touch outside) to the listener. Show it on getFragmentManager().
 */
public class PopOkCancelFragmentDialog extends DialogFragment {
	private static final String STATE_HINT_TEXT = "hintText";

	public static interface OnOkCancelSelResultListener {
		void onOkCancelSelect(boolean ok);
	}

	private OnOkCancelSelResultListener mListener;
	private String mHintText;

	/**
	 * For re-creation by the fragment manager; the choice of a re-created dialog is not reported.
	 */
	public PopOkCancelFragmentDialog() {
	}

	public PopOkCancelFragmentDialog(OnOkCancelSelResultListener listener) {
		mListener = listener;
	}

	/**
	 * The text shown in the dialog. Must be called before the dialog is shown.
	 */
	public void setHitText(String hintText) {
		mHintText = hintText;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			mHintText = savedInstanceState.getString(STATE_HINT_TEXT);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.o2o_ok_cancel_title)
				.setMessage(mHintText)
				.setPositiveButton(R.string.o2o_ok, new DialogInterface.OnClickListener() {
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
		outState.putString(STATE_HINT_TEXT, mHintText);
	}

	private void reportSelection(boolean ok) {
		if (mListener != null) {
			mListener.onOkCancelSelect(ok);
		}
	}
}
