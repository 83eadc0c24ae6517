package com.ixlatra.o2o.common.view;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlatra.o2o.common.R;
import com.ixlatra.o2o.common.entity.CourseCalendar;
import com.ixlatra.o2o.common.entity.CourseEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A week of lessons: a week bar with the previous and next week buttons, the day-of-week and
 * day-of-month bars, and a grid with an hour column and a column per day, Monday to Sunday, where
 * each lesson is a box at its start time, as tall as its duration, showing its name.
 *
 * The root view comes from createRootView and must hold the views with the ids week_bar_title,
 * swipe_left_button, swipe_right_button, week_day_bar and month_day_bar (empty horizontal
 * LinearLayouts) and calendar_grid (an empty FrameLayout that gets the grid).
 *
 * The lessons are fetched by the subclass in fetchCoursesFromServer, which runs when the view is
 * created and after each week change; its response handler is expected to call
 * refreshWeekCalendarView and then fillCourseEntrys.
 */
public abstract class CourseCalendarFragment extends FragmentV4UMengAnalytics {
	/** The grid shows at least the hours from FIRST_HOUR:00 to LAST_HOUR:00; lessons outside widen it. */
	private static final int FIRST_HOUR = 8;
	private static final int LAST_HOUR = 22;
	private static final int MINUTES_PER_DAY = 24 * 60;
	private static final int HOUR_HEIGHT_DP = 48;
	private static final int MIN_ENTRY_HEIGHT_DP = 20;

	/** Set before createRootView is called. */
	protected LayoutInflater mInflater;
	/** The week on display. It is kept when the view is re-created, e.g. on return from the back stack. */
	protected CourseCalendar mCourseCalendar;

	private TextView mWeekBarTitleView;
	private ViewGroup mWeekDayBar;
	private ViewGroup mMonthDayBar;
	private LinearLayout mHourColumn;
	/** Index 1 to 7 for Monday to Sunday, as the CourseCalendar columns. */
	private FrameLayout[] mDayColumns;
	private int mHourHeight;
	private int mMinEntryHeight;

	protected abstract View createRootView(ViewGroup container);

	protected abstract CourseEntry parseCourseEntry(JSONObject courseObject);

	protected abstract void onCourseEntryClick(CourseEntry courseEntry);

	/**
	 * Requests the lessons of the week on display (mCourseCalendar's start to end date).
	 */
	protected abstract void fetchCoursesFromServer();

	/**
	 * Sample lessons for working without a server. This class never calls it; the default has none.
	 */
	protected ArrayList<CourseEntry> mockFetchCourses() {
		return new ArrayList<CourseEntry>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mRootView = createRootView(container);
		if (mCourseCalendar == null) {
			mCourseCalendar = new CourseCalendar();
		}
		float density = getResources().getDisplayMetrics().density;
		mHourHeight = Math.round(HOUR_HEIGHT_DP * density);
		mMinEntryHeight = Math.round(MIN_ENTRY_HEIGHT_DP * density);

		createWeekShiftBar();
		createWeekDayBar();
		createMonthDayBar();
		createCourseGrid();
		refreshWeekCalendarView();
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the subclass's onViewCreated, which may restore what the request needs.
		fetchCoursesFromServer();
	}

