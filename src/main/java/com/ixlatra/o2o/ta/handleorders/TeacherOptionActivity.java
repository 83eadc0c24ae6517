/*
 * Presents a screen with two tab labels above a list of reasons. Tapping a label calls
 * setEligibleView. That colours the chosen label blue and shows its underline and icon, while
 * greying the other label and hiding its underline and icon; it changes styling only and leaves
 * the list as it is. Tapping a list row marks that row through the adapter's selected id. The
 * action bar's right button opens TimeOptionActivity with an intent carrying no extras.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;

public class TeacherOptionActivity extends ActionBarActivityUMengAnalytics implements View.OnClickListener {
	private TextView eligibleTextView;
	private View eligibleLineView;
	private TextView allTextView;
	private View allLineView;
	private ImageView eligibleIconView;
	private ImageView allIconView;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_teacher_option);
		O2OActionBar actionBar = new O2OActionBar(this);
		actionBar.setTitle(R.string.title_activity_teacher_option);
		// The intent carries no extras, so TimeOptionActivity falls back to its default of 0 for
		// the arrangement and teacher ids.
		actionBar.setRightButton("下一步", null, new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TeacherOptionActivity.this, TimeOptionActivity.class);
				TeacherOptionActivity.this.startActivity(intent);
			}
			
		});
		// initView must run first, because setEligibleView dereferences the view fields it fills;
		// the screen then starts on the eligible tab.
		initView();
		setEligibleView(true);
	}

	private void initView() {
		eligibleTextView = (TextView)findViewById(R.id.eligible_text);
		eligibleTextView.setOnClickListener(this);
		eligibleLineView = findViewById(R.id.eligible_line);
		allTextView = (TextView)findViewById(R.id.all_text);
		allTextView.setOnClickListener(this);
		allLineView = findViewById(R.id.all_line);
		eligibleIconView = (ImageView)findViewById(R.id.eligible_icon);
		allIconView = (ImageView)findViewById(R.id.all_icon);
		listView = (ListView)findViewById(R.id.list_id);
		listView.setAdapter(new TeacherOptionListAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		        // The adapter is read back from the list, and its getItem returns a Reason, so the
		        // cast holds for any position.
		        TeacherOptionListAdapter adapter = (TeacherOptionListAdapter)listView.getAdapter();
		        TeacherOptionListAdapter.Reason reason = (TeacherOptionListAdapter.Reason)adapter.getItem(position);
		        // Each reason has its own id, so the tapped row becomes the marked one.
		        adapter.setData(reason.id);
		        // Without this refresh getView is not rerun, and the check icon stays on the
		        // previously marked row.
		        adapter.notifyDataSetChanged();
			}
			
		});
	}

	@Override
	public void onClick(View arg0) {
		// Only the two tab labels are registered with this listener, in initView; any other id
		// falls to the default and does nothing.
		switch (arg0.getId()) {
		case R.id.eligible_text:
			setEligibleView(true);
			break;
		case R.id.all_text:
			setEligibleView(false);
			break;
		default:
			break;
		}
	}

	private void setEligibleView(boolean isEligible) {
		if (isEligible) {
			eligibleTextView.setTextColor(Color.parseColor("#0193e7"));
			eligibleLineView.setVisibility(View.VISIBLE);
			eligibleIconView.setVisibility(View.VISIBLE);
			allTextView.setTextColor(Color.parseColor("#aaaaaa"));
			allLineView.setVisibility(View.INVISIBLE);
			allIconView.setVisibility(View.INVISIBLE);
		} else {
			eligibleTextView.setTextColor(Color.parseColor("#aaaaaa"));
			eligibleLineView.setVisibility(View.INVISIBLE);
			eligibleIconView.setVisibility(View.INVISIBLE);
			allTextView.setTextColor(Color.parseColor("#0193e7"));
			allLineView.setVisibility(View.VISIBLE);
			allIconView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns true without adding any items, so the menu stays empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
