/*
 * Shows the outcome of a grab by hosting a GrabResultFragment built from the arrangementId,
 * teacherId and startTime extras, each defaulting to 0. The action bar hides its back button and
 * offers a right button that opens HandleOrdersActivity with the same two ids. The back key is
 * consumed, so it never finishes this screen.
 */
package com.ixlatra.o2o.ta.grab;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.handleorders.HandleOrdersActivity;

public class GrabResultActivity extends ActionBarActivityUMengAnalytics {

	public static final int REQUEST_CODE = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grab_result);

		O2OActionBar actionBar = new O2OActionBar(this);
		actionBar.setTitle(R.string.title_activity_grab_result);
		actionBar.setDisplayBackButton(false);

		// get arrangement information from intent
		Intent intent = getIntent();
		final int arrangementId = intent.getIntExtra("arrangementId", 0);
		final int teacherId = intent.getIntExtra("teacherId", 0);
		long startTime = intent.getLongExtra("startTime", 0);

		// handle arrangement button
		actionBar.setRightButton(
				getResources().getString(R.string.title_activity_handle_orders),
				null, createHandleArrangementListener(arrangementId, teacherId));

		// On recreation the fragment manager restores the earlier fragment, so one is added only
		// on first creation to avoid a duplicate.
		if (savedInstanceState == null) {
			Fragment fragment = new GrabResultFragment(arrangementId,
					teacherId, startTime);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the back key is disabled on this page
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Returning true consumes the back key before the default handling could finish the
			// activity.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The ids are captured as finals, so every click sends the values read in onCreate.
	 */
	private View.OnClickListener createHandleArrangementListener(
			final int arrangementId, final int teacherId) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GrabResultActivity.this,
						HandleOrdersActivity.class);
				intent.putExtra("arrangementId", arrangementId);
				intent.putExtra("teacherId", teacherId);
				startActivity(intent);
			}
		};
	}
}
