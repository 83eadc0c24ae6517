/*
 * Shows the teacher the next arrangement that is waiting to be picked, taken from
 * ArrangementManager, and lets them grab it with a chosen teacher option or jump (reject) it.
 * mArrangement is the shared state: onCreateView, onResume, the broadcast receiver, the overlay
 * timer, the jump callbacks and onActivityResult all replace it, then call updateContentView to
 * fill the grab panel or show the empty panel. A successful grab opens WaitArrangementActivity for
 * a result, and a returned grabNext flag moves on to the next arrangement. The receiver and
 * pending network requests are tied to the view's lifetime: set up in onCreateView, ended in
 * onDestroyView.
 */
package com.ixlatra.o2o.ta.grab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.avos.avoscloud.LogUtil;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.UserLocale;
import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.common.view.HorizontalListView;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaAppController;
import com.ixlatra.o2o.ta.TaJsonRequestManager;
import com.ixlatra.o2o.ta.adapter.HorizontalListViewAdapter;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.ArrangementPickingDetail;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.search.StudentEntryActivity;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class GrabFragment extends FragmentV4UMengAnalytics {
	/**
	 * Arrangement on screen; null means the no-arrangement panel is shown instead of the grab
	 * panel.
	 */
	private ArrangementPickingDetail mArrangement;
	/**
	 * Id of the selected teacher option, sent with the grab request. Reset to the first teacher
	 * each time the adapter is built and changed by item clicks; with no teachers it keeps its
	 * earlier value, 0 on a fresh fragment.
	 */
	private int mTeacherId;
	private HorizontalListView mHorizontalListView;
	private HorizontalListViewAdapter mHorizontalListViewAdapter;
	private BroadcastReceiver mReceiver;
	/**
	 * Created lazily by the first caller that needs it and shared by the overlay dismissal and
	 * both mock timers.
	 */
	private Handler mHandler;
	/** The invalidated overlay while it shows, removed with this fragment's view if still there. */
	private View mOverlayView;
	/**
	 * Key under which onSaveInstanceState stores the shown arrangement's id for onCreateView to
	 * restore.
	 */
	private static final String KEY_ARRANGEMENT_ID = "arrangementId";

	/**
	 * Fragments recreated by the system come through this no-argument constructor, so it picks the
	 * manager's next arrangement; onCreateView may then replace it from saved state.
	 */
	public GrabFragment() {
		mArrangement = ArrangementManager.getInstance()
				.findNextPickingArrangement();
	}

	/**
	 * A null arrangement is allowed and leads to the no-arrangement panel.
	 */
	public GrabFragment(ArrangementPickingDetail arrangement) {
		mArrangement = arrangement;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The id is only saved when an arrangement was shown, so a missing key reads as 0 and
		// leaves the constructor's choice in place.
		if (savedInstanceState != null) {
			int arrangementId = savedInstanceState.getInt(KEY_ARRANGEMENT_ID);
			if (arrangementId > 0) {
				mArrangement = ArrangementManager.getInstance()
						.getPickingArrangement(arrangementId);
			}
		}
		// Must come before updateContentView and setListeners, which look up every view under
		// mRootView.
		mRootView = inflater.inflate(R.layout.fragment_grab, container, false);
		updateContentView();
		setListeners();

		// Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
		// as the view.
		setBroadcastReceiver();
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Compared by reference: only when the manager now returns a different object is the
		// content rebuilt, so an in-place change to the same object is not redrawn here.
		ArrangementPickingDetail arrangement = ArrangementManager.getInstance()
				.findNextPickingArrangement();
		if (arrangement != mArrangement) {
			mArrangement = arrangement;
			updateContentView();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Uses the same tag that grabArrangement and jumpArrangement pass to commit, so their
		// callbacks cannot arrive after the view is gone.
		AppController.getInstance().cancelPendingRequests(
				GrabFragment.class.getSimpleName());
		// The overlay's timed removal would run after the activity is gone, so both end here.
		if (mOverlayView != null) {
			// Passing null drops every pending runnable on the handler, including the overlay's
			// timed removal.
			mHandler.removeCallbacksAndMessages(null);
			getActivity().getWindowManager().removeView(mOverlayView);
			mOverlayView = null;
		}
	}

	private void setBroadcastReceiver() {
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					return;
				}

				String action = intent.getAction();
				// Only an invalidation for the arrangement now on screen shows the overlay; other
				// ids are ignored.
				if (action.equals("new_arrangement_invalidated")) {
					int arrangementId = intent.getIntExtra("arrangementId", 0);
					if (mArrangement != null
							&& mArrangement.getInfo().getId() == arrangementId) {
						boolean chooseOther = intent.getBooleanExtra(
								"chooseOther", false);
						showInvalidatedOverlayView(chooseOther);
					}
				} else if (action
						.equals("new_picking_arrangement_arrived")) {
					// A newly arrived arrangement is loaded only when nothing is shown; a shown
					// arrangement is never replaced this way.
					if (mArrangement == null) {
						grabNextArrangement();
					}
				}
			}

		};
		// The filter lists exactly the two actions onReceive handles.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("new_arrangement_invalidated");
		intentFilter
				.addAction("new_picking_arrangement_arrived");
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	private void showInvalidatedOverlayView(boolean chooseOther) {
		// show invalidated view now
		final View overlayView = View.inflate(getActivity(),
				R.layout.overlay_view_arrangement_invalidated, null);
		// Without chooseOther the layout's own flag image is kept.
		if (chooseOther) {
			ImageView flag = (ImageView) overlayView
					.findViewById(R.id.invaliated_flag);
			flag.setImageResource(R.drawable.order_grabed);
		}
		// A full-screen translucent window that does not take input focus, added to the activity's
		// window manager on top of the fragment's content.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				5,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		getActivity().getWindowManager().addView(overlayView, params);
		// Kept so onDestroyView can remove the window if the view ends before the timer fires.
		mOverlayView = overlayView;

		// dismiss the overlay after 1 second
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// After 1000 ms the overlay is removed and the next arrangement replaces the invalidated
		// one.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getActivity().getWindowManager().removeView(overlayView);
				mOverlayView = null;
				grabNextArrangement();
			}
		}, 1000);
	}

	/**
	 * The two panels are mutually exclusive: exactly one is VISIBLE and the other GONE.
	 */
	private void showGrabArrangementView(boolean show) {
		if (show) {
			setViewVisibility(R.id.grab_arrangement_panel, true);
			setViewVisibility(R.id.no_arrangement_panel, false);
		} else {
			setViewVisibility(R.id.grab_arrangement_panel, false);
			setViewVisibility(R.id.no_arrangement_panel, true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mArrangement != null) {
			// With no arrangement nothing is written, which the restore path reads as id 0.
			outState.putInt(KEY_ARRANGEMENT_ID, mArrangement.getInfo().getId());
		}
	}

	/**
	 * Fill the sub views of the current arrangement.
	 */
	private void setRootView() {
		// set student sub view
		setStudentSubView();

		// set arrangement option sub view
		setArrangementOptionSubView();

		// set option teachers sub view
		setOptionTeachersSubView();
	}

	private void setListeners() {
		// grab button
		final View grabButton = mRootView.findViewById(R.id.grab_arrangement);
		grabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads mArrangement and mTeacherId at click time, so it acts on whatever
				// arrangement and teacher are current then.
				grabArrangement(mArrangement.getInfo().getId(), mTeacherId);
			}

		});

		// jump button
		final View jumpButton = mRootView.findViewById(R.id.jump_arrangement);
		jumpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				jumpArrangement(mArrangement.getInfo().getId());
			}

		});

		// student card
		View studentCardView = mRootView.findViewById(R.id.student_card);
		studentCardView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						StudentEntryActivity.class);
				// Passes the current arrangement's id so the opened activity can find the same
				// arrangement.
				intent.putExtra(StudentEntryActivity.ARRANGEMENT_ID, mArrangement.getInfo().getId());
				startActivity(intent);
			}

		});
	}

	/**
	 * Set student sub view.
	 * */
	private void setStudentSubView() {
		// The early returns here leave the student views showing whatever an earlier arrangement
		// put there.
		if (mArrangement == null) {
			return;
		}

		TaStudent student = mArrangement.getInfo().getStudent();
		if (student == null) {
			return;
		}

		// student avatar
		setImageView(R.id.student_avatar, student.getAvatarUrl(),
				R.drawable.default_head);

		// student name
		setTextView(R.id.student_name, student.getName());

		// parent phone
		if (mArrangement.getInfo().getParent() != null) {
			// Without a parent the phone view keeps its previous text.
			setTextView(R.id.student_phone, mArrangement.getInfo().getParent()
					.getPhone());
		}

		// student address
		setTextView(R.id.student_address, student.getHomeAddress());

		// New students get the new-student badge and no courses line; others get the old-student
		// badge and a visible courses line.
		if (mArrangement.getInfo().isNewStudent()) {
			setImageView(R.id.student_type, R.drawable.new_student);
			setViewVisibility(R.id.student_courses, false);
		} else {
			setImageView(R.id.student_type, R.drawable.old_student);

			// student courses
			setViewVisibility(R.id.student_courses, true);
			String courses = student.getCourseJoinString();
			// A fixed prefix is put in front of the joined course names before display.
			courses = "\u5df2\u6709\u8bfe\u7a0b\uff1a" + courses;
			setTextView(R.id.student_courses, courses);
		}
	}

	/**
	 * Set arrangement option sub view.
	 */
	private void setArrangementOptionSubView() {
		if (mArrangement == null) {
			return;
		}

		// Null options leave the option views unchanged.
		ArrangementOption options = mArrangement.getInfo().getOptions();
		if (options == null) {
			return;
		}

		// grade
		setTextView(R.id.grade_name, options.getGradeName());

		// course
		setTextView(R.id.course_name, options.getCourseName());

		// time requirements
		setTextView(R.id.time_requirements, options.getTimeRange());

		// teacher level
		setTextView(R.id.teacher_level, options.getLevelName());

		// teacher gender
		String gender = CommonUtils.formatGender(options.getGender());
		// The raw gender value is turned into display text by CommonUtils.formatGender.
		setTextView(R.id.teacher_gender, gender);
	}

	/**
	 * GONE rather than INVISIBLE, so a hidden view takes no layout space.
	 */
	private void setViewVisibility(int viewId, boolean visible) {
		View view = mRootView.findViewById(viewId);
		if (visible) {
			view.setVisibility(View.VISIBLE);
		} else {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Set option teachers sub view.
	 */
	private void setOptionTeachersSubView() {
		if (mArrangement == null) {
			return;
		}

		// set teacher options
		setTextView(R.id.teacher_count,
				String.valueOf(mArrangement.getTeachers().length));

		// separator title
		setTextView(R.id.separator_title,
				getResources().getString(R.string.hint_select_teacher_before_grabbing));

		// horizontal list view
		mHorizontalListView = (HorizontalListView) mRootView
				.findViewById(R.id.teacher_options);
		// Building the adapter also resets mTeacherId to the first teacher, so every refresh
		// starts with the first option selected.
		buildTeacherOptionHorizontalListViewAdapter();
		mHorizontalListView.setAdapter(mHorizontalListViewAdapter);
		mHorizontalListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						// position indexes straight into getTeachers(), the array handed to the
						// adapter; e.g. tapping the third item selects teachers[2]. The adapter is
						// then told the new id and redrawn to move the selection mark.
						mTeacherId = mArrangement.getTeachers()[position]
								.getId();
						mHorizontalListViewAdapter.setTeacherId(mTeacherId);
						mHorizontalListViewAdapter.notifyDataSetChanged();
					}
				});
	}

	/**
	 * Build horizontal list view adapter, selecting the first teacher.
	 */
	private HorizontalListViewAdapter buildTeacherOptionHorizontalListViewAdapter() {
		if (mArrangement == null) {
			return null;
		}

		ArrangementPickingDetail.OptionTeacher[] teachers = mArrangement.getTeachers();
		// With an empty array no teacher is selected and mTeacherId keeps its prior value for the
		// adapter.
		if (teachers.length > 0) {
			mTeacherId = teachers[0].getId();
		}

		mHorizontalListViewAdapter = new HorizontalListViewAdapter(
				TaAppController.getInstance(), teachers, mTeacherId);
		return mHorizontalListViewAdapter;
	}

	/**
	 * Grab arrangement for student.
	 */
	private void grabArrangement(final int arrangementId, final int teacherId) {
		// In mock-test mode the network is skipped and the wait screen opens at once with a fixed
		// count.
		if (UserLocale.getInstance().isMockTest()) {
			startWaitArrangementActivity(arrangementId, teacherId, 14);
			return;
		}

		final View grabButton = mRootView.findViewById(R.id.grab_arrangement);
		// Disabled while the request is in flight to stop repeat taps; both callbacks enable it
		// again once the fragment is still attached.
		grabButton.setEnabled(false);
		O2OJsonRequest grabArrangementRequest = TaJsonRequestManager
				.getInstance().createPickArrangementRequest(
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject json) {
								// Responses that arrive after the fragment has left its activity
								// are dropped before any view or Toast is touched.
								if (getActivity() == null
										|| getActivity().isFinishing()
										|| isAdded() == false) {
									return;
								}
								grabButton.setEnabled(true);
								O2OJsonResponse res = new O2OJsonResponse(json);
								if (res.isSuccessful()) {
									JSONObject data = res.getData();
									// optInt yields 0 when acceptedSize is absent, so the wait
									// screen then gets a count of 0.
									int count = data.optInt("acceptedSize");
									startWaitArrangementActivity(arrangementId,
											teacherId, count);
								} else {
									Toast.makeText(getActivity(),
											res.getMessage(), Toast.LENGTH_SHORT)
											.show();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (getActivity() == null
										|| getActivity().isFinishing()
										|| isAdded() == false) {
									return;
								}
								grabButton.setEnabled(true);
								Toast.makeText(getActivity(),
										R.string.message_network_exception,
										Toast.LENGTH_SHORT).show();
							}
						}, arrangementId, teacherId);
		grabArrangementRequest.commit(GrabFragment.class.getSimpleName());
	}

	/**
	 * Ids and the count go to the wait screen as extras keyed arrangementId, teacherId and
	 * taCount.
	 */
	private void startWaitArrangementActivity(final int arrangementId,
			final int teacherId, int taCount) {
		Intent intent = new Intent(getActivity(), WaitArrangementActivity.class);
		intent.putExtra("arrangementId", arrangementId);
		intent.putExtra("teacherId", teacherId);
		intent.putExtra("taCount", taCount);
		// The request code must match the check in onActivityResult.
		startActivityForResult(intent, WaitArrangementActivity.REQUEST_CODE);
	}

	/**
	 * Jump arrangement. Afterwards the next picking arrangement, if any, is
	 * shown.
	 */
	private void jumpArrangement(final int arrangementId) {
		final View jumpButton = mRootView.findViewById(R.id.jump_arrangement);
		// Disabled for the duration of the reject request and enabled again in either callback.
		jumpButton.setEnabled(false);
		O2OJsonRequest rejectArrangementRequest = TaJsonRequestManager
				.getInstance().createRejectArrangementRequest(
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject json) {
								if (getActivity() == null
										|| getActivity().isFinishing()
										|| isAdded() == false) {
									return;
								}
								O2OJsonResponse res = new O2OJsonResponse(json);
								// Both outcomes remove the arrangement from the manager and
								// advance to the next; failure also shows the server's message.
								if (res.isSuccessful()) {
									// jump the arrangement
									ArrangementManager.getInstance()
											.removeArrangement(arrangementId);

									// grab next arrangement
									grabNextArrangement();
								} else {
									// remove the arrangement, it is invalid
									ArrangementManager.getInstance()
											.removeArrangement(arrangementId);

									// grab next arrangement
									grabNextArrangement();
									Toast.makeText(getActivity(),
											res.getMessage(), Toast.LENGTH_SHORT)
											.show();
								}
								jumpButton.setEnabled(true);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (getActivity() == null
										|| getActivity().isFinishing()
										|| isAdded() == false) {
									return;
								}
								// A network error is handled like a refusal: the arrangement is
								// dropped, the next shown, a toast raised and the error message
								// logged when present.
								jumpButton.setEnabled(true);
								// remove the arrangement, it is invalid
								ArrangementManager.getInstance()
										.removeArrangement(arrangementId);

								// grab next arrangement
								grabNextArrangement();
								Toast.makeText(getActivity(),
										R.string.message_network_exception,
										Toast.LENGTH_SHORT).show();
								if (error.getMessage() != null) {
									LogUtil.log.d("reject arrangement",
											error.getMessage());
								}
							}
						}, arrangementId);
		rejectArrangementRequest.commit(GrabFragment.class.getSimpleName());
	}

	/**
	 * Grab next arrangement if any.
	 */
	private void grabNextArrangement() {
		// grab next arrangement
		mArrangement = ArrangementManager.getInstance()
				.findNextPickingArrangement();
		updateContentView();
	}

	/**
	 * Update the center part of the content.
	 */
	private void updateContentView() {
		if (mArrangement != null) {
			// show grab arrangement
			showGrabArrangementView(true);
			setRootView();
		} else {
			// show no arrangement
			showGrabArrangementView(false);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the wait screen with data is read; without grabNext set the
		// current arrangement stays.
		if (requestCode == WaitArrangementActivity.REQUEST_CODE
				&& resultCode == Activity.RESULT_OK && data != null) {
			boolean grabNext = data.getBooleanExtra("grabNext", false);
			if (grabNext) {
				grabNextArrangement();
			}
		}
	}

	/*
	 * Mock arrangement being invalidated after 5 seconds.
	 */
	private void mockArrangementIsInvalid() {
		// Broadcasts a status action for the current arrangement after 5000 ms, sent only if one
		// is still shown then.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mArrangement != null) {
					Intent intent = new Intent();
					intent.setAction("avim_"
							+ ArrangementStatus.PICKING_FAILED);
					intent.putExtra("arrangementId", mArrangement.getInfo()
							.getId());
					getActivity().sendBroadcast(intent);
				}
			}
		}, 5 * 1000);
	}

	/*
	 * Mock arrangement being grabbed after 5 seconds.
	 */
	private void mockArrangementIsGrabbed() {
		// Like the invalidation mock, but with the choosing-success status and an extra messageKey
		// set to an empty string.
		if (mHandler == null) {
			mHandler = new Handler();
		}
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mArrangement != null) {
					Intent intent = new Intent();
					intent.setAction("avim_"
							+ ArrangementStatus.CHOOSING_SUCCESS);
					intent.putExtra("arrangementId", mArrangement.getInfo()
							.getId());
					intent.putExtra("messageKey", "");
					getActivity().sendBroadcast(intent);
				}
			}
		}, 5 * 1000);
	}
}
