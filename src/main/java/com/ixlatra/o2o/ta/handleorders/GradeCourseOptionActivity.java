/*
 * Lists the grade and course pairs a teacher teaches. When the user taps one, it passes the choice
 * to TimeOptionActivity with the teacher and arrangement ids and the personal-center flag, then
 * closes itself. The ids are read from the intent before initData looks up the teacher. initView
 * sets the list's adapter only when that teacher is found, so an unknown teacher leaves the list
 * empty.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaTeacher;

public class GradeCourseOptionActivity extends ActionBarActivityUMengAnalytics{
	private ListView listView;

	private TaTeacher taTeacher;

	/**
	 * Read from the intent and passed on unchanged to the next screen.
	 */
	private int teacherId;
	private int arrangementId;

	//personal center
	private boolean isPersonalCenter;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gradecourse_option);

		
		if (getIntent()!=null) {
			arrangementId = getIntent().getIntExtra("arrangementId", 0);
			teacherId = getIntent().getIntExtra("teacherId", 0);
			isPersonalCenter = getIntent().getBooleanExtra("personal_center", false);
		}
		initData();
		O2OActionBar actionBar = new O2OActionBar(this);
		actionBar.setTitle(R.string.title_activity_grade_course_option);
		initView();
	}

	private void initData() {
		
		// When teacher data is not loaded yet, a fetch starts and a toast is shown. The lookup
		// below still runs at once against whatever data is already cached.
		if (!TaInfo.getInstance().isTaInfoAlreadyUpdate()) {
			TaInfo.getInstance().fetchTaInfo();
			Toast.makeText(this, "老师信息获取失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
		taTeacher = TaInfo.getInstance().getTeacher(teacherId);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.list_id);

		// Without a teacher no adapter is set, so there are no rows to click.
		if (taTeacher != null) {
			GradeCourseOptionListAdapter gradeCourseOptionListAdapter = new GradeCourseOptionListAdapter(
					taTeacher.getLessonInfos());
			listView.setAdapter(gradeCourseOptionListAdapter);

		}

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				GradeCourseOptionListAdapter adapter = (GradeCourseOptionListAdapter) listView
						.getAdapter();
				TaTeacher.LessonInfo item = (TaTeacher.LessonInfo) adapter
						.getItem(position);
				// The tapped row is marked as chosen, though this screen finishes right after
				// starting the next one.
				adapter.setData(position);
				adapter.notifyDataSetChanged();
				Intent intent = new Intent(GradeCourseOptionActivity.this,
						TimeOptionActivity.class);
				intent.putExtra(TaTeacher.LessonInfo.class.getSimpleName(), item);
				intent.putExtra("teacherId", teacherId);
				intent.putExtra("arrangementId", arrangementId );
				intent.putExtra("personal_center", isPersonalCenter);
				startActivity(intent);
				// Finishing removes this screen from the back stack, so leaving the time screen
				// does not return to this list.
				finish();
			}
		});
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
	protected void onDestroy() {
		super.onDestroy();
	}

}
