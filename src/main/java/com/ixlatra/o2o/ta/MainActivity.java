/*
 * Main screen: a two-page ViewPager (grab page 0, search page 1) under a custom action bar whose
 * two tab buttons, like page swipes, keep the button styles and mCurrentFragment in step, plus a
 * personal-center button whose icon shows the user's working status. onCreate builds the action
 * bar first because the pager listener, the receiver and the title updates all look up views in
 * its custom view. If no user is logged in it opens LoginActivity with request code 1; otherwise
 * it starts the data fetches and refreshes the titles. A receiver registered from onCreate to
 * onDestroy reacts to login, logout and count or status change actions. Requests are tagged with
 * the class's simple name so onDestroy can cancel them together.
 */
package com.ixlatra.o2o.ta;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.login.LoginActivity;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.grab.GrabFragment;
import com.ixlatra.o2o.ta.handleorders.TeachingLocationBean;
import com.ixlatra.o2o.ta.handleorders.TeachingLocationBeanModel;
import com.ixlatra.o2o.ta.personalcenter.BaseInfo;
import com.ixlatra.o2o.ta.personalcenter.PersonalCenterActivity;
import com.ixlatra.o2o.ta.personalcenter.PersonalInfoSet;
import com.ixlatra.o2o.ta.search.SearchFragment;

import org.json.JSONObject;

public class MainActivity extends ActionBarActivityUMengAnalytics{
	private ViewPager mViewPager;
	private ActionBar mActionBar;
	/**
	 * Created lazily, only by showPersonalStatusDirectionView, so it stays null unless the
	 * first-run hint has been shown.
	 */
	private Handler mHandler;
	/** The first-run hint's timed removal while it is pending; onDestroy runs it at once. */
	private Runnable mRemoveOverlayTask;
	
	private GrabFragment mGrabFragment;
	private SearchFragment mSearchFragment;
	private BroadcastReceiver mReceiver;
	
	/**
	 * Starts null and is set only by a page change or a tab tap, so the first tap on either button
	 * always runs its switch.
	 */
	private Fragment mCurrentFragment;
    
    /** Time of the last back press that asked to press again to exit */
    private long mLastExitTime;

    /**
     * Key in the user's customized items; a non-empty stored value means the first-run hint has
     * already been shown.
     */
    private static final String HAS_SHOWN_PERSONAL_STATUS_DIRECTION = "ta_shown_personal_status_direction";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        setActionBar();
        setViewPager();
        setBroadcastReceiver();

        if (!UserLocale.getInstance().isLogined()) {
        	startLogin();
        }
        else {
        	TaInfo.getInstance().fetchTaInfo();
        	ArrangementManager.getInstance().fetchSearchArrangements();
        	ArrangementManager.getInstance().fetchGrabPendingArrangements();
			updateGrabButtonTitle();
			updateSearchButtonTitle();
			fetchPersonalInfo();
			showPersonalStatusDirectionView();
        }
        
        // Teaching locations are fetched whether or not a user is logged in.
        fetchTeachingLocations();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	// Notifications are turned off while this screen is visible; onPause turns back on only
    	// the two new-order kinds.
    	TaAppController.getInstance().disableAllNotification();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	TaAppController.getInstance().enableNotification(TaAppController.NOTIFICATION_NEW_PICKING);
    	TaAppController.getInstance().enableNotification(TaAppController.NOTIFICATION_NEW_SEARCHING);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		
		// Cancels every request committed with this tag, which includes those from
		// fetchTeachingLocations and fetchPersonalInfo.
		AppController.getInstance().
				cancelPendingRequests(MainActivity.class.getSimpleName());
		
		// The task is non-null only after mHandler was created. Running it here removes the view
		// that was added to the WindowManager, so it does not stay attached after the activity is
		// gone.
		if (mRemoveOverlayTask != null) {
			mHandler.removeCallbacks(mRemoveOverlayTask);
			mRemoveOverlayTask.run();
		}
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
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        
        int key = event.getKeyCode();
        // Back presses more than 2000 ms apart are consumed with a toast. For example, with
        // mLastExitTime 0, a press at 10000 stores 10000 and shows the toast; a press at 11500
        // (1500 apart) falls through to the default back handling; a press at 13000 instead would
        // start the cycle again. Other keys always go to the default handling.
        if (key == KeyEvent.KEYCODE_BACK
        		&& System.currentTimeMillis() - mLastExitTime > 2000) {
            mLastExitTime = System.currentTimeMillis();
            Toast.makeText(this, R.string.finish_again, Toast.LENGTH_SHORT).show();
            handled = true;
        }
        else {
        	handled = super.onKeyDown(keyCode, event);
        }
        
