/*
 * Hosts the personal center screens in one container and swaps fragments in response to callbacks
 * they make through FragmentEventListener. The first creation resets PersonalInfoSet's update
 * state and adds PersonalCenterFragment. Each later screen replaces the container with slide
 * animations and joins the back stack, so the action bar back button walks back through them
 * before finishing. Dialing takes two steps: onDialPhone stores the number and shows a confirm
 * dialog, and onUserDailSelect places the call when the dialog reports yes. The static
 * setTextViewContent is also used by PendingOrderSubSearchListAdapter to fill its text views.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.common.view.PopDailConfirmFragmentDialog;
import com.ixlatra.o2o.ta.R;

public class PersonalCenterActivity extends ActionBarActivityUMengAnalytics implements FragmentEventListener, PopDailConfirmFragmentDialog.OnDailSelResultListener {
	
	/**
	 * Bundle keys that onMainItemSelected checks to choose the next screen.
	 */
	public static final String MYTEACHER = "myteacher";
	public static final String MYSTUDENT = "mystudent";
	public static final String PENDINGORDER = "pendingorder";
	public static final String APPEALS = "appeals";
	
	public static final String CONFIRM_TAG_APPREAL_DISAGREE = "disagreeappeal";
	
	private O2OActionBar mActionBar = null;
	
	/**
	 * Number awaiting confirmation, set by onDialPhone and read by onUserDailSelect; it keeps the
	 * last number even after the user declines.
	 */
	private String mCurDailPhone = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_center);
        
        mActionBar = new O2OActionBar(this);
        mActionBar.setTitle(R.string.title_activity_personal_center);
        
        // Skipped on recreation, because the fragment manager restores the added fragment and the
        // back stack itself; adding again would put a second PersonalCenterFragment in the
        // container.
        if (savedInstanceState == null) {
        	setReloadData();
            getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new PersonalCenterFragment())
                        .commit();
        }
        
        setActionBarBackButtonClick();
    }

    private void setActionBarBackButtonClick() {
		mActionBar.setBackButtonOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// popBackStackImmediate returns false when the back stack is empty, so a press on
				// the root screen closes the activity.
				if (!getSupportFragmentManager().popBackStackImmediate()) {
					PersonalCenterActivity.this.finish();
				}
				
			}
		});
	}
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
	}
    
    @Override
	public void onStop() {
		super.onStop();
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	public void onMainItemSelected(Bundle bundle) {

		if (bundle != null) {
			// Keys are checked in this order and only the first match acts; a null bundle, or one
			// holding none of the four keys, changes nothing.
			if (bundle.containsKey(MYTEACHER)) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				// The first two animations play on the forward replace, and the last two play when
				// the back stack pops it.
				transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_left_exit);
				transaction.replace(R.id.container, new MyTeacherFragment())
						.addToBackStack(null).commit();
			} else if (bundle.containsKey(MYSTUDENT)) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_left_exit);
				transaction.replace(R.id.container, new StudentDetailsFragment())
						.addToBackStack(null).commit();
			} else if (bundle.containsKey(PENDINGORDER)) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_left_exit);
				transaction.replace(R.id.container, new PendingOrderFragment())
						.addToBackStack(null).commit();
			} else if (bundle.containsKey(APPEALS)) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
						R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter,
						R.anim.fragment_slide_left_exit);
				transaction.replace(R.id.container, new AppealsFragment())
						.addToBackStack(null).commit();
			}
		}
	}


	@Override
	public void onSetActionbarTitle(int stringID) {
		// The null check covers callbacks that arrive before onCreate has built the action bar.
		if (mActionBar != null) {
			mActionBar.setTitle(stringID);
		}
	}

	@Override
	public void onSetActionbarStrTitle(String title) {
		if (mActionBar != null) {
			mActionBar.setTitle(title);
		}
	}

	@Override
	public void onTeacherItemClicked(int teacherId, String teachGrade, String teachCourse) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit);
		transaction.replace(R.id.container,
				new TeacherCourseFragment(teacherId, teachGrade, teachCourse))
				.addToBackStack(null).commit();
		
	}
	
	/**
	 * A null view is ignored, and null or empty text becomes an empty string before setText; any
	 * exception from setText is printed and swallowed.
	 */
	public static void setTextViewContent(TextView view, String text) {
		if (view != null) {
			String textCpy = text;
			try {
				//show empty text instead of null
				if (TextUtils.isEmpty(textCpy)) {
					textCpy = "";
				}
				view.setText(textCpy);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	private void setReloadData() {
		PersonalInfoSet.getInstance().resetUpdateState();
	}
	
	@Override
	public void onDialPhone(String phoneNumber) {
		// An empty number shows a toast and leaves mCurDailPhone unchanged.
		if (TextUtils.isEmpty(phoneNumber)) {
			Toast.makeText(this, "您要拨打的电话号码为空！", Toast.LENGTH_SHORT).show();
		} else {
			PopDailConfirmFragmentDialog dialog = new PopDailConfirmFragmentDialog(this);
			dialog.setPhoneNumber(phoneNumber);
			dialog.show(getSupportFragmentManager(), "ConfirmDialog");
			// Stored once the dialog is shown, then read back in onUserDailSelect after the user
			// answers.
			mCurDailPhone = phoneNumber;
		}
	}

	@Override
	public void onUserDailSelect(boolean result) {
		// Calls only when a number was stored and the user confirmed; ACTION_CALL dials at once,
		// and any exception from startActivity is printed rather than propagated.
		if ((mCurDailPhone != null) && result) {
			try {
				Intent intent = new Intent(Intent.ACTION_CALL,
						Uri.parse("tel:" + mCurDailPhone));
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public void onAgreeAppeal(long appealID) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_slide_right_enter,
				R.anim.fragment_slide_right_exit, R.anim.fragment_slide_left_enter,
				R.anim.fragment_slide_left_exit);
		// Pushes the reason screen for the given appeal id onto the back stack, so back returns to
		// the appeals list.
		transaction.replace(R.id.container, new AppealsReasonFragment(appealID))
				.addToBackStack(null).commit();
	}

	@Override
	public void onSubmitAppealReason() {
		// Appeals info is reset before the reason screen is popped; popBackStack queues the pop
		// instead of running it at once, as the back button's popBackStackImmediate does.
		PersonalInfoSet.getInstance().resetAppealsInfo();//update appeals info
		getSupportFragmentManager().popBackStack();
	}
}
