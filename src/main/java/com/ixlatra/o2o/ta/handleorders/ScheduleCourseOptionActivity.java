/*
 * Shows a booking form for one lesson between an arrangement's student and a teacher, and submits
 * it through CreateLessonRequest. onCreate sets a two-hour default length, reads intent extras and
 * the arrangement and teacher lookups into fields and the shared CreateLessonParams, builds
 * start-time choices from the chosen slot, then fills the views. The start-time and length dialogs
 * and the address screen's result each update params. The add button derives the end time from
 * start plus length, sends the request, and opens FinishOrdersActivity when the status is 1.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaAppController;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.entity.TaTeacher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ScheduleCourseOptionActivity extends ActionBarActivityUMengAnalytics
		implements View.OnClickListener {

	/**
	 * Read from the intent (0 if absent); passed on to the address screen and the finish screen.
	 */
	private int teacherId;
	private int arrangementId;
	private TaStudent taStudent;
	private TaTeacher taTeacher;
	/**
	 * Options of the looked-up arrangement; a teacher id of 0 here makes grade, course and price
	 * come from this option instead of lessonInfo.
	 */
	private ArrangementOption option;
	/**
	 * Optional extra, null when not sent; only then are course and grade ids left out of params.
	 */
	private TaTeacher.LessonInfo lessonInfo;
	private boolean isPersonalCenter;
	/**
	 * The chosen time slot; handlerTime and the dialogs read its start and end, so it must arrive
	 * in the intent.
	 */
	private CourseTimeGridViewBean timeBean;
	/**
	 * Selected lesson length; its id is the number of hours added to the start time to get the end
	 * time.
	 */
	private TimeLengthListAdapter.TimeLength timeLength;
	/**
	 * Held so that opening a dialog again first dismisses the one still showing.
	 */
	private Dialog timeLengthDialog;
	private Dialog startTimeDialog;

	private TextView studentNameTextView;
	private TextView courseGradeTextView;
	private TextView teacherNameTextView;
	private TextView teacherCourseGradeTextView;
	private TextView startTimeTextView;
	private TextView lectureTimeTextView;
	private TextView lectureAddressTextView;
	private TextView priceTextView;
	private TextView addButton;

	/**
	 * Start-time choices built once in handlerTime and reused by every start-time dialog.
	 */
	private StartTimeBean startTimeBean;
	/**
	 * HH:mm label of the selected start; the list adapter marks the row whose name equals it.
	 */
	private String timeText;

	private SimpleDateFormat sf;
	/**
	 * Collects every request field from the intent, the address screen and the dialogs; sent on
	 * submit and forwarded to the finish screen.
	 */
	private CreateLessonParams params = new CreateLessonParams();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_course_option);
		sf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		new O2OActionBar(this).setTitle(R.string.title_activity_schedule_course_option);
		initTimeLength();
		// handlerIntent must run before handlerTime and initView, which dereference timeBean,
		// taStudent, taTeacher and option.
		handlerIntent(getIntent());
		handlerTime();
		initView();
	}

	private void handlerIntent(final Intent intent) {
		if (intent != null) {
			arrangementId = intent.getIntExtra("arrangementId", 0);
			// If no arrangement matches the id, taStudent and option stay unset.
			Arrangement arrangement = ArrangementManager.getInstance().getArrangement(arrangementId);
			if (arrangement != null) {
				taStudent = arrangement.getStudent();
				option = arrangement.getOptions();
			}
			teacherId = intent.getIntExtra("teacherId", 0);
			taTeacher = TaInfo.getInstance().getTeacher(teacherId);
			// The LessonInfo extra is stored under its class's simple name as the key.
			lessonInfo = (TaTeacher.LessonInfo) intent.getSerializableExtra(TaTeacher.LessonInfo.class.getSimpleName());
			if (lessonInfo != null) {
				params.setCourseId(String.valueOf(lessonInfo.getCourseId()));
				params.setGradeId(String.valueOf(lessonInfo.getGradeId()));
			}
			params.setArrangementId(String.valueOf(arrangementId));
			timeBean = (CourseTimeGridViewBean) intent.getSerializableExtra(CourseTimeGridViewBean.class.getSimpleName());
			isPersonalCenter = getIntent().getBooleanExtra("personal_center", false);
		}
	}

	private void initTimeLength() {
		timeLength = new TimeLengthListAdapter.TimeLength();
		// Id 2 means two hours, matching the label; submit and the range checks use id as hours.
		timeLength.id = 2;
		timeLength.name = "2小时";
	}

	private void handlerTime() {
		// The start time is kept as epoch milliseconds in string form and parsed back on submit
		// and in the length check.
		params.setStartTime(String.valueOf(timeBean.getStartHourLong()));
		Calendar startCd = Calendar.getInstance();
		Calendar endCd = Calendar.getInstance();
		startCd.setTimeInMillis(timeBean.getStartHourLong());
		endCd.setTimeInMillis(timeBean.getStartHourLong());

		SimpleDateFormat hmSF = new SimpleDateFormat("HH:mm");
		// The slot start is selected at first, so the dialog marks it until another start is
		// picked.
		timeText = hmSF.format(new Date(startCd.getTimeInMillis()));
		// The end keeps the start's date and minutes and only its hour changes: a 14:30 start with
		// end hour 16 gives 16:30.
		endCd.set(Calendar.HOUR_OF_DAY, timeBean.getEndHourInt());
		startTimeBean = new StartTimeBean();

		// Up to five start options in 30-minute steps, not past the end hour
		List<StartTimeBean.StartTimeInfo> infos = new ArrayList<StartTimeBean.StartTimeInfo>();
		for (int i = 0; i < 5; i++) {
			// Strictly greater, so a choice equal to the end is still added: 14:00 to 15:00 yields
			// 14:00, 14:30 and 15:00, then 15:30 stops the loop.
			if (startCd.compareTo(endCd) > 0) {
				break;
			}
			String time = hmSF.format(new Date(startCd.getTimeInMillis()));
			// StartTimeInfo is an inner class and needs an enclosing instance, so a throwaway
			// StartTimeBean is made here; the choices are stored in startTimeBean.
			StartTimeBean.StartTimeInfo info = new StartTimeBean().new StartTimeInfo();
			info.setName(time);
			info.setStartTimeLong(startCd.getTimeInMillis());
			infos.add(info);
			startCd.add(Calendar.MINUTE, 30);
		}
		startTimeBean.setTimeInfos(infos);
	}

	private void initView() {
		View studentView = findViewById(R.id.student);
		studentView.setOnClickListener(this);
		View startTime = findViewById(R.id.start_time);
		startTime.setOnClickListener(this);
		View lectureTime = findViewById(R.id.lecture_time);
		lectureTime.setOnClickListener(this);
		View lectureAddress = findViewById(R.id.lecture_address);
		lectureAddress.setOnClickListener(this);
		View price = findViewById(R.id.price);
		price.setOnClickListener(this);
		View courseType = findViewById(R.id.course_type);
		// Clicks on the student row and this row reach onClick's default branch and do nothing.
		courseType.setOnClickListener(this);

		studentNameTextView = (TextView) findViewById(R.id.student_name_text);
		studentNameTextView.setText(Html.fromHtml("学生：<font color=\"#333333\">" + taStudent.getName() + "</font>"));

		courseGradeTextView = (TextView) findViewById(R.id.student_course_grade_text);

		teacherNameTextView = (TextView) findViewById(R.id.teacher_name_text);
		teacherNameTextView.setText(Html.fromHtml("老师：<font color=\"#333333\">" + taTeacher.getName() + "</font>"));

		teacherCourseGradeTextView = (TextView) findViewById(R.id.teacher_course_grade_text);

		// An option with teacher id 0 supplies grade and course; otherwise lessonInfo does, and
		// without it both texts stay as laid out.
		if (option.getTeacherId() == 0) {
			courseGradeTextView.setText(option.getGradeName() + option.getCourseName());
			teacherCourseGradeTextView.setText(option.getGradeName() + option.getCourseName());
		} else {
			if (lessonInfo != null) {
				courseGradeTextView.setText(lessonInfo.getGradeName() + lessonInfo.getCourseName());
				teacherCourseGradeTextView.setText(lessonInfo.getGradeName() + lessonInfo.getCourseName());
			}
		}

		startTimeTextView = (TextView) findViewById(R.id.start_time_text);
		startTimeTextView.setText(formatTime(timeBean.getStartHourLong()));

		lectureTimeTextView = (TextView) findViewById(R.id.lecture_time_text);

		lectureAddressTextView = (TextView) findViewById(R.id.lecture_address_text);
		// A default location fills districtId at once, so a request can be sent without visiting
		// the address screen; otherwise districtId stays unset until onActivityResult.
		if (taTeacher.getDefaultTeachingLocation() != null) {
			params.setDistrictId(String.valueOf(taTeacher.getDefaultTeachingLocation().getId()));
			lectureAddressTextView.setText(taTeacher.getDefaultTeachingLocation().getSchoolName());
		} else {
			lectureAddressTextView.setText("请选择");
		}

		priceTextView = (TextView) findViewById(R.id.price_text);
		// The price uses the same choice of source as above; with no lessonInfo it shows the
		// teacher's price range formatted with the yuan string.
		if (option.getTeacherId() == 0) {
			int p = getPrice(taTeacher.getLessonInfos(), option.getCourseName(), option.getGradeName());
			priceTextView.setText(Html.fromHtml("<font color=\"#ff9c27\">￥" + p + "</font>/小时"));
		} else {
			if (lessonInfo != null) {
				priceTextView.setText(Html.fromHtml("<font color=\"#ff9c27\">￥" + lessonInfo.getPrice() + "</font>/小时"));
			} else {
				priceTextView.setText(Html.fromHtml("<font color=\"#ff9c27\">￥"
						+ String.format(TaAppController.getInstance().getResources().getString(R.string.yuan), taTeacher.getPriceRange()) + "</font>/小时"));
			}
		}

		addButton = (TextView) findViewById(R.id.add_button);
		addButton.setOnClickListener(this);
	}

	/**
	 * Linear scan that returns the price of the first lesson whose course and grade names both
	 * match, or 0 when none does.
	 */
	private int getPrice(TaTeacher.LessonInfo[] lessonInfos, String courseName, String gradeName) {
		int price = 0;
		for (TaTeacher.LessonInfo l : lessonInfos) {
			if (l.getCourseName().equals(courseName) && l.getGradeName().equals(gradeName)) {
				price = l.getPrice();
				break;
			}
		}
		return price;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the options menu is empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		case R.id.start_time:
			showStartTimeDialog();
			break;
		case R.id.lecture_time:
			showTimeLengthDialog();
			break;
		case R.id.lecture_address:
			Intent intent = new Intent(this, AddressOptionActivity.class);
			intent.putExtra("teacherId", teacherId);
			startActivityForResult(intent, 1);
			break;
		case R.id.add_button:
			CreateLessonRequest request = CreateLessonRequest.getInstance();
			Calendar endCd = Calendar.getInstance();
			endCd.setTimeInMillis(Long.parseLong(params.getStartTime()));
			// Example: a start of 14:00 and length id 2 gives an end time of 16:00.
			endCd.add(Calendar.HOUR_OF_DAY, timeLength.id);
			params.setEndTime(String.valueOf(endCd.getTimeInMillis()));
			// Disabled until the response or the error arrives, so repeated taps cannot send
			// duplicate requests.
			addButton.setClickable(false);
			request.request(params, new ResponseListener() {
				@Override
				public void onResponse(JSONObject response) {
					// Callbacks arriving after the screen starts finishing change nothing.
					if (!isFinishing()) {
						if (addButton != null) {
							addButton.setClickable(true);
						}
						// A null response re-enables the button but shows no message.
						if (response != null) {
							CreateLessonBean lessonBean = JSON.parseObject(response.toString(), CreateLessonBean.class);
							// Status 1 is success; any other status shows the server message, or a
							// fallback text when it is empty.
							if (lessonBean.getStatus() == 1) {
								Intent intent = new Intent(ScheduleCourseOptionActivity.this, FinishOrdersActivity.class);
								if (lessonInfo != null) {
									intent.putExtra(TaTeacher.LessonInfo.class.getSimpleName(), lessonInfo);
								}
								intent.putExtra("teacherId", teacherId);
								intent.putExtra("arrangementId", arrangementId);
								intent.putExtra("personal_center", isPersonalCenter);
								intent.putExtra(CreateLessonParams.class.getSimpleName(), params);
								// The finish screen gets the address as currently displayed, not
								// the location object.
								intent.putExtra("address", lectureAddressTextView.getText().toString());
								startActivity(intent);
							} else {
								Toast.makeText(ScheduleCourseOptionActivity.this,
										TextUtils.isEmpty(lessonBean.getMessage()) ? "未知错误" : lessonBean.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					}
				}

				@Override
				public void onErrorResponse(VolleyError error) {
					if (!isFinishing()) {
						Toast.makeText(ScheduleCourseOptionActivity.this, getString(R.string.message_network_exception), Toast.LENGTH_LONG).show();
						if (addButton != null) {
							addButton.setClickable(true);
						}
					}
				}
			});
			break;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Only result code 100 is handled, and the request code is not checked. A Location shows
		// "parent<tabs>name", or just its name when there is no parent; a Children entry shows
		// school name and location. Either one sets districtId from its id.
		switch (resultCode) {
		case 100:
			if (data != null && data.getExtras() != null) {
				Bundle bundle = data.getExtras();
				if (bundle.containsKey(TeachingLocationBean.Data.Location.class.getSimpleName())) {
					TeachingLocationBean.Data.Location location = (TeachingLocationBean.Data.Location) bundle
							.getSerializable(TeachingLocationBean.Data.Location.class.getSimpleName());
					lectureAddressTextView.setText(TextUtils.isEmpty(location.getParentName()) ? location.getName() : location.getParentName() + "\t\t" + location.getName());
					params.setDistrictId(String.valueOf(location.getId()));
				} else if (bundle.containsKey(TeachingLocationBean.Data.Location.Children.class.getSimpleName())) {
					TeachingLocationBean.Data.Location.Children children = (TeachingLocationBean.Data.Location.Children) bundle
							.getSerializable(TeachingLocationBean.Data.Location.Children.class.getSimpleName());
					lectureAddressTextView
							.setText(children.getSchoolName() + " " + children.getSchoolLocation());
					params.setDistrictId(String.valueOf(children.getId()));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The list marks the current length. A choice is checked against the slot end from the current
	 * start: start 15:00, slot end 16:00 and 2 hours give 17:00, which is out of range, so the
	 * toast appears and the previous length stays.
	 */
	private void showTimeLengthDialog() {
		dismissTimeLengthDialog();
		View view = View.inflate(this, R.layout.dialog_layout_timelength, null);
		final ListView listView = (ListView) view.findViewById(R.id.list_id);
		listView.setAdapter(new TimeLengthListAdapter(timeLength));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
				dismissTimeLengthDialog();
				TimeLengthListAdapter.TimeLength th = (TimeLengthListAdapter.TimeLength) listView.getAdapter().getItem(pos);
				boolean isBeyond = ScheduleCourseUtils.isBeyondTimeRange(Long.parseLong(params.getStartTime()), timeBean.getEndTime(), th.id);
				if (isBeyond) {
					Toast.makeText(ScheduleCourseOptionActivity.this, "超出时间范围", Toast.LENGTH_LONG).show();
				} else {
					if (th != null) {
						timeLength = th;
						lectureTimeTextView.setText(timeLength.name);
					}
				}
			}
		});
		timeLengthDialog = new Dialog(this, R.style.PromptTheme);
		timeLengthDialog.setContentView(view);
		timeLengthDialog.setCancelable(true);
		timeLengthDialog.show();
	}

	/**
	 * The reference is cleared only while the dialog is showing.
	 */
	private void dismissTimeLengthDialog() {
		if (timeLengthDialog != null && timeLengthDialog.isShowing()) {
			timeLengthDialog.dismiss();
			timeLengthDialog = null;
		}
	}

	/**
	 * A picked start is checked with the current length. On success, the label used for marking,
	 * the start in params and the displayed time all change; the end time is computed only on
	 * submit.
	 */
	private void showStartTimeDialog() {
		dismissStartTimeDialog();
		View view = View.inflate(this, R.layout.dialog_layout_timelength, null);
		final ListView listView = (ListView) view.findViewById(R.id.list_id);
		listView.setAdapter(new StartTimeListAdapter(timeText, startTimeBean.getTimeInfos()));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> arg0, final View arg1, final int pos, final long arg3) {
				dismissStartTimeDialog();
				StartTimeBean.StartTimeInfo th = (StartTimeBean.StartTimeInfo) listView.getAdapter().getItem(pos);
				boolean isBeyond = ScheduleCourseUtils.isBeyondTimeRange(th.getStartTimeLong(), timeBean.getEndTime(), timeLength.id);
				if (isBeyond) {
					Toast.makeText(ScheduleCourseOptionActivity.this, "超出时间范围", Toast.LENGTH_LONG).show();
				} else {
					if (th != null) {
						timeText = th.getName();
						params.setStartTime(String.valueOf(th.getStartTimeLong()));
						startTimeTextView.setText(formatTime(th.getStartTimeLong()));
					}
				}
			}
		});
		startTimeDialog = new Dialog(this, R.style.PromptTheme);
		startTimeDialog.setContentView(view);
		startTimeDialog.setCancelable(true);
		startTimeDialog.show();
	}

	private void dismissStartTimeDialog() {
		if (startTimeDialog != null && startTimeDialog.isShowing()) {
			startTimeDialog.dismiss();
			startTimeDialog = null;
		}
	}

	/**
	 * Returns an empty string if sf has not been set.
	 */
	private String formatTime(final long time) {
		return sf == null ? "" : sf.format(new Date(time));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the shared request object to cancel its pending call when the screen is destroyed.
		CreateLessonRequest.getInstance().cancel();
	}

}
