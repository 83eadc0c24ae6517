/*
 * Shows the result of a grabbed arrangement: student and parent details, the requested course
 * options, a teacher's weekly course calendar and a contact-parent button whose title counts up
 * from a start time. The arrangement is looked up by id in ArrangementManager, and only that id,
 * the teacher id, the start time and the timeout flag survive a state save. onViewCreated restores
 * those values before it fills the views, registers a receiver for the contact-timeout broadcast
 * and starts a one-second ticker. onDestroyView undoes all three and cancels server requests that
 * share this class's tag.
 */
package com.ixlatra.o2o.ta.grab;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.O2OJsonRequest;
import com.ixlatra.o2o.common.O2OJsonRequestManager;
import com.ixlatra.o2o.common.O2OJsonResponse;
import com.ixlatra.o2o.common.entity.CourseEntry;
import com.ixlatra.o2o.common.entity.Parent;
import com.ixlatra.o2o.common.view.CourseCalendarFragment;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.TaCourseEntry;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.entity.TaTeacher;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class GrabResultFragment extends CourseCalendarFragment {

	/**
	 * Resolved from ArrangementManager by id, in the constructor or on restore; every view setter
	 * reads it.
	 */
	private Arrangement mArrangement;

	private Handler mHandler;

	/**
	 * Re-posts itself every 1000 ms, so the button title keeps counting until the callback is
	 * removed.
	 */
	private Runnable mUpdateContactParentAlarmCallback;

	/**
	 * Epoch milliseconds that the elapsed contact time is measured from.
	 */
	private long mStartTime;

	/**
	 * Set only by the timeout broadcast and restored from saved state; once true, each tick shows
	 * the timeout hint instead of the elapsed time.
	 */
	private boolean mContactTimeout;

	private BroadcastReceiver mReceiver;

	/**
	 * Selects the teacher for the calendar title and is sent as the teacherId query parameter.
	 */
	private int mTeacherId;

	/**
	 * Fragment recreation uses this no-argument constructor; the fields are then refilled from
	 * savedInstanceState in onViewCreated.
	 */
	public GrabResultFragment() {
	}

	public GrabResultFragment(int arrangementId, int teacherId, long startTime) {
		mArrangement = ArrangementManager.getInstance().getArrangement(
				arrangementId);
		mTeacherId = teacherId;
		mStartTime = startTime;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Saved values replace those from the constructor; a bundle saved without an arrangement
		// yields id 0, start 0 and no timeout.
		if (savedInstanceState != null) {
			mTeacherId = savedInstanceState.getInt("teacherId", 0);
			mStartTime = savedInstanceState.getLong("startTime", 0);
			mContactTimeout = savedInstanceState.getBoolean("contactTimeout", false);
			int arrangementId = savedInstanceState.getInt("arrangementId", 0);
			mArrangement = ArrangementManager.getInstance().getArrangement(
					arrangementId);
		}
		// Restoring must come first because every setter below reads mArrangement or mTeacherId.
		setStudentInfoView();
		setArrangementOptionView();
		setCourseCalendarTitle();
		setListeners();
		setBroadcastReceiver();
		setHandler();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in setBroadcastReceiver, so a recreated view registers a
		// fresh receiver.
		if (mReceiver != null) {
			getActivity().unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		// Stops the ticker so no title update is posted after the view is gone.
		if (mHandler != null && mUpdateContactParentAlarmCallback != null) {
			mHandler.removeCallbacks(mUpdateContactParentAlarmCallback);
		}
		// Matches the tag given to request.commit in fetchCoursesFromServer.
		AppController.getInstance().cancelPendingRequests(
				GrabResultFragment.class.getSimpleName());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The ids, start time and timeout are written only when an arrangement is loaded. Otherwise
		// a restore reads 0 (false) for each.
		if (mArrangement != null) {
			outState.putInt("arrangementId", mArrangement.getId());
			outState.putInt("teacherId", mTeacherId);
			outState.putLong("startTime", mStartTime);
			outState.putBoolean("contactTimeout", mContactTimeout);
		}
	}

	@Override
	protected View createRootView(ViewGroup container) {
		return mInflater.inflate(R.layout.fragment_grab_result, container,
				false);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result, whatever its request or result code, finishes the host activity.
		getActivity().finish();
	}

	private void setHandler() {
		// A Handler created here binds to the calling thread's looper, the UI thread during
		// onViewCreated.
		if (mHandler == null)
			mHandler = new Handler();

		// Refreshes the elapsed contact time once a second (the timeout hint once timed out).
		if (mUpdateContactParentAlarmCallback == null) {
			mUpdateContactParentAlarmCallback = new Runnable() {
				@Override
				public void run() {
					updateContactParentButtonTitle(mContactTimeout);
					mHandler.postDelayed(this, 1000);
				}
			};
		}
		// A zero delay shows the first title on the next message loop pass instead of after a
		// second.
		mHandler.postDelayed(mUpdateContactParentAlarmCallback, 0);
	}

	private void setBroadcastReceiver() {
		// Registered on the activity, so it must be unregistered there in onDestroyView.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent != null) {
					String action = intent.getAction();
					// Only this action, for the arrangement shown, is acted on. The filter below
					// subscribes to nothing else.
					if ("arrangement_contact_timeout".equals(action)
							&& mArrangement.getId() == intent.getIntExtra("arrangementId", 0)) {
						// Stops the ticking, which would overwrite the timeout hint a second later.
						mHandler.removeCallbacks(mUpdateContactParentAlarmCallback);
						mContactTimeout = true;
						updateContactParentButtonTitle(true);
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("arrangement_contact_timeout");
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	private void setListeners() {
		setContactParentListener();
	}

	private void setContactParentListener() {
		View contactParentButton = mRootView.findViewById(R.id.contact_parent);
		contactParentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				callParent();
			}
		});
	}

	/**
	 * With no parent a toast explains that; otherwise the parent's phone goes to the call
	 * confirmation dialog.
	 */
	private void callParent() {
		Parent parent = mArrangement.getParent();
		if (parent == null) {
			Toast.makeText(getActivity(), R.string.arrangement_no_parent_info,
					Toast.LENGTH_SHORT).show();
		} else {
			promptCallConfirmDialog(parent.getPhone());
		}
	}

	private void showContactOptionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] options = getResources().getStringArray(
				R.array.contact_parent_options);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the first option acts; choosing any other item just closes the dialog.
				if (which == 0) {
					callParent();
				}
			}
		});
		builder.show();
	}

	private void setStudentInfoView() {

		TaStudent student = mArrangement.getStudent();
		Parent parent = mArrangement.getParent();

		// When both student and parent are null, every field keeps its layout text.
		if (student != null || parent != null) {
			if (student != null && student.getName() != null) {
				setTextView(R.id.student_name, student.getName());
			}

			// The student's phone wins when non-empty. For example, an empty student phone and a
			// set parent phone show the parent's number; if neither is usable the field is left
			// unchanged.
			String phone = null;
			if (student != null && student.getPhone() != null
					&& student.getPhone().length() > 0) {
				phone = student.getPhone();
			}
			if (phone == null && parent != null && parent.getPhone() != null
					&& parent.getPhone().length() > 0) {
				phone = parent.getPhone();
			}
			if (phone != null) {
				setTextView(R.id.student_phone, phone);
			}

			if (student != null && student.getHomeAddress() != null) {
				setTextView(R.id.address, student.getHomeAddress());
			}

			if (mArrangement.isNewStudent()) {
				setImageView(R.id.pic_student_type, R.drawable.new_student);
			} else {
				setImageView(R.id.pic_student_type, R.drawable.old_student);
			}

			TextView studentPhone = (TextView) mRootView
					.findViewById(R.id.student_phone);
			// Clears any drawables around the phone text whenever this block runs.
			studentPhone.setCompoundDrawables(null, null, null, null);
		}
	}

	private void setArrangementOptionView() {
		ArrangementOption option = mArrangement.getOptions();
		// Without options, the five option fields keep their layout text.
		if (option != null) {
			setTextView(R.id.student_grade, option.getGradeName());
			setTextView(R.id.student_course, option.getCourseName());
			setTextView(R.id.time_slot, option.getTimeRange());
			setTextView(R.id.teacher_grade, option.getLevelName());
			setTextView(R.id.teacher_gengder,
					CommonUtils.formatGender(option.getGender()));
		}
	}

	private void setCourseCalendarTitle() {
		String text = getResources().getString(
				R.string.teacher_course_calendar_title_template);
		TaTeacher teacher = TaInfo.getInstance().getTeacher(mTeacherId);
		if (teacher != null) {
			// The teacher's name is prefixed to the template text; an unknown teacher id leaves
			// the template alone.
			text = teacher.getName() + text;
		}
		setTextView(R.id.course_calendar_title, text);
	}

	private void updateContactParentButtonTitle(boolean timeout) {
		String textTemplate = getResources().getString(
				R.string.contact_parent_template);
		String text;
		if (!timeout) {
			// For example, a start time 90,000 ms ago gives elapsedTime 90000, which is formatted
			// and placed into the template's single argument.
			long elapsedTime = Calendar.getInstance().getTimeInMillis()
					- mStartTime;
			text = String.format(textTemplate,
					CommonUtils.formatTimeIntervalOfHour(elapsedTime));
		} else {
			text = String.format(textTemplate, getResources().getString(
					R.string.hint_over_time_to_contact_parent));
		}
		setTextView(R.id.contact_parent_title, text);
	}

	@Override
	protected CourseEntry parseCourseEntry(JSONObject courseObject) {
		// Course JSON objects for this calendar become TaCourseEntry instances.
		return new TaCourseEntry(courseObject);
	}

	@Override
	protected void onCourseEntryClick(CourseEntry courseEntry) {
	}

	@Override
	protected ArrayList<CourseEntry> mockFetchCourses() {
		return new ArrayList<CourseEntry>();
	}

	@Override
	protected void fetchCoursesFromServer() {
		O2OJsonRequest request = O2OJsonRequestManager.getInstance()
				.createListLessonRequest(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject json) {
						// The response can arrive after the fragment is detached or the activity
						// is finishing; touching views or resources then is skipped.
						if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
							return;
						}

						// Runs on both success and failure, before any entries are filled in.
						refreshWeekCalendarView();

						O2OJsonResponse res = new O2OJsonResponse(json);

						// Only a successful response is parsed; otherwise the server's message is
						// toasted and the calendar stays empty.
						if (res.isSuccessful()) {
							ArrayList<CourseEntry> courseEntryList = parseCourseEntryList(res
									.getData());

							fillCourseEntrys(courseEntryList);
						} else {
							Toast.makeText(getActivity(), res.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
							return;
						}

						refreshWeekCalendarView();
						Toast.makeText(getActivity(), R.string.message_network_exception, Toast.LENGTH_SHORT).show();
					}
				});
		// The query covers exactly the range the calendar currently shows, from its start date to
		// its end date.
		String startDate = makeRequestDateString(mCourseCalendar.getStartDate());
		String endDate = makeRequestDateString(mCourseCalendar.getEndDate());
		request.addQueryItem("startDate", startDate);
		request.addQueryItem("endDate", endDate);
		request.addQueryItem("teacherId" , String.valueOf(mTeacherId));
		// Committing with the class tag lets onDestroyView cancel this request if it is still
		// pending.
		request.commit(GrabResultFragment.class.getSimpleName());
	}
}
