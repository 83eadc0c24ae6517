/*
 * Shows a summary of a booked lesson and lets the user close the order. The summary covers the
 * student, grade and course, teacher, time, address and hourly price, built from intent extras and
 * cached arrangement and teacher data. handlerIntent must run before initView, because initView
 * reads the arrangement, student, option, teacher, lesson info and time params that handlerIntent
 * fills. Tapping the finish text removes the arrangement from ArrangementManager and returns to
 * PersonalCenterActivity or MainActivity, depending on the personal_center extra. The back key is
 * consumed, so that tap is the only way out.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.MainActivity;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.entity.TaTeacher;
import com.ixlatra.o2o.ta.personalcenter.PersonalCenterActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FinishOrdersActivity extends ActionBarActivityUMengAnalytics {
	private Arrangement arrangement;
	private ArrangementOption option;
	private TaStudent taStudent;
	private TaTeacher taTeacher;
	private TaTeacher.LessonInfo lessonInfo;
	/**
	 * Start and end times are held as strings of epoch milliseconds, which initView turns into
	 * numbers with Long.parseLong.
	 */
	private CreateLessonParams timeParams;
	/**
	 * The same key is used to look up the arrangement here and to remove it when the order is
	 * finished.
	 */
	private int arrangementId;
	private TextView teacherNameView;// 老师
	private TextView teacherTimeView;// 时间
	private TextView teacherAddressView;// 地址
	private TextView teacherPriceView;// 价格
	/**
	 * Shown as given. A missing extra makes the address line read null.
	 */
	private String address;

	private ImageView studentTypeView;// 学生类型
	private TextView studentNameView;// 学生姓名
	private TextView studentPhoneView;// 学生电话
	private TextView studentAddressView;// 学生地址
	
	private TextView gradeView;// 年级
	private TextView courseView;// 科目
	private TextView finishOrdersView;
	
	//add for personal center
	private boolean isPersonalCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finish_orders);
		handlerIntent(getIntent());
		O2OActionBar actionBar = new O2OActionBar(this);
		actionBar.setTitle(R.string.title_activity_finish_orders);
		actionBar.setLeftButton("", null, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		}, true);
		initView();
	}

	private void handlerIntent(Intent intent) {
		if (intent != null) {
			// Missing id extras fall back to 0 and go to the lookups as id 0.
			arrangementId = intent.getIntExtra("arrangementId", 0);
			arrangement = ArrangementManager.getInstance().getArrangement(
					arrangementId);
			if (arrangement != null) {
				taStudent = arrangement.getStudent();
				option = arrangement.getOptions();
			}
			int teacherId = intent.getIntExtra("teacherId", 0);
			taTeacher = TaInfo.getInstance().getTeacher(teacherId);
			// Lesson info and time params are keyed by their class's simple name, so the sender
			// must use the same keys.
			lessonInfo = (TaTeacher.LessonInfo) intent
					.getSerializableExtra(TaTeacher.LessonInfo.class
							.getSimpleName());
			timeParams = (CreateLessonParams) intent
					.getSerializableExtra(CreateLessonParams.class
							.getSimpleName());
			address = intent.getStringExtra("address");
			isPersonalCenter = getIntent().getBooleanExtra("personal_center", false);
		}
	}

	private void initView() {
		studentTypeView = (ImageView) findViewById(R.id.pic_student_type);
		if(arrangement.isNewStudent()){
			studentTypeView.setBackgroundResource(R.drawable.new_student);
		}else{
			studentTypeView.setBackgroundResource(R.drawable.old_student);
		}
		studentNameView = (TextView) findViewById(R.id.student_name);
		studentPhoneView = (TextView) findViewById(R.id.student_phone);
		studentAddressView = (TextView) findViewById(R.id.student_address);
		studentNameView.setText(taStudent.getName());
		studentPhoneView.setText(taStudent.getPhone());
		studentAddressView.setText(taStudent.getHomeAddress());

		gradeView = (TextView) findViewById(R.id.teach_grade);
		courseView = (TextView) findViewById(R.id.teach_course);
		// When the option's teacher id is 0, grade and course come from the option. Otherwise they
		// come from the passed lesson info, and if that is null the views keep their layout text.
		if (option.getTeacherId() == 0) {
			gradeView.setText(option.getGradeName());
			courseView.setText(option.getCourseName());
		} else if (lessonInfo != null) {
			gradeView.setText(lessonInfo.getGradeName());
			courseView.setText(lessonInfo.getCourseName());
		}

		teacherNameView = (TextView) findViewById(R.id.teacher_name);
		teacherTimeView = (TextView) findViewById(R.id.teacher_time);
		teacherAddressView = (TextView) findViewById(R.id.teacher_address);
		teacherPriceView = (TextView) findViewById(R.id.teacher_price);

		teacherNameView.setText(Html.fromHtml("老师：" + "<font color=\"#333333\">"
				+ taTeacher.getName() + "</font>"));
		// Long.parseLong throws if either time is null or not a number.
		teacherTimeView.setText(Html.fromHtml("时间：<font color=\"#333333\">"
				+ formatTime(Long.parseLong(timeParams.getStartTime()),
						Long.parseLong(timeParams.getEndTime())) + "</font>"));
		teacherAddressView.setText(Html.fromHtml("地址：" + "<font color=\"#333333\">"
				+ address + "</font>"));

		// Price follows the same choice as grade and course. It is either looked up in the
		// teacher's lesson list by the option's names or read from the passed lesson info.
		if (option.getTeacherId() == 0) {
			int price = getPrice(taTeacher.getLessonInfos(),
					option.getCourseName(), option.getGradeName());
			teacherPriceView.setText(Html.fromHtml("价格：<font color=\"#ff9c27\">￥"
					+ price + "</font>/小时"));
		} else if (lessonInfo != null) {
			teacherPriceView.setText(Html.fromHtml("价格：<font color=\"#ff9c27\">￥"
					+ lessonInfo.getPrice() + "</font>/小时"));
		}

		finishOrdersView = (TextView) findViewById(R.id.finish_orders_text);
		finishOrdersView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// The arrangement is removed only from the local manager. No request is sent here.
				ArrangementManager
						.getInstance().removeArrangement(arrangementId);
				Toast.makeText(FinishOrdersActivity.this, "结单成功", Toast.LENGTH_LONG)
						.show();
				if(isPersonalCenter){
					intent = new Intent(FinishOrdersActivity.this, PersonalCenterActivity.class);
				}else{
					intent = new Intent(FinishOrdersActivity.this,
						MainActivity.class);
				}
				// CLEAR_TOP with SINGLE_TOP brings back an existing instance of the target screen
				// and closes the screens above it, instead of stacking a new copy.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Returns the price of the first lesson whose course and grade names both equal the given
	 * ones, or 0 when none match. For example, lessons priced 100 and 120 where only the second
	 * matches give 120.
	 */
	private int getPrice(TaTeacher.LessonInfo[] lessonInfos, String courseName,
			String gradeName) {
		int price = 0;
		for (TaTeacher.LessonInfo lessonInfo : lessonInfos) {
			if (lessonInfo.getCourseName().equals(courseName)
					&& lessonInfo.getGradeName().equals(gradeName)) {
				price = lessonInfo.getPrice();
				break;
			}
		}
		return price;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning true without inflating anything gives an empty options menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Prints the start date and time, a dash, then only the end's hour and minute, in the pattern
	 * yyyy-MM-dd  HH:mm-HH:mm. The end date is dropped, so a lesson ending on another day still
	 * shows just its end time. Both parts use the device's default time zone.
	 */
	private String formatTime(long startTime, long endTime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
		StringBuilder sb = new StringBuilder();
		sb.append(dateFormat.format(new Date(startTime))).append("-")
				.append(timeFormat.format(new Date(endTime)));
		return sb.toString();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only shows a toast and is reported as handled. Other keys return false without
        // reaching the superclass handler.
        if(keyCode == KeyEvent.KEYCODE_BACK){
        	Toast.makeText(FinishOrdersActivity.this, "请单击结单", Toast.LENGTH_LONG)
			.show();
           return true;
        }
        return false;
    }
}