        return handled;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1 is the one startLogin uses. A result whose exitApp extra is true finishes
		// this activity too; a missing extra counts as false.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {				
				boolean exitApp = data.getBooleanExtra("exitApp", false);
				if (exitApp) {
					finish();
				}
			}
		}
	}

    private void setViewPager() {
    	mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(buildFragmentPagerAdapter());
        // The page is set before the listener is attached, so no selection callback fires for the
        // initial page.
        mViewPager.setCurrentItem(0);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				TextView grabButton = (TextView) mActionBar.getCustomView().findViewById(R.id.grab);
				TextView searchButton = (TextView) mActionBar.getCustomView().findViewById(R.id.search);
				// Position 0 is the grab page; every other position is treated as the search page.
				if (position == 0) {
					selectOrderButton(grabButton);
					unselectOrderButton(searchButton);
					
					mCurrentFragment = mGrabFragment;
				}
				else {
					selectOrderButton(searchButton);
					unselectOrderButton(grabButton);
					
					mCurrentFragment = mSearchFragment;
				}
			}
        });
    }
        
    private void startLogin() {
    	Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra("phone", UserLocale.getInstance().getPhone());
		// The stored phone is passed with an empty password, and request code 1 ties the result to
		// onActivityResult.
		intent.putExtra("password", "");
		intent.putExtra("required", true);
		startActivityForResult(intent, 1);
    }
    
    private void fetchTeachingLocations() {
        O2OJsonRequest taLocationRequest = TaJsonRequestManager.getInstance()
                .createTeachingLocationRequest(new Response.Listener<JSONObject>() {
                    
                    @Override
                    public void onResponse(JSONObject response) {
                        // The response is ignored once the activity is finishing. Otherwise
                        // fastjson maps the JSON onto TeachingLocationBean, which is stored in the
                        // shared model. Errors are ignored.
                        if (!isFinishing() && response != null) {
                            TeachingLocationBean teachingLocationBean = JSON
                                    .parseObject(response.toString(), TeachingLocationBean.class);
                            TeachingLocationBeanModel.getInstance().setBean(teachingLocationBean);
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isFinishing()) {
                        }
                        
                    }
                });
        taLocationRequest.commit(MainActivity.class.getSimpleName());
    }
    
	private void fetchPersonalInfo() {
        	// Skips the network when base info is already up to date and only refreshes the status
        	// icon. On success the data is stored first, and on an unsuccessful reply or a network
        	// error the icon is refreshed anyway from whatever base info exists, so every path
        	// updates the icon unless the activity is finishing.
        	if (!PersonalInfoSet.getInstance().isBaseInfoUpdate()) {
        	    O2OJsonRequest workinfRequest =  TaJsonRequestManager.getInstance().createUseProFileRequest(new Response.Listener<JSONObject>() {
   
    			
    			@Override
    			public void onResponse(JSONObject response) {
    			    if(!isFinishing()){
    			        O2OJsonResponse o2oResponse =  new O2OJsonResponse(response);
    			        if(o2oResponse.isSuccessful()){
    			            PersonalInfoSet.getInstance().UpdateBaseInfo(o2oResponse.getData());
        			    	updatePersonalStatusView();
    			        } else {
    			            updatePersonalStatusView();
    			        }
    			    }
    			}

    		}, new Response.ErrorListener() {

    			@Override
    			public void onErrorResponse(VolleyError error) {
    			    if(!isFinishing()){
                        updatePersonalStatusView();
    			    }


    			}

    		});
        	    workinfRequest.commit(MainActivity.class.getSimpleName());
            } else {
                updatePersonalStatusView();
            }
    }
	
	private void updatePersonalStatusView() { 
		TextView personalCenterButton = (TextView) mActionBar.getCustomView().findViewById(R.id.personal_center);     	
		Drawable drawable;
		// Only the working status shows the active head. Missing base info counts as inactive.
		if (PersonalInfoSet.getInstance().getBaseInfo() != null && 
				PersonalInfoSet.getInstance().getBaseInfo().getStatusID() == BaseInfo.STATUS_WORKING) {
			drawable = getResources().getDrawable(R.drawable.personal_head);
		}
		else {
			drawable = getResources().getDrawable(R.drawable.inactive_personal_head);
		}
			
		personalCenterButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	}
	
	private void showPersonalStatusDirectionView() {
		String hasShown = UserLocale.getInstance().
				getCustomizedItem(HAS_SHOWN_PERSONAL_STATUS_DIRECTION);
		// The flag is written before the overlay is added, so a later call, such as the one the
		// login broadcast makes, finds it set and shows nothing.
		if (TextUtils.isEmpty(hasShown)) {
			if (mHandler == null) {
				mHandler = new Handler();
			}
			
			UserLocale.getInstance().putCustomizedItem(HAS_SHOWN_PERSONAL_STATUS_DIRECTION, "true");
			
			final View overlayView = View.inflate(this, R.layout.overlay_personal_status_direction, null);
			// The window fills the screen, is translucent, and is not focusable, so key events
			// such as back still reach the activity.
			final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
                    WindowManager.LayoutParams.MATCH_PARENT, 5, 
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,  
                    PixelFormat.TRANSLUCENT);
			getWindowManager().addView(overlayView, params);
			
			final Runnable removeOverlayTask = new Runnable() {
				@Override
				public void run() {
					mRemoveOverlayTask = null;
					getWindowManager().removeView(overlayView);
				}
			};
			
			overlayView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// On the first touch-down the overlay is removed and the timed removal
					// cancelled. Returning true for every event keeps touches from reaching the
					// screen underneath while the hint is up.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						getWindowManager().removeView(v);
						mHandler.removeCallbacks(removeOverlayTask);
						mRemoveOverlayTask = null;
					}
					
					return true;
				}
			});
			
			mRemoveOverlayTask = removeOverlayTask;
			// If the hint is not touched, it is removed after 5000 ms.
			mHandler.postDelayed(removeOverlayTask, 5000);
		}
	}
    
	@SuppressLint("InflateParams")
	private void setActionBar() {		
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT, Gravity.CENTER);
        View viewTitleBar = getLayoutInflater().inflate(R.layout.main_action_bar, null);
        mActionBar = getSupportActionBar();
        mActionBar.setCustomView(viewTitleBar, lp);
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(false);
		// Only the custom view is shown; the home icon and title were already turned off above.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setDisplayShowCustomEnabled(true);
		
		View personalCenterButton = mActionBar.getCustomView().findViewById(R.id.personal_center);

		personalCenterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, PersonalCenterActivity.class);
				startActivity(intent);
				
			}
		});
		
		final TextView grabButton = (TextView) mActionBar.getCustomView().findViewById(R.id.grab);
		final TextView searchButton = (TextView) mActionBar.getCustomView().findViewById(R.id.search);
		
		grabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap is ignored when its page is already current, so the styles are not
				// reapplied and the pager is not scrolled.
				if (!(mCurrentFragment instanceof GrabFragment)) {
					selectOrderButton(grabButton);
					unselectOrderButton(searchButton);
					
					shiftToGrabFragment();
				}				
			}
		});
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(mCurrentFragment instanceof SearchFragment)) {
					selectOrderButton(searchButton);
					unselectOrderButton(grabButton);		
					
					shiftToSearchFragment();
				}				
			}
		});
		
		// Start with grab selected, matching pager item 0.
		selectOrderButton(grabButton);
		unselectOrderButton(searchButton);

	}
	
	private void selectOrderButton(TextView button) {
		button.setBackgroundResource(R.drawable.selected_action_bar_button_bg);
		button.setTextColor(getResources().getColor(R.color.o2o_theme));
		
		// Only the selected button is raised, so it is drawn over its sibling.
		bringOrderButtonToFront(button);
	}
	
	private void unselectOrderButton(TextView button) {
		button.setBackgroundResource(R.drawable.unselected_action_bar_button_bg);
		button.setTextColor(getResources().getColor(R.color.action_bar_button_unselect_color));
	}
	
	/**
	 * Brings the button to the front; before API 19 the parent is also re-laid out
	 * and redrawn so the new order takes effect.
	 */
	private void bringOrderButtonToFront(View button) { 
		button.bringToFront();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			View viewParent = mActionBar.getCustomView().findViewById(R.id.action_bar_buttons);
			
			viewParent.requestLayout();
			viewParent.invalidate();
		}
	}
	
	private void shiftToGrabFragment() {			
		mViewPager.setCurrentItem(0, true);
		// The page listener sets the same field once the scroll lands; setting it here makes it
		// current at once.
		mCurrentFragment = mGrabFragment;
	}
	
	private void shiftToSearchFragment() {			
		mViewPager.setCurrentItem(1, true);
		mCurrentFragment = mSearchFragment;
	}
	
	private void setBroadcastReceiver() {
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					// On login, the profile, TA info and both arrangement lists are fetched again,
					// the grab title is refreshed, and the first-run hint may show.
					if (action.equals("login")) {
						fetchPersonalInfo();
						TaInfo.getInstance().fetchTaInfo();
						ArrangementManager.getInstance().fetchSearchArrangements();
						ArrangementManager.getInstance().fetchGrabPendingArrangements();
						updateGrabButtonTitle();
						showPersonalStatusDirectionView();
					}
					else if (action.equals("logout")) {
						// TA info is cleared before the login screen opens, so nothing from the
						// old user is kept.
						TaInfo.getInstance().reset();
						startLogin();						
					}
					else if (action.equals("picking_arrangement_count_changed")) {
						updateGrabButtonTitle();
					}
					else if (action.equals("search_arrangement_count_changed")) {
						updateSearchButtonTitle();
					}
					else if (action.equals("ta_section_status_changed")) {
						updatePersonalStatusView();
					}					
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter(); 
		intentFilter.addAction("login");
		intentFilter.addAction("logout");
		intentFilter.addAction("search_arrangement_count_changed");
		intentFilter.addAction("picking_arrangement_count_changed");
		intentFilter.addAction("ta_section_status_changed");
		// Registered from onCreate until onDestroy, so broadcasts also arrive while the activity
		// is paused.
		registerReceiver(mReceiver, intentFilter);
	}
	
	private void updateGrabButtonTitle() {
		TextView button = (TextView)mActionBar.getCustomView().findViewById(R.id.grab);
		// The template is filled with the current picking count; the pending-arrangements fetch
		// does not change the title by itself, and the count-changed broadcast calls this again.
		button.setText(String.format(getResources().getString(R.string.action_bar_grab_button_template), 
				ArrangementManager.getInstance().getPickingArrangementCount()));
	}
	
	private void updateSearchButtonTitle() {
		TextView button = (TextView)mActionBar.getCustomView().findViewById(R.id.search);
		button.setText(String.format(getResources().getString(R.string.action_bar_search_button_template), 
				ArrangementManager.getInstance().getSearchArrangementCount()));
	}

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to one of the sections/tabs/pages.
     */
    private FragmentPagerAdapter buildFragmentPagerAdapter() {
        FragmentPagerAdapter fragmentPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
            	FragmentV4UMengAnalytics activityUMengFragment;
            	if (position == 0) {
            		// Fragments are created on first request and cached in fields, so
            		// mCurrentFragment and the tab handlers refer to the same instances the pager
            		// shows.
            		if (mGrabFragment == null) {
            			mGrabFragment = new GrabFragment();
            		}	
            		activityUMengFragment = mGrabFragment;
            	}
            	else {
            		if (mSearchFragment == null) {
            			mSearchFragment = new SearchFragment();
            		}	
            		activityUMengFragment = mSearchFragment;
            	}
            	
                return activityUMengFragment;
            }

            @Override
            public int getCount() {
                // Show 2 total pages.
                return 2;
            }
        };
        
        return fragmentPagerAdapter;
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class SplashFragment extends Fragment {

        public SplashFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The container is passed only for layout parameters; with attachToRoot false the
            // fragment manager attaches the view.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }
}
