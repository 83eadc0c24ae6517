/*
 * Shows one order (arrangement) to a teacher assistant and routes the next step, looking the order
 * up in ArrangementManager by the id in the launching intent. onCreate runs initData before
 * initView, because initView reads the arrangement, chosen teacher and flag that initData stores
 * in fields. initView fills either a teacher panel or a requested-course panel and wires the
 * handle and cancel buttons, which forward the same ids to the follow-up screens. The action bar's
 * back button returns to MainActivity.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.PopDailConfirmFragmentDialog;
import com.ixlatra.o2o.ta.MainActivity;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.entity.TaTeacher;

public class HandleOrdersActivity extends ActionBarActivityUMengAnalytics {

    /**
     * Intent extra keys read in initData; the click handlers below write the same values as string
     * literals, so both must stay equal.
     */
    public static final String ARRANGEMENTID = "arrangementId";
    public static final String TEACHERID = "teacherId";
    public static final String PERSONAL_CENTER="personal_center";
    private View teacherinfoLayout;
    private View courseinfoLayout;
    private TextView cancelOrdersView;
    private TextView studentNameView;
    private TextView studentPhoneView;
    private ImageView studentTypeView;
    private TextView arrangementTimeView;
    private TextView arrangementLevelView;
    private TextView arrangementGengderView;
    private TextView teacherInfoView;
    private TextView teacherCourseView;
    private TextView studentCourseView;
    private TextView studentGradeView;
    private TextView teacherNameView;
    private TextView priceView;
    private TextView addressView;
    private TextView handleOrdersView;
    private int arrangementId;
    private int teacherId;
    /**
     * Stays null when no arrangement matches the id; initView then fills nothing, leaving the
     * layout unpopulated.
     */
    private Arrangement arrangement;
    private TaTeacher taTeacher;
    private boolean isPersonalCenter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_orders);
        // Must precede initView, which only reads the fields set here.
        initData();
        O2OActionBar actionBar = new O2OActionBar(this);
        actionBar.setTitle(R.string.title_activity_handle_orders);
        actionBar.setBackButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(HandleOrdersActivity.this, MainActivity.class);
				// CLEAR_TOP together with SINGLE_TOP finishes the activities above an existing
				// MainActivity and hands it this intent instead of creating a new instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		});
        initView();
    }

    private void initData() {
    	if(getIntent()!=null){
    		// A missing extra gives id 0, which is looked up like any other id.
    		arrangementId = getIntent().getIntExtra(ARRANGEMENTID, 0);
    		arrangement = ArrangementManager.getInstance().getArrangement(arrangementId);
    		if(arrangement != null){
    			teacherId = getIntent().getIntExtra(TEACHERID, 0);
    			// Records the chosen teacher on the arrangement object the manager returned.
    			arrangement.setFinalTeacherId(teacherId);
    			// Null when TaInfo does not know this teacher, which hides the teacher fields in
    			// initView.
    			taTeacher = TaInfo.getInstance().getTeacher(teacherId);
    			// Read only when the arrangement was found; otherwise it keeps the default false.
    			isPersonalCenter=getIntent().getBooleanExtra(PERSONAL_CENTER, false);
    		}
    		// The teacher lookup above ran before this fetch, and this screen does not repeat it,
    		// so a teacher missing from stale data stays blank here.
    		if (!TaInfo.getInstance().isTaInfoAlreadyUpdate()) {
    			TaInfo.getInstance().fetchTaInfo();
    			Toast.makeText(this, "老师信息获取失败，请稍后重试！", Toast.LENGTH_SHORT)
    			.show();
    		}
    	}
	}

	private void initView(){
    	if(arrangement != null){
    		TaStudent student = arrangement.getStudent();
    		if(student != null){
    			studentNameView = (TextView)findViewById(R.id.student_name);
    			studentNameView.setText(student.getName());
    			studentPhoneView = (TextView)findViewById(R.id.student_phone);
    			studentPhoneView.setText(arrangement.getParent().getPhone());
    			addressView = (TextView)findViewById(R.id.address);
    			addressView.setText(student.getHomeAddress());
    		}
    		// The icon is chosen from isNewStudent even when the student is null.
    		studentTypeView = (ImageView)findViewById(R.id.pic_student_type);
    		if(arrangement.isNewStudent()){
    			studentTypeView.setBackgroundResource(R.drawable.new_student);
    		}else{
    			studentTypeView.setBackgroundResource(R.drawable.old_student);
    		}
    		
    		courseinfoLayout = findViewById(R.id.courseinfo_part);
    		teacherinfoLayout = findViewById(R.id.teacherinfo_part);
    		ArrangementOption option=arrangement.getOptions();
    		
    		// Without options, or with a chosen teacher, show the teacher's info; otherwise the requested course
    		if(option == null || option.getTeacherId()!=0){
    			courseinfoLayout.setVisibility(View.GONE);
    			teacherinfoLayout.setVisibility(View.VISIBLE);
    			
    			// A teacher not (yet) in TaInfo leaves the teacher fields blank.
    			if(taTeacher != null){
    				teacherNameView=(TextView)findViewById(R.id.teacher_name);
    				teacherNameView.setText(taTeacher.getName());
    				teacherInfoView = (TextView)findViewById(R.id.teacher_type);
    				teacherCourseView = (TextView)findViewById(R.id.teacher_course);
    				TaTeacher.LessonInfo[] lessonInfos = taTeacher.getLessonInfos();
    				StringBuilder sb = new StringBuilder();
    				// Each lesson adds grade name plus course name and a space, so two lessons
    				// give "G1C1 G2C2 " with a trailing space.
    				for(TaTeacher.LessonInfo l : lessonInfos ){
    					sb.append(l.getGradeName() + l.getCourseName()).append(" ");
    				}
    				teacherInfoView.setText(taTeacher.getLevelName());
    				teacherCourseView.setText(sb.toString());
    				priceView = (TextView)findViewById(R.id.price);
    				// Only the first lesson's price is shown, and none without lessons. The font tag
    				// makes Html.fromHtml render it in colour.
    				if(lessonInfos.length > 0){
    					priceView.setText(Html.fromHtml("<font color=\"#ff9c27\">" + "￥" + lessonInfos[0].getPrice()+"</font>"));
    				}
    			}
    		}else{
    			courseinfoLayout.setVisibility(View.VISIBLE);
    			teacherinfoLayout.setVisibility(View.GONE);
    			
    			studentGradeView=(TextView)findViewById(R.id.student_grade);
    			studentGradeView.setText(option.getGradeName());
    			
    			studentCourseView =(TextView)findViewById(R.id.student_course);
    			studentCourseView.setText(option.getCourseName());
    			
    			arrangementTimeView = (TextView) findViewById(R.id.time_slot);
    			arrangementTimeView.setText(option.getTimeRange());
    			
    			arrangementLevelView = (TextView) findViewById(R.id.teacher_grade);
    			arrangementLevelView.setText(option.getLevelName());
    			
    			String gender = option.getGender();
    			arrangementGengderView = (TextView) findViewById(R.id.teacher_gengder);
    			arrangementGengderView.setText(CommonUtils.formatGender(gender));
    		}
    		
    		handleOrdersView = (TextView)findViewById(R.id.handle_orders_text);
    		handleOrdersView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Options are re-read at click time; this test is the negation of the panel
					// choice in initView, so a course request without a teacher goes to time
					// selection and every other case goes to grade and course selection.
					ArrangementOption options = arrangement.getOptions();
					if(options != null && options.getTeacherId() == 0){
						Intent intent =new Intent(HandleOrdersActivity.this, TimeOptionActivity.class);
            			// Keys match TEACHERID, ARRANGEMENTID and PERSONAL_CENTER, so the next
            			// screen can read the same extras.
            			intent.putExtra("teacherId", teacherId);
            			intent.putExtra("arrangementId", arrangementId);
            			intent.putExtra("personal_center", isPersonalCenter);
            			startActivity(intent);
					}else{
						Intent intent =new Intent(HandleOrdersActivity.this, GradeCourseOptionActivity.class);
            			intent.putExtra("arrangementId", arrangementId);
            			intent.putExtra("teacherId", teacherId);
            			intent.putExtra("personal_center", isPersonalCenter);
            			startActivity(intent);
					}
					
				}
			});
    		
    		cancelOrdersView = (TextView)findViewById(R.id.cancel_orders_text);
    		cancelOrdersView.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View arg0) {
    				// Only the arrangement id is passed; the teacher and the personal-center flag
    				// are not forwarded to cancellation.
    				Intent intent = new Intent(HandleOrdersActivity.this, CancelOrdersActivity.class);
    				intent.putExtra("arrangementId", arrangementId);
    				startActivity(intent);
    			}
    		});
    	}
	}
    
    /**
     * Asks for confirmation in a dialog and, on confirm, starts an ACTION_CALL intent with a tel:
     * URI built from the phone; an empty phone, or a phone view that initView never set, shows an
     * error toast instead.
     */
    private void setDailStudentPhoneListener(final String phone) {
		if(!TextUtils.isEmpty(phone) && studentPhoneView!=null){
			PopDailConfirmFragmentDialog popDailConfirmFragmentDialog;
			popDailConfirmFragmentDialog=new PopDailConfirmFragmentDialog(new PopDailConfirmFragmentDialog.OnDailSelResultListener() {
				@Override
				public void onUserDailSelect(boolean isSelect) {
					if(isSelect){
						Intent callIntent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phone));
						startActivity(callIntent);
					}
				}
			});
			popDailConfirmFragmentDialog.setPhoneNumber(phone);
			// The activity's simple class name is used as the fragment tag.
			popDailConfirmFragmentDialog.show(getSupportFragmentManager(),this.getClass().getSimpleName());
		}else{
			Toast.makeText(this, "对不起,电话不可以为空!", Toast.LENGTH_LONG).show();
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
