/*
 * Shows a week grid of time ranges for a teacher and a student, and lets the user pick a cell to
 * schedule from. onCreate first reads the intent and resolves the student, arrangement options and
 * teacher from ArrangementManager and TaInfo. It then copies their ids into the shared request
 * parameters, builds the views and CourseCalendar, and requests the ranges for the calendar's
 * week. Each response refreshes the week header, splits every range into cells ending on even
 * hours, and places them by weekday and hour in a new TimeOptionGridAdapter. The week arrows shift
 * the calendar and request again, and a tapped cell that passes the two-hour check opens
 * ScheduleCourseOptionActivity.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.entity.CourseCalendar;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.entity.TaTeacher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TimeOptionActivity extends ActionBarActivityUMengAnalytics {
	private GridView gridView;
	private TextView mWeekBarTitleView;
	private CourseCalendar mCourseCalendar;
	
	private TaTeacher taTeacher;
	private TaTeacher.LessonInfo lessonInfo;
	
	private TextView studentNameTextView;
	private TextView courseGradeTextView;
	private TextView teacherNameTextView;
	private TextView teacherCourseGradeTextView;
	
	private int teacherId;
	private int arrangementId;
	private TaStudent taStudent;
	private boolean isPersonalCenter;
	
	private GetCourseTimeParams params = new GetCourseTimeParams();
	private ArrangementOption option;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_option);
		
		// Must run before initParam and initView, which read the student, teacher and option it
		// resolves.
		handlerIntent(getIntent());
		initParam();
		O2OActionBar actionBar = new O2OActionBar(this);
		actionBar.setTitle(R.string.title_activity_time_option);
		initView();
		// The teacher was already looked up from TaInfo in handlerIntent. When that data is not
		// yet loaded, taTeacher may be null, and the teacher id is then left out of the request.
		if (!TaInfo.getInstance().isTaInfoAlreadyUpdate()) {
			TaInfo.getInstance().fetchTaInfo();
			Toast.makeText(this, "老师信息获取失败，请稍后重试！", Toast.LENGTH_SHORT).show();
		}
		// Needs mCourseCalendar, which initView creates.
		request();
	}
	
	/**
	 * Ids are copied only for objects that exist; otherwise that parameter stays unset. An empty
	 * TaStudent is substituted so later code can read the student without a null check.
	 */
	private void initParam() {
		if(taStudent != null){
			params.setStudentId(String.valueOf(taStudent.getId()));
		}else{
			
			taStudent = new TaStudent();
		}
		if(taTeacher != null){
			params.setTeacherId(String.valueOf(taTeacher.getId()));
		}
		
	}
	
	private void handlerIntent(Intent intent){
		if(intent != null){
			// A missing extra gives 0. When no arrangement is found for the id, taStudent and
			// option stay null until initParam runs.
			arrangementId = intent.getIntExtra("arrangementId", 0);
			Arrangement arrangement = ArrangementManager.getInstance().getArrangement(arrangementId);
			if(arrangement != null){
				taStudent = arrangement.getStudent();
				if(taStudent == null){
					taStudent = new TaStudent();
				}
				option = arrangement.getOptions();
			}
			teacherId = intent.getIntExtra("teacherId", 0);
			taTeacher = TaInfo.getInstance().getTeacher(teacherId);
			 // The extra key is the class's simple name, the same key used when forwarding it to
			 // the next screen.
			 lessonInfo = (TaTeacher.LessonInfo) intent.getSerializableExtra(TaTeacher.LessonInfo.class.getSimpleName());
			 isPersonalCenter = getIntent().getBooleanExtra("personal_center", false);
		}
	}

	/**
	 * Writes the start and end dates of the calendar's current week into the shared params and
	 * sends them through the singleton GetCourseTimeRequest. Each week shift calls this again with
	 * the same params object.
	 */
	private void request() {
		String startDate = makeRequestDateString(mCourseCalendar.getStartDate());
		String endDate = makeRequestDateString(mCourseCalendar.getEndDate());
		
		params.setStartDate(startDate);
		params.setEndDate(endDate);
		GetCourseTimeRequest request = GetCourseTimeRequest.getInstance();
		request.request(params, new ResponseListener() {
			
			@Override
			@SuppressLint("UseSparseArrays")
			public void onResponse(JSONObject response) {
				// Responses arriving after the activity is finishing are dropped, so no views are
				// touched.
				if (isFinishing())
					return;
				
				// A null response leaves the header and grid as they were. Otherwise the header is
				// refreshed before parsing, so it follows the new week even when the data part is
				// missing.
				if (response == null) {
					return;
				} else {
					refreshWeekCalendarView();
				}
				GetCourseTimeBean timeBean = JSON.parseObject(response.toString(), GetCourseTimeBean.class);
				if (timeBean != null && timeBean.getData() != null) {
					List<CourseTimeGridViewBean> gridViewBeans = new ArrayList<CourseTimeGridViewBean>();
					Map<Integer,CourseTimeGridViewBean> map = new HashMap<Integer, CourseTimeGridViewBean>();
					List<GetCourseTimeBean.Data.Result> results = timeBean.getData().getResults();
					// One Calendar is reused: it first holds the range's start to read the weekday
					// and start hour, then its end. Hours come from HOUR_OF_DAY, so minutes are
					// dropped; an end of 13:30 gives endHour 13.
					Calendar calendar = GregorianCalendar.getInstance();
					for (GetCourseTimeBean.Data.Result result : results) {
						calendar.setTimeInMillis(result.getStart());
						int day = calendar.get(Calendar.DAY_OF_WEEK);
						int startHour = calendar.get(Calendar.HOUR_OF_DAY);
						
						calendar.setTimeInMillis(result.getEnd());
						int endHour = calendar.get(Calendar.HOUR_OF_DAY);
						int start = startHour;
						// Cuts the range into cells that end on the next even hour, at most eight
						// per range. (start + 2) / 2 * 2 gives that hour: start 9 gives 10, and
						// start 10 gives 12. Tracing 9 to 14 gives cells 9–10 and 10–12. At start
						// 12 the value 14 is not below 14, so the last cell is 12–14 and the loop
						// ends.
						for (int i = 0; i < 8; i++) {
							int viewHour =  (start + 2)/ 2 * 2;
							if (viewHour < endHour) {
								CourseTimeGridViewBean bean = new CourseTimeGridViewBean();
								bean.setStartHourInt(start);
								bean.setEndHourInt(viewHour);
								// The calendar now holds the range's end, so startHourLong keeps
								// the end's date, minutes and seconds, with only the hour set to
								// the cell's start.
								calendar.set(Calendar.HOUR_OF_DAY, start);
								bean.setStartHourLong(calendar.getTimeInMillis());
								bean.setStartTime(result.getStart());
								bean.setEndTime(result.getEnd());
								bean.setViewDay(day);
								gridViewBeans.add(bean);
								start = viewHour;
							} else {
								CourseTimeGridViewBean bean = new CourseTimeGridViewBean();
								bean.setStartHourInt(start);
								bean.setEndHourInt(endHour);
								calendar.set(Calendar.HOUR_OF_DAY, start);
								bean.setStartHourLong(calendar.getTimeInMillis());
								bean.setStartTime(result.getStart());
								bean.setEndTime(result.getEnd());
								bean.setViewDay(day);
								gridViewBeans.add(bean);
								break;
							}
						}
					}
					// Grid position: row per two-hour slot from 8:00, column per weekday with Sunday last
					for (CourseTimeGridViewBean gridViewBean : gridViewBeans) {
						// For example, a cell starting at 10 on a Monday (DAY_OF_WEEK 2) gets the
						// key (10 - 8) / 2 * 8 + 1 = 9. Integer division puts starts 8 and 9 in
						// the same row, and a later cell with the same key replaces the earlier
						// one in the map.
						map.put((gridViewBean.getStartHourInt() - 8)/ 2 * 8 + (gridViewBean.getViewDay() == Calendar.SUNDAY ? 7 :(gridViewBean.getViewDay() - 1)), gridViewBean);
					}
					// A new adapter replaces the previous one on every response; it receives the
					// cells by key together with the screen width.
					gridView.setAdapter(new TimeOptionGridAdapter(map, getWindowManager().getDefaultDisplay().getWidth()));
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (isFinishing())
					return;
				// On failure the grid keeps whatever the last successful response set, even if the
				// calendar has moved to another week.
				Toast.makeText(TimeOptionActivity.this, getString(R.string.message_network_exception), Toast.LENGTH_LONG).show();
			}
		});
	}

	private String makeRequestDateString(Calendar date) {
		// Calendar.MONTH is zero-based, hence the + 1; month index 2 with day 7 formats as the
		// year followed by -03-07.
		return String.format("%d-%02d-%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
	}

	private void initView() {
		mCourseCalendar = new CourseCalendar();
		studentNameTextView = (TextView)findViewById(R.id.student_name_text);
		// After initParam, taStudent is never null here, so this branch is always taken; the name
		// is placed inside HTML and rendered by Html.fromHtml.
		if(taStudent != null){
			studentNameTextView.setText(Html.fromHtml("学生：<font color=\"#333333\">"
					+ taStudent.getName() + "</font>"));
		}else{
			studentNameTextView.setText("学生：");
		}
		
		courseGradeTextView = (TextView)findViewById(R.id.course_grade_text);
		teacherNameTextView = (TextView)findViewById(R.id.teacher_name_text);
		if(taTeacher != null){
			teacherNameTextView.setText(Html.fromHtml("老师：<font color=\"#333333\">"
					+ taTeacher.getName() + "</font>"));
		}else{
			teacherNameTextView.setText("老师：");
		}
		
		teacherCourseGradeTextView = (TextView)findViewById(R.id.teacher_course_grade_text);

		// An option with teacher id 0 takes precedence over the lesson info from the intent. When
		// neither applies, both grade labels keep their layout text.
		if (option != null && option.getTeacherId() == 0) {
			courseGradeTextView.setText(option.getGradeName()+option.getCourseName());
			teacherCourseGradeTextView.setText(option.getGradeName()+option.getCourseName());
		} else if (lessonInfo != null){
			courseGradeTextView.setText(lessonInfo.getGradeName()+lessonInfo.getCourseName());
			teacherCourseGradeTextView.setText(lessonInfo.getGradeName()+lessonInfo.getCourseName());
		}
		
		gridView = (GridView)findViewById(R.id.grid_id);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			  TimeOptionGridAdapter gridAdapter = (TimeOptionGridAdapter)gridView.getAdapter();
			  CourseTimeGridViewBean bean = (CourseTimeGridViewBean)gridAdapter.getItem(position);
			  if (null != bean) {
				  // When isBeyondTimeRange returns true for the cell's start hour, the range end
				  // and 2, the user sees a message that the time is under two hours, and nothing
				  // opens.
				  if (!ScheduleCourseUtils.isBeyondTimeRange(bean.getStartHourLong(), bean.getEndTime(), 2)) {
					  Intent intent = new Intent(TimeOptionActivity.this, ScheduleCourseOptionActivity.class);
					  if (lessonInfo != null) {
						  intent.putExtra(TaTeacher.LessonInfo.class.getSimpleName(), lessonInfo);
					  }
					  // These extras use the same keys this activity reads in handlerIntent, along
					  // with the chosen cell.
					  intent.putExtra("teacherId", teacherId);
					  intent.putExtra("arrangementId", arrangementId);
					  intent.putExtra("personal_center", isPersonalCenter);
					  intent.putExtra(CourseTimeGridViewBean.class.getSimpleName(), bean);
					  startActivity(intent);
				  } else {
					  Toast.makeText(TimeOptionActivity.this, "您选择的时间不够2小时", Toast.LENGTH_LONG).show();
				  }
			  }
			}
			
		});



		createWeekShiftBar();
		createWeekDayBar();
		createMonthDayBar();
		
	}

	/**
	 * Each arrow only shifts CourseCalendar and requests again; the header labels change when the
	 * response arrives, through refreshWeekCalendarView.
	 */
	private void createWeekShiftBar() {
		mWeekBarTitleView = (TextView) findViewById(R.id.week_bar_title);
		if (mCourseCalendar != null) {
			mWeekBarTitleView.setText(mCourseCalendar.getTitle());
		}

		View swipeLeftButton = findViewById(R.id.swipe_left_button);
		swipeLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toPrevWeek();
			}
		});

		View swipeRightButton = findViewById(R.id.swipe_right_button);
		swipeRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toNextWeek();
			}
		});
	}

	private void toPrevWeek() {
		if (mCourseCalendar != null) {
			mCourseCalendar.toPrevWeek();
		}

		// Need to do the actual calendar refreshing
		request();
	}

	private void toNextWeek() {
		if (mCourseCalendar != null) {
			mCourseCalendar.toNextWeek();
		}

		// Need to do the actual calendar refreshing
		request();
	}

	/**
	 * Creates eight title views. Child 0 stays blank, and children 1 to 7 get day titles, matching
	 * the grid columns 1 to 7 that the key formula in request produces.
	 */
	private void createWeekDayBar() {
		ViewGroup weekDayBar = (ViewGroup) findViewById(R.id.week_day_bar);
		TextView dayTitleView;
		for (int index = 0; index < 8; index++) {
			dayTitleView = createDayTitleView(weekDayBar);
			if (index > 0) {
				dayTitleView.setText(CourseCalendar.getDayOfWeekTitle(index));
			}
		}
	}

	/**
	 * Creates eight empty titles; refreshWeekCalendarView later fills children 1 to 7 with
	 * day-of-month text.
	 */
	private void createMonthDayBar() {
		ViewGroup monthDayBar = (ViewGroup) findViewById(R.id.month_day_bar);
		for (int index = 0; index < 8; index++) {
			createDayTitleView(monthDayBar);
		}
	}

	/**
	 * Relies on both bars holding the eight children made in initView, and reads children 1 to 7.
	 * On a week shift it fades in the title and rebuilds the month bar so the new views play the
	 * slide animation. Today's column is coloured in both bars.
	 */
	protected void refreshWeekCalendarView() {
		mWeekBarTitleView.setText(mCourseCalendar.getTitle());
		if (mCourseCalendar.getSwipe() != CourseCalendar.SWIPE_NONE) {	// If swipe left or swipe right
			AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
			aa.setDuration(500);
			mWeekBarTitleView.setAnimation(aa);
		}

		ViewGroup monthDayBar = (ViewGroup) findViewById(R.id.month_day_bar);
		ViewGroup weekDayBar = (ViewGroup) findViewById(R.id.week_day_bar);

		if (mCourseCalendar.getSwipe() != CourseCalendar.SWIPE_NONE) {	// If swipe left or swipe right
			// Clearing first keeps exactly eight children after createMonthDayBar adds its eight.
			monthDayBar.removeAllViews();
			createMonthDayBar();
		}

		TextView monthDayTitleView;
		TextView weekDayTitleView;
		for (int index = 1; index < 8; index++) {
			monthDayTitleView = (TextView) monthDayBar.getChildAt(index);
			weekDayTitleView = (TextView) weekDayBar.getChildAt(index);
			monthDayTitleView.setText(mCourseCalendar.getDayOfMonthTitle(index));
			if (mCourseCalendar.isToday(index)){
				monthDayTitleView.setTextColor(getResources().getColor(R.color.open_item_back));
				weekDayTitleView.setTextColor(getResources().getColor(R.color.open_item_back));
			} else {
				monthDayTitleView.setTextColor(getResources().getColor(R.color.week_calendar_text));
				weekDayTitleView.setTextColor(getResources().getColor(R.color.week_calendar_text));
			}

			if (mCourseCalendar.getSwipe() == CourseCalendar.SWIPE_LEFT) {		// If swipe left
				monthDayTitleView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.swipe_left_in));
			} else if (mCourseCalendar.getSwipe() == CourseCalendar.SWIPE_RIGHT){ // If swipe right
				monthDayTitleView.setAnimation(AnimationUtils.loadAnimation(this, R.anim.swipe_right_in));
			}
		}
	}

	private TextView createDayTitleView(ViewGroup viewGroup) {
		// View.inflate with a parent attaches the new view and returns the parent, so the new
		// child is read at the count taken before inflating.
		int childIndex = viewGroup.getChildCount();
		View.inflate(this, R.layout.day_title_view, viewGroup);
		return (TextView) viewGroup.getChildAt(childIndex);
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
		// Cancels the singleton request when the screen is destroyed. onResponse and
		// onErrorResponse also drop results once the activity is finishing.
		GetCourseTimeRequest.getInstance().cancel(); 
	}
}
