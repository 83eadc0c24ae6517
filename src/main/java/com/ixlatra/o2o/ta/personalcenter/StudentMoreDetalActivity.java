/*
 * Shows one student passed in the intent, plus the course details fetched for that student.
 * onCreate reads the TaStudent stored under STUDENT into a static field, which the static nested
 * PlaceholderFragment reads because it holds no reference to the activity. Once its view exists,
 * the fragment fills the avatar and text fields and requests the course list by student id. A
 * non-empty result hides the no-data panel and shows a list backed by TeacherInfoListAdapter, an
 * error shows a toast, and onDestroy cancels a pending request.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaJsonRequestManager;
import com.ixlatra.o2o.ta.entity.StudentCourseDetails;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.handleorders.ResponseListener;
import com.ixlatra.o2o.ta.search.TeacherInfoListAdapter;

import org.json.JSONObject;

/**
 * 学生信息页面
 *
 */
public class StudentMoreDetalActivity extends ActionBarActivityUMengAnalytics {

    /**
     * Intent extra key; StudentDetailsFragment uses the same literal when it starts this activity.
     */
    public static final String STUDENT = "STUDENT";

    /**
     * Static so the static nested fragment can read it; each onCreate overwrites it with the
     * student of the current intent.
     */
    private static TaStudent taStudent;       // 学生信息对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);

        // 设置标题栏
        new O2OActionBar(this).setTitle(R.string.title_activity_student_entry);

        // 获取传递来的信息
        taStudent = (TaStudent)getIntent().getExtras().getSerializable(STUDENT);

        // A non-null state means the fragment manager has already restored the fragment into
        // R.id.container, so adding another would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        /**
         * Kept so that cancel can stop the pending request.
         */
        private O2OJsonRequest mJsonObjectRequest;
        ListView mListviewTeacher;
        TeacherInfoListAdapter mTeacherInfoListAdapter;
        View mNoDataPanel;

        private TextView mTextStudentName;	//学生姓名
        private TextView mTextStudentTelphone;	//学生电话
        private TextView mTextStudentGender;	//学生性别
        private TextView mTextStudentGrade;		//学生年级
        private TextView mTextStudentSchool;	//学生学校
        private ImageView mImageStudent;		//学生头像

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_student_entry, container, false);
            return rootView;
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            if (getView() != null) {
                 initView();
                // request reads taStudent.getId(), so it is sent only when a student was passed
                // in.
                if (taStudent != null) {
                	request();
                }
            }
        }

        private void initView() {
            if (taStudent != null) {
        		mImageStudent = (ImageView) getView().findViewById(R.id.image_student);
        		mTextStudentName = (TextView) getView().findViewById(R.id.text_student_name);
        		mTextStudentTelphone = (TextView) getView().findViewById(R.id.text_student_telphone);
        		mTextStudentGender = (TextView) getView().findViewById(R.id.text_student_gender);
        		mTextStudentGrade = (TextView) getView().findViewById(R.id.text_student_grade);
        		mTextStudentSchool = (TextView)  getView().findViewById(R.id.text_student_school);

        		mListviewTeacher = (ListView) getView().findViewById(R.id.listview_teacher);

                // The same default_head image serves as placeholder and error image; an empty URL
                // sets it directly without starting a load.
                if (!TextUtils.isEmpty(taStudent.getAvatarUrl())) {
                    // 加载学生头像
                    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                    ImageLoader.ImageListener studentPortraitListener =
                            ImageLoader.getImageListener(mImageStudent, R.drawable.default_head, R.drawable.default_head);
                    imageLoader.get(taStudent.getAvatarUrl(), studentPortraitListener);
                }
                else {
                    mImageStudent.setImageResource(R.drawable.default_head);
                }

                mTextStudentName.setText(taStudent.getName());
                mTextStudentTelphone.setText(taStudent.getPhone());
                mTextStudentGender.setText(CommonUtils.formatGender(taStudent.getGender()));
                mTextStudentGrade.setText(taStudent.getGradeName());
                mTextStudentSchool.setText(taStudent.getSchool());
            }
        }


        @Override
        public void onDestroy() {
            super.onDestroy();
            cancel();
        }

        /**
         * 请求
         */
        public void request() {
            // Holds the actual handling; successListener and failListener forward to it, so the
            // attached check runs both in the wrappers and here.
            final ResponseListener listener = new ResponseListener() {

                @Override
                public void onResponse(JSONObject response) {
                    if (getActivity() != null && !getActivity().isFinishing()
                            && isAdded()) {
                        // A null or unsuccessful response, or a null or empty course array, leaves
                        // the screen as the layout first showed it.
                        if (response != null) {

                            O2OJsonResponse res = new O2OJsonResponse(response);

                            if (res.isSuccessful()) {
                                StudentCourseDetails studentCourseDetails = new StudentCourseDetails(res.getData());

                                StudentCourseDetails.StudentCourseDetail[] studentCourseDetailArray = studentCourseDetails.getStudentCourseDetailList();
                                if (studentCourseDetailArray != null && studentCourseDetailArray.length > 0) {
                                    mTeacherInfoListAdapter = new TeacherInfoListAdapter(studentCourseDetailArray);
                                    mListviewTeacher.setAdapter(mTeacherInfoListAdapter);

                                    // 设置不需要的页面不显示
                                    mNoDataPanel = getView().findViewById(R.id.no_data_panel);
                                    mNoDataPanel.setVisibility(View.GONE);

                                    mListviewTeacher.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    if (getActivity() != null && !getActivity().isFinishing()
                            && isAdded()) {
                        listener.onResponse(response);
                    }
                }
            };

            Response.ErrorListener failListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null && !getActivity().isFinishing()
                            && isAdded()) {
                        listener.onErrorResponse(error);
                    }
                }
            };
            
            // commit takes no tag here, so cancel reaches the request through this field.
            mJsonObjectRequest = TaJsonRequestManager.getInstance().createGetStudentCourseRequest(successListener, failListener, taStudent.getId());

            mJsonObjectRequest.commit();
        }

        /**
         * 取消请求
         *
         */
        public void cancel() {
            // Null when no request was made or it was already cancelled, so repeated calls do
            // nothing.
            if (mJsonObjectRequest != null) {
                mJsonObjectRequest.cancel();
                mJsonObjectRequest = null;
            }
        }

    }
}
