package com.ixlatra.o2o.common.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixlatra.o2o.common.R;

/**
 * A page saying that the network request failed, with a reload button.
 */
public class NetworkTipFragment extends Fragment {
	private String mReloadText;
	private View.OnClickListener mReloadListener;

	public NetworkTipFragment() {
	}

	/**
	 * Must be called before the fragment is attached. An empty or null text keeps the default
	 * label; the listener runs when the button is tapped.
	 */
	public void setReloadButton(String text, View.OnClickListener listener) {
		mReloadText = text;
		mReloadListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.o2o_network_tip, container, false);
		Button reloadButton = (Button) rootView.findViewById(R.id.o2o_reload_button);
		if (!TextUtils.isEmpty(mReloadText)) {
			reloadButton.setText(mReloadText);
		}
		reloadButton.setOnClickListener(mReloadListener);
		return rootView;
	}
}
