/*
 * Lists students from the PersonalInfoSet cache and opens a detail screen for a tapped student.
 * onCreateView first starts a download if the cache is not yet filled and no download is running.
 * It then copies the cached array into the adapter, and that array stays empty until the cache is
 * filled, in which case the empty hint is shown. A successful response stores the data in the
 * cache, copies it again and refreshes the adapter. The in-process flag and the loading dialog are
 * set after a request is sent, and cleared on each answer handled and in onDestroyView, which also
 * cancels requests tagged with the class's simple name.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.IdNamePair;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaJsonRequestManager;
import com.ixlatra.o2o.ta.entity.TaStudent;

import org.json.JSONObject;

public class StudentDetailsFragment extends FragmentV4UMengAnalytics {

	 /**
	  * Set in onAttach only when the host activity implements FragmentEventListener; otherwise it
	  * stays null and the title calls are skipped.
	  */
	 private FragmentEventListener mActivityCommunicator = null; 

	// fragment LayoutInflater
	LayoutInflater mInflater;
	
	/**
	 * True from the moment a request is sent until setUpdateDateEnd runs, so upStudentsInfoFromNet
	 * never sends a second request while one is pending.
	 */
	private boolean mIsUpdateDataInProcess = false;

	// fragment view

	View mRootView;
	
	private ProgressDialog mLoadingDialog = null;

	// following are local define parameters
	private InfoMyStudent[] mStudentListArray;
	
	private ListView mStudentListView;

	private RelativeLayout mEmptyHintLayout;
	
	private StudentDetailsListAdapter mStudentListAdapter;
	

	public StudentDetailsFragment() {		
		return;
	}

	/*
	 * Fragment lifecycle: onAttach -> onCreate -> onCreateView(load layout)
	 * ->onStart(put visible) -> onResume(enabled) -> onPause ->(suspended)
	 * onStop(not visible) -> onDestroyView -> onDestroy
	 */

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Throws ClassCastException when the host does not implement FragmentEventListener;
			// the catch leaves the field null and the fragment works without title updates.
			mActivityCommunicator = (FragmentEventListener) activity;
			// change title
			if (mActivityCommunicator != null) {
				mActivityCommunicator.onSetActionbarTitle(R.string.personal_title_studentdetail);
			}
		} catch (ClassCastException cce) {
			// no solution non associated Activity.
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// set the actionbar title, or else, forever keep MainScreen Title.
		if (mActivityCommunicator != null) {
			// onAttach runs once per attachment, but the view is rebuilt each time the fragment
			// returns from the back stack, so the title is set here as well.
			mActivityCommunicator.onSetActionbarTitle(R.string.personal_title_studentdetail);
		}

		// save LayoutInflater
		mInflater = inflater;

		// make request
		upStudentsInfoFromNet();
		
		// get data for display
		getStudentsDisplayData();

		// root view with layout
		mRootView = inflater.inflate(R.layout.fragment_percenter_studentdetails, container,
				false);
		mStudentListView = (ListView) mRootView.findViewById(R.id.student_list);
		mStudentListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// getItem returns mDataArray[position], so the tapped position indexes the same
				// array the row was drawn from.
				InfoMyStudent ims = (InfoMyStudent)mStudentListAdapter.getItem(position);
				
				// Only fields that InfoMyStudent provides are filled: grade is wrapped in an
				// IdNamePair with id 0, two text fields are empty and the last argument is null.
				TaStudent taStudent = new TaStudent(ims.getId(),ims.getName(), ims.getPicUrl(), 
						ims.getPhone(), "", ims.getSchool(),
						new IdNamePair(0, ims.getGrade()), ims.getGender(), "", ims.getAddress(), null);
				
				Intent mIntent = new Intent();
				Bundle mBundle = new Bundle();
				// This key matches StudentMoreDetalActivity.STUDENT, which reads the object back
				// with getSerializable.
				mBundle.putSerializable("STUDENT", taStudent);
				mIntent.putExtras(mBundle);
				mIntent.setClass(getActivity(), StudentMoreDetalActivity.class);
				startActivity(mIntent);
				
			}});
		
		mStudentListAdapter = new StudentDetailsListAdapter(getActivity(), mInflater, mStudentListArray);
		mStudentListView.setAdapter(mStudentListAdapter);
			
		// The request was sent before the copy was taken, so on a first visit the cache is still
		// unfilled, the array is empty and the hint stays visible until onResponse calls
		// upDateDisplayContent.
		if (mStudentListArray.length > 0) {
			setEmptyHintDispaly(false);
		}
        else {
        	setEmptyHintDispaly(true);
        }

		
		return mRootView;

	}
	
	@Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getView();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// cancel http request which is not get result when back button pressed.
		AppController.getInstance().cancelPendingRequests(
				StudentDetailsFragment.class.getSimpleName());
		// A cancelled request never answers, so its loading dialog is closed here.
		setUpdateDateEnd();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void setEmptyHintDispaly(boolean display) {
		// Looks the layout up on every call, so it needs mRootView, which onCreateView inflates
		// before the first call; a missing view is ignored.
		mEmptyHintLayout = (RelativeLayout) mRootView.findViewById(R.id.layout_no_student);
		if (mEmptyHintLayout != null) {
			if (!display) {
				mEmptyHintLayout.setVisibility(View.GONE);
			} else {
				mEmptyHintLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
	
	private void getStudentsDisplayData() {
		// An unfilled cache yields an empty array rather than null, so the length checks and the
		// adapter's getCount see 0 rows.
		if (PersonalInfoSet.getInstance().isStudentInfoUpdate() == false) {
			mStudentListArray = new InfoMyStudent[0];
		} else {
			try {
				// get the student array from download
				InfoMyStudent[] cachedStudents = PersonalInfoSet.getInstance().getStudentsInfo();
				int size = cachedStudents.length;
				// copy it to local parameter.
				mStudentListArray = new InfoMyStudent[size];
				// The array is copied but its elements are shared with the cache: 5 cached
				// students give a new 5-slot array pointing at the same 5 objects.
				System.arraycopy(cachedStudents, 0, mStudentListArray, 0, size);
			} catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}
	
	
	private void upDateDisplayContent(){
		// With an empty array the adapter is not reset, so it keeps its previous data and only the
		// hint is shown.
		if (mStudentListArray.length > 0) {
			setEmptyHintDispaly(false);
			mStudentListAdapter.resetDataSourse(mStudentListArray);
			mStudentListAdapter.notifyDataSetChanged();			
		} else {
			setEmptyHintDispaly(true);
		}
	}
	
	private void upStudentsInfoFromNet() {
		// Sends a request only when the cache is not yet filled and none is pending; the retry
		// handler of the network exception view re-enters here and passes the same checks.
		if (PersonalInfoSet.getInstance().isStudentInfoUpdate() == false) {
			if (isDataUpdateInProcess() == false) {
				O2OJsonRequest studentInfoRequest =
						TaJsonRequestManager.getInstance().createGetMyStudentsRequest(new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject json) {

								// resume original fragment after network request return.
								if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
									restoreOriginFragment();
									O2OJsonResponse res = new O2OJsonResponse(json);
									if (res.isSuccessful()) {
										// update data
										PersonalInfoSet.getInstance().UpdateStudentsInfo(res.getData());
							
										// start display
										setUpdateDateEnd();
										// The flag is cleared before the cache is re-read, and the
										// cache is re-read before the adapter is refreshed, so the
										// list shows the data just stored.
										getStudentsDisplayData();
										upDateDisplayContent();
									} else {
										setUpdateDateEnd();
										Toast.makeText(getActivity(),
									    res.getMessage(), Toast.LENGTH_SHORT).show();
									}

								}

							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {

								// resume original fragment after network return.
								if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
									setUpdateDateEnd();
									// The flag was cleared on the line before, so the retry
									// handler passed here is not blocked by the in-process check.
									showNetworkExceptionFragment();
								}
							}
						});
				// Uses the same simple class name that onDestroyView passes to
				// cancelPendingRequests.
				studentInfoRequest.commit(StudentDetailsFragment.class.getSimpleName());
				setUpdateDateStart();
			}
		}
	}
	
	    private void showNetworkExceptionFragment() {
        super.showNetworkExceptionFragment(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	upStudentsInfoFromNet();
            }
        });
    }

	private void setUpdateDateStart() {
		String msg_hit = getActivity().getString(R.string.personal_netreq_inprocess);
		// Empty title and indeterminate progress; the dialog stays up until setUpdateDateEnd
		// dismisses it.
		mLoadingDialog = ProgressDialog.show(getActivity(), "", msg_hit, true);
		mIsUpdateDataInProcess = true;
	}
	
	private boolean isDataUpdateInProcess() {
		return mIsUpdateDataInProcess;
	}
	
	private void setUpdateDateEnd() {
		mIsUpdateDataInProcess = false;
		// onDestroyView calls this even when no request was ever sent, so the dialog may be null
		// or already dismissed.
		if ((mLoadingDialog != null) && mLoadingDialog.isShowing()) {
			mLoadingDialog.dismiss();
		}
	}
}