	/**
	 * Shows the network error page in place of this fragment; its reload button fetches the
	 * lessons again.
	 */
	protected void showNetworkExceptionFragment() {
		showNetworkExceptionFragment(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fetchCoursesFromServer();
			}
		});
	}

	/**
	 * Shows the week of mCourseCalendar in the week bar and the day bars, today's day in the
	 * highlight colour, and empties the grid; the week's lessons are then given to fillCourseEntrys.
	 * When the week has changed since the last call, the new dates are animated in the direction
	 * of the change.
	 */
	protected void refreshWeekCalendarView() {
		String title = mCourseCalendar.getTitle();
		boolean weekChanged = !title.equals(mWeekBarTitleView.getText().toString());
		int swipe = weekChanged ? mCourseCalendar.getSwipe() : CourseCalendar.SWIPE_NONE;

		mWeekBarTitleView.setText(title);
		if (swipe != CourseCalendar.SWIPE_NONE) {
			AlphaAnimation animation = new AlphaAnimation(0.1f, 1.0f);
			animation.setDuration(500);
			mWeekBarTitleView.startAnimation(animation);
			// New views, so the animation starts with the new dates.
			mMonthDayBar.removeAllViews();
			createMonthDayBar();
		}

		int todayColor = ContextCompat.getColor(getActivity(), R.color.open_item_back);
		int dayColor = ContextCompat.getColor(getActivity(), R.color.week_calendar_text);
		// Child 0 of each bar is the blank cell over the hour column.
		for (int column = 1; column <= 7; column++) {
			TextView monthDayTitleView = (TextView) mMonthDayBar.getChildAt(column);
			TextView weekDayTitleView = (TextView) mWeekDayBar.getChildAt(column);
			monthDayTitleView.setText(mCourseCalendar.getDayOfMonthTitle(column));
			int color = mCourseCalendar.isToday(column) ? todayColor : dayColor;
			monthDayTitleView.setTextColor(color);
			weekDayTitleView.setTextColor(color);

			if (swipe == CourseCalendar.SWIPE_LEFT) {
				monthDayTitleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_left_in));
			} else if (swipe == CourseCalendar.SWIPE_RIGHT) {
				monthDayTitleView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.swipe_right_in));
			}
		}

		showCourseEntries(null);
	}

	/**
	 * Shows the lessons in the grid, replacing those shown before. Lessons outside the week on
	 * display are left out; a null list shows none.
	 */
	protected void fillCourseEntrys(ArrayList<CourseEntry> courseEntries) {
		showCourseEntries(courseEntries);
	}

	/**
	 * Parses each object of data's "results" array with parseCourseEntry, skipping nulls. A null
	 * data or a missing array gives an empty list.
	 */
	protected ArrayList<CourseEntry> parseCourseEntryList(JSONObject data) {
		ArrayList<CourseEntry> courseEntries = new ArrayList<CourseEntry>();
		JSONArray results = data == null ? null : data.optJSONArray("results");
		if (results != null) {
			for (int i = 0; i < results.length(); i++) {
				JSONObject courseObject = results.optJSONObject(i);
				if (courseObject != null) {
					CourseEntry courseEntry = parseCourseEntry(courseObject);
					if (courseEntry != null) {
						courseEntries.add(courseEntry);
					}
				}
			}
		}
		return courseEntries;
	}

	/**
	 * The date as yyyy-MM-dd, e.g. 2015-03-09.
	 */
	protected String makeRequestDateString(Calendar date) {
		// Calendar.MONTH is zero-based.
		return String.format(Locale.US, "%d-%02d-%02d", date.get(Calendar.YEAR),
				date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
	}

	private void createWeekShiftBar() {
		mWeekBarTitleView = (TextView) mRootView.findViewById(R.id.week_bar_title);
		mWeekBarTitleView.setText("");

		mRootView.findViewById(R.id.swipe_left_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCourseCalendar.toPrevWeek();
				fetchCoursesFromServer();
			}
		});

		mRootView.findViewById(R.id.swipe_right_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCourseCalendar.toNextWeek();
				fetchCoursesFromServer();
			}
		});
	}

	private void createWeekDayBar() {
		mWeekDayBar = (ViewGroup) mRootView.findViewById(R.id.week_day_bar);
		for (int index = 0; index < 8; index++) {
			TextView dayTitleView = createDayTitleView(mWeekDayBar);
			if (index > 0) {
				dayTitleView.setText(CourseCalendar.getDayOfWeekTitle(index));
			}
		}
	}

	private void createMonthDayBar() {
		mMonthDayBar = (ViewGroup) mRootView.findViewById(R.id.month_day_bar);
		for (int index = 0; index < 8; index++) {
			createDayTitleView(mMonthDayBar);
		}
	}

	private TextView createDayTitleView(ViewGroup bar) {
		TextView dayTitleView = (TextView) mInflater.inflate(R.layout.day_title_view, bar, false);
		// Eight equal cells, so each day lines up with its grid column.
		bar.addView(dayTitleView, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return dayTitleView;
	}

	private void createCourseGrid() {
		ViewGroup gridHost = (ViewGroup) mRootView.findViewById(R.id.calendar_grid);
		View grid = mInflater.inflate(R.layout.o2o_course_calendar, gridHost, false);
		gridHost.addView(grid);

		ViewGroup columns = (ViewGroup) grid.findViewById(R.id.o2o_course_calendar_columns);
		mHourColumn = (LinearLayout) grid.findViewById(R.id.o2o_course_calendar_hours);
		mDayColumns = new FrameLayout[8];
		for (int column = 1; column <= 7; column++) {
			mDayColumns[column] = (FrameLayout) mInflater.inflate(R.layout.o2o_course_calendar_day, columns, false);
			columns.addView(mDayColumns[column]);
		}
	}

	/**
	 * Rebuilds the grid with the lessons of the week on display. The grid spans FIRST_HOUR to
	 * LAST_HOUR, widened to whole hours to hold every lesson (up to midnight).
	 */
	private void showCourseEntries(List<CourseEntry> courseEntries) {
		String weekStart = makeRequestDateString(mCourseCalendar.getStartDate());
		String weekEnd = makeRequestDateString(mCourseCalendar.getEndDate());
		List<CourseEntry> weekEntries = new ArrayList<CourseEntry>();
		int firstHour = FIRST_HOUR;
		int lastHour = LAST_HOUR;
		if (courseEntries != null) {
			for (CourseEntry courseEntry : courseEntries) {
				if (courseEntry == null || courseEntry.getStartTime() == null) {
					continue;
				}
				// yyyy-MM-dd strings compare like the dates they stand for.
				String day = makeRequestDateString(courseEntry.getStartTime());
				if (day.compareTo(weekStart) < 0 || day.compareTo(weekEnd) > 0) {
					continue;
				}
				weekEntries.add(courseEntry);
				int startMinute = getStartMinute(courseEntry);
				firstHour = Math.min(firstHour, startMinute / 60);
				lastHour = Math.max(lastHour, (getEndMinute(courseEntry) + 59) / 60);
			}
		}

		createHourRows(firstHour, lastHour);
		for (CourseEntry courseEntry : weekEntries) {
			addCourseEntryView(courseEntry, firstHour);
		}
	}

	private void createHourRows(int firstHour, int lastHour) {
		mHourColumn.removeAllViews();
		for (int hour = firstHour; hour < lastHour; hour++) {
			TextView hourView = (TextView) mInflater.inflate(R.layout.o2o_course_calendar_hour, mHourColumn, false);
			hourView.setText(String.format(Locale.US, "%d:00", hour));
			mHourColumn.addView(hourView, new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mHourHeight));
		}

		int rowCount = lastHour - firstHour;
		for (int column = 1; column <= 7; column++) {
			FrameLayout dayColumn = mDayColumns[column];
			dayColumn.removeAllViews();
			ViewGroup.LayoutParams columnParams = dayColumn.getLayoutParams();
			columnParams.height = rowCount * mHourHeight;
			dayColumn.setLayoutParams(columnParams);
			// A line between each two hours.
			for (int row = 1; row < rowCount; row++) {
				View line = mInflater.inflate(R.layout.o2o_course_calendar_line, dayColumn, false);
				FrameLayout.LayoutParams lineParams = (FrameLayout.LayoutParams) line.getLayoutParams();
				lineParams.topMargin = row * mHourHeight;
				dayColumn.addView(line, lineParams);
			}
		}
	}

	private void addCourseEntryView(final CourseEntry courseEntry, int firstHour) {
		// DAY_OF_WEEK is 1 for Sunday and 2 for Monday; Monday is column 1 and Sunday column 7.
		int column = (courseEntry.getStartTime().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
		FrameLayout dayColumn = mDayColumns[column];

		int startMinute = getStartMinute(courseEntry);
		int top = (startMinute - firstHour * 60) * mHourHeight / 60;
		int height = Math.max((getEndMinute(courseEntry) - startMinute) * mHourHeight / 60, mMinEntryHeight);

		TextView entryView = (TextView) mInflater.inflate(R.layout.o2o_course_calendar_entry, dayColumn, false);
		entryView.setText(courseEntry.getEntryName());
		FrameLayout.LayoutParams entryParams = (FrameLayout.LayoutParams) entryView.getLayoutParams();
		entryParams.topMargin = top;
		entryParams.height = height;
		entryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCourseEntryClick(courseEntry);
			}
		});
		dayColumn.addView(entryView, entryParams);
	}

	private int getStartMinute(CourseEntry courseEntry) {
		Calendar startTime = courseEntry.getStartTime();
		return startTime.get(Calendar.HOUR_OF_DAY) * 60 + startTime.get(Calendar.MINUTE);
	}

	/**
	 * The end as minutes of the start day; a lesson past midnight is cut at midnight.
	 */
	private int getEndMinute(CourseEntry courseEntry) {
		return Math.min(getStartMinute(courseEntry) + Math.max(0, courseEntry.getDuration()), MINUTES_PER_DAY);
	}
}
