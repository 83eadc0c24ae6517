/*
 * Base fragment with helpers for subclasses: it can swap itself for a network-error fragment in
 * the activity's container and back, keep one progress dialog on screen at a time, confirm and
 * then place a phone call, and fill or show views found under mRootView.
 * showNetworkExceptionFragment and restoreOriginFragment share mNetworkTipFragment. The first call
 * creates and adds the tip fragment, later calls only show it again, and restore removes it and
 * clears the field, so the next failure adds a new one. The view helpers need mRootView set by the
 * subclass first.
 */
package com.ixlatra.o2o.common.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.R;

public class O2OFragment extends Fragment {
	private ProgressDialog mLoadingDialog;	
	private NetworkTipFragment mNetworkTipFragment;
	
	protected void showNetworkExceptionFragment(View.OnClickListener listener) {
		if (mNetworkTipFragment != null) {//the fragment exists in FragmentManager
			getActivity().getSupportFragmentManager().beginTransaction().hide(this).show(mNetworkTipFragment).commit();
		}
		else {
			mNetworkTipFragment = new NetworkTipFragment();
			// The listener is attached only when the tip fragment is created; while it still
			// exists, later calls reuse it and the listener they pass is not used.
			mNetworkTipFragment.setReloadButton("", listener);
			getActivity().getSupportFragmentManager().beginTransaction().hide(this).add(R.id.container, mNetworkTipFragment).commit();
		}
	}
	
	protected void restoreOriginFragment() {
		if (mNetworkTipFragment != null) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(mNetworkTipFragment).show(this).commit();
			mNetworkTipFragment = null;
		}
	}
	
	protected void startLoadingProgress(String content) {		
		// Dismissing first means two calls in a row leave one dialog, and the field never drops a
		// reference to a dialog that is still showing.
		stopLoadingProgress();
		mLoadingDialog = ProgressDialog.show(getActivity(), "", content, true);
	}
	
	protected void stopLoadingProgress() {
		if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}
	
	protected void promptCallConfirmDialog(final String phone) {
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(getActivity(), R.string.cannot_call_to_empty_phone, Toast.LENGTH_SHORT).show();
		}
		else {
			PopDailConfirmFragmentDialog popDailConfirmFragment = new PopDailConfirmFragmentDialog(new PopDailConfirmFragmentDialog.OnDailSelResultListener() {


				@Override
				public void onUserDailSelect(boolean confirm) {
					if (confirm) { // Confirm calling
						// ACTION_CALL starts the call directly instead of opening the dialer, so
						// the confirmation dialog is the step before the call.
						Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
						startActivity(intent);
					}
				}

			});
			
			popDailConfirmFragment.setPhoneNumber(phone);
			popDailConfirmFragment.show(getActivity().getSupportFragmentManager(), getActivity().getClass().getSimpleName());
		}	
	}
	
	protected View mRootView;
	
	protected void setTextView(int resID, String text) {
		TextView textView = (TextView) mRootView.findViewById(resID);
		textView.setText(text);
	}
	
	protected void setImageView(int resID, int drawableResID) {
		ImageView image = (ImageView) mRootView.findViewById(resID);
		image.setImageResource(drawableResID);
	}
	
	protected void setImageView(int resID, String url, int defaultDrawableResID) {
		ImageView image = (ImageView) mRootView.findViewById(resID);
		ImageLoader loader = AppController.getInstance().getImageLoader();
		// The same drawable serves as the placeholder while loading and as the image on error.
		ImageLoader.ImageListener listen = ImageLoader.getImageListener(image, defaultDrawableResID, defaultDrawableResID);
		loader.get(url, listen);
	}
	
	protected void setViewVisible(int resID, boolean visible) {
		View v = mRootView.findViewById(resID);
		if (visible) {
			v.setVisibility(View.VISIBLE);
		}
		else {
			// GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
			v.setVisibility(View.GONE);
		}
	}
}
