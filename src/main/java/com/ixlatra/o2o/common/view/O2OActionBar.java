package com.ixlatra.o2o.common.view;

import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.ixlatra.o2o.common.R;

/**
 * Puts the app's title bar (layout o2o_action_bar) into the activity's support action bar: a back
 * button on the left that finishes the activity, a centred title, and optional left and right text
 * buttons, hidden until set. The activity's theme must have an action bar.
 */
public class O2OActionBar {
	private final View mBackButton;
	private final TextView mTitleView;
	private final TextView mLeftButton;
	private final TextView mRightButton;

	public O2OActionBar(final AppCompatActivity activity) {
		ActionBar actionBar = activity.getSupportActionBar();
		// Inflated in the action bar's own theme, so text and the back arrow get its colours.
		View customView = LayoutInflater.from(actionBar.getThemedContext()).inflate(
				R.layout.o2o_action_bar, null);
		actionBar.setCustomView(customView, new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		// The bar's toolbar keeps a start inset before custom views; the back button sits at the edge.
		ViewParent parent = customView.getParent();
		if (parent instanceof Toolbar) {
			((Toolbar) parent).setContentInsetsAbsolute(0, 0);
		}

		mBackButton = customView.findViewById(R.id.o2o_action_bar_back);
		mTitleView = (TextView) customView.findViewById(R.id.o2o_action_bar_title);
		mLeftButton = (TextView) customView.findViewById(R.id.o2o_action_bar_left);
		mRightButton = (TextView) customView.findViewById(R.id.o2o_action_bar_right);

		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.finish();
			}
		});
	}

	public void setTitle(int resId) {
		mTitleView.setText(resId);
	}

	public void setTitle(String title) {
		mTitleView.setText(title);
	}

	/**
	 * Shows or hides the back button. It is shown by default.
	 */
	public void setDisplayBackButton(boolean display) {
		mBackButton.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	/**
	 * Replaces what the back button does; by default it finishes the activity.
	 */
	public void setBackButtonOnClickListener(View.OnClickListener listener) {
		mBackButton.setOnClickListener(listener);
	}

	/**
	 * Shows the left button, after the back button, with the text, an optional icon before the
	 * text (null for none) and the click listener. With hideBackButton the back button is hidden,
	 * so the left button takes its place.
	 */
	public void setLeftButton(String text, Drawable icon, View.OnClickListener listener,
			boolean hideBackButton) {
		showButton(mLeftButton, text, icon, listener);
		if (hideBackButton) {
			setDisplayBackButton(false);
		}
	}

	/**
	 * Shows the right button with the text, an optional icon before the text (null for none) and
	 * the click listener.
	 */
	public void setRightButton(String text, Drawable icon, View.OnClickListener listener) {
		showButton(mRightButton, text, icon, listener);
	}

	private void showButton(TextView button, String text, Drawable icon,
			View.OnClickListener listener) {
		button.setText(text);
		button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);
	}
}
