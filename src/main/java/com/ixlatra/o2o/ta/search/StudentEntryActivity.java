/*
 * Shows one student's profile and course list for the arrangement whose id arrives in the
 * launching intent. onCreate looks the arrangement up through ArrangementManager and stores it in
 * a static field. The nested fragment reads that field to fill the header from the arrangement's
 * student and parent, then requests that student's courses by id. A non-empty result fills the
 * list with a TeacherInfoListAdapter and hides the no-data panel, while a failure shows a toast.
 * The static fields are shared by every instance of the screen, and the pending request is
 * cancelled when the fragment is destroyed.
 */
package com.ixlatra.o2o.ta.search;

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
import com.ixlatra.o2o.common.entity.Parent;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaJsonRequestManager;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.StudentCourseDetails;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.handleorders.ResponseListener;

import org.json.JSONObject;

//学员个人信息界面
public class StudentEntryActivity extends ActionBarActivityUMengAnalytics {

    /**
     * Intent extra keys; of these, onCreate reads only ARRANGEMENT_ID.
     */
    public static final String ARRANGEMENT = "ARRANGEMENT";
    public static final String STUDENT = "STUDENT";
    public static final String ARRANGEMENT_ID = "ARRANGEMENT_ID";
    /**
     * Static so the static nested fragment can reach them; they outlive the screen and keep the
     * last student until initView assigns them again.
     */
    private static TaStudent taStudent;
    private static Parent taParent;
    private static int mArrangementId;
    private static Arrangement mArrangement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_info);
        new O2OActionBar(this).setTitle(R.string.title_activity_student_entry);
        // Without the extra the id is 0, and that id is looked up like any other.
        mArrangementId = getIntent().getIntExtra(ARRANGEMENT_ID, 0);
        // May be null when no arrangement matches; the fragment then leaves its views unfilled and
        // sends no request.
        mArrangement = ArrangementManager.getInstance().getArrangement(mArrangementId);
        // On recreation the fragment manager restores the existing fragment, so adding another one
        // would stack two copies in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the action bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        private ImageView mImageStudent;
        private TextView mTextStudentName;
        private TextView mTextStudentGender;
        private TextView mTextStudentGrade;
        private TextView mTextStudentSchool;
        private TextView mTextStudentTelphone;
        /**
         * The no-data panel is looked up only once a non-empty course list arrives.
         */
        ListView mListviewTeacher;
        TeacherInfoListAdapter mTeacherInfoListAdapter;
        View mNoDataPanel;

        /**
         * Kept so cancel() can abort a request that is still in flight.
         */
        private O2OJsonRequest mJsonObjectRequest;

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the view itself.
            return inflater.inflate(R.layout.fragment_student_entry, container, false);
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // initView must run before request, because it is what assigns taStudent, whose id the
            // request uses. Without an arrangement it assigns nothing, and taStudent is still the
            // student of an earlier screen.
            if (getView() != null) {
                initView();
                if (mArrangement != null && taStudent != null)
                    request();
            }
        }

        /**
         * Finds the header views and fills them from the arrangement. If the student is present
         * but the parent is null, it returns after the lookups with text left as the layout sets
         * it, yet taStudent is non-null, so the course request is still sent.
         */
        private void initView() {
            if (mArrangement == null)
                return;
            mImageStudent= (ImageView)getView().findViewById(R.id.image_student);
            mTextStudentName= (TextView)getView().findViewById(R.id.text_student_name);
            mTextStudentTelphone= (TextView)getView().findViewById(R.id.text_student_telphone);
            mTextStudentGender= (TextView)getView().findViewById(R.id.text_student_gender);
            mTextStudentGrade= (TextView)getView().findViewById(R.id.text_student_grade);
            mTextStudentSchool= (TextView)getView().findViewById(R.id.text_student_school);
            mListviewTeacher= (ListView)getView().findViewById(R.id.listview_teacher);

            taStudent = mArrangement.getStudent();
            taParent = mArrangement.getParent();
            if (taStudent == null || taParent == null)
                return;
            // A null or empty URL shows the default head; otherwise Volley shows the default head
            // while loading and again on error.
            if (!TextUtils.isEmpty(taStudent.getAvatarUrl())) {
                ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                ImageLoader.ImageListener studentPortraitListener = ImageLoader.getImageListener(mImageStudent, R.drawable.default_head, R.drawable.default_head);
                imageLoader.get(taStudent.getAvatarUrl(), studentPortraitListener);
            }else{
                mImageStudent.setImageResource(R.drawable.default_head);
            }
            mTextStudentName.setText(taStudent.getName());
            mTextStudentTelphone.setText(taParent.getPhone());
            // CommonUtils.formatGender turns the stored gender value into display text.
            mTextStudentGender.setText(CommonUtils.formatGender(taStudent.getGender()));
            mTextStudentGrade.setText(taStudent.getGradeName());
            mTextStudentSchool.setText(taStudent.getSchool());
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancelling here stops a late response from touching views of a destroyed fragment.
            cancel();
        }


        /**
         * The request is wrapped in two layers: the Volley listeners drop callbacks once the
         * fragment is detached or its activity is finishing, and only then delegate to the
         * ResponseListener, which repeats the same check before touching views.
         */
        public void request() {
            final ResponseListener listener = new ResponseListener() {
                @Override
                public void onResponse(JSONObject response) {
                    if (getActivity() == null || getActivity().isFinishing() || !isAdded())
                        return;

                    if (response != null) {

                        O2OJsonResponse res = new O2OJsonResponse(response);
                        if (res.isSuccessful()) {
                            final StudentCourseDetails studentCourseDetails = new StudentCourseDetails(res.getData());
                            StudentCourseDetails.StudentCourseDetail[] studentCourseDetailArray = studentCourseDetails.getStudentCourseDetailList();
                            // A null or empty array changes nothing, so the no-data panel and list
                            // keep whatever visibility the layout gives them.
                            if (studentCourseDetailArray != null && studentCourseDetailArray.length > 0) {
                                mTeacherInfoListAdapter = new TeacherInfoListAdapter(studentCourseDetailArray);
                                mListviewTeacher.setAdapter(mTeacherInfoListAdapter);
                                mNoDataPanel = getView().findViewById(R.id.no_data_panel);
                                mNoDataPanel.setVisibility(View.GONE);
                                mListviewTeacher.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any network or server error only produces a long toast; the list is left as
                    // it was.
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        Toast.makeText(getActivity(), getString(R.string.message_network_exception), Toast.LENGTH_LONG).show();
                    }
                }
            };

            // The request is keyed by taStudent's id, which initView must already have assigned.
            mJsonObjectRequest = TaJsonRequestManager.getInstance().createGetStudentCourseRequest(new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        listener.onResponse(response);
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                        listener.onErrorResponse(error);
                    }
                }
            }, taStudent.getId());
            // Committed only after the field is assigned, so cancel() can reach the request from
            // then on.
            mJsonObjectRequest.commit();
        }

        /**
         * Null-safe and clears the field, so a second call, or a call when nothing was sent, does
         * nothing.
         */
        public void cancel() {
            if (mJsonObjectRequest != null) {
                mJsonObjectRequest.cancel();
                mJsonObjectRequest = null;
            }
        }
    }
}
