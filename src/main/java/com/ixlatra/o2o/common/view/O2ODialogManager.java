package com.ixlatra.o2o.common.view;

import android.app.ProgressDialog;
import android.content.Context;

import com.ixlatra.o2o.common.R;

/**
 * One app-wide loading dialog.
 */
public final class O2ODialogManager {
	private static ProgressDialog sLoadingDialog;

	private O2ODialogManager() {
	}

	/**
	 * Shows a modal loading dialog over the given activity. A dialog still open from an earlier
	 * call is closed first, so only one is ever shown.
	 */
	public static void show(Context context) {
		dismiss();
		sLoadingDialog = ProgressDialog.show(context, "",
				context.getString(R.string.o2o_loading), true, false);
	}

	/**
	 * Closes the dialog. Does nothing when none is shown.
	 */
	public static void dismiss() {
		if (sLoadingDialog != null) {
			if (sLoadingDialog.isShowing()) {
				try {
					sLoadingDialog.dismiss();
				} catch (IllegalArgumentException e) {
					// The activity's window is already gone, and the dialog with it.
				}
			}
			sLoadingDialog = null;
		}
	}
}
