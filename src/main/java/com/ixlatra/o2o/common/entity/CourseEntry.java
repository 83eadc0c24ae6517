/*
 * Value object for one lesson, filled from positional arguments or from a server JSON object, with
 * the start time held as a Calendar built from epoch milliseconds. Only the name, the start time
 * and the duration can be read back.
 */
package com.ixlatra.o2o.common.entity;

import com.ixlatra.o2o.common.CommonUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One lesson shown on the week calendar. The duration is in minutes.
 */
public class CourseEntry {
	private int mEntryId;
	protected String mEntryName;
	/**
	 * getStartTime returns this same object rather than a copy, so a caller that changes it
	 * changes the entry.
	 */
	private Calendar mStartTime;
	private int mDuration;
	private int mStatusId;
	private String mStatusName;
	private String mType;
	private boolean mIsTeacherCommentSet;

	public CourseEntry(int entryId, String entryName, Calendar startTime,
			int duration, int statusId, String statusName, String type,
			boolean isTeacherCommentSet) {
		mEntryId = entryId;
		mEntryName = entryName;
		mStartTime = startTime;
		mDuration = duration;
		mStatusId = statusId;
		mStatusName = statusName;
		mType = type;
		mIsTeacherCommentSet = isTeacherCommentSet;
	}

	/**
	 * Absent keys stay 0, false or null, except the start time, which is always set (an absent
	 * "startTime" gives the epoch).
	 */
	public CourseEntry(JSONObject jsonObject) {
		mStartTime = Calendar.getInstance();
		// Set before the try, so the start time is never null; optLong gives 0, the epoch, for a
		// missing or non-numeric value.
		mStartTime.setTimeInMillis(jsonObject.optLong("startTime"));
		try {
			mEntryId = jsonObject.optInt("id");
			// getJSONString gives null both for a missing key and for a JSON null.
			mEntryName = CommonUtils.getJSONString(jsonObject, "courseName");
			mDuration = jsonObject.optInt("duration");
			mStatusId = jsonObject.optInt("statusId");
			mStatusName = CommonUtils.getJSONString(jsonObject, "statusName");
			mType = CommonUtils.getJSONString(jsonObject, "type");
			// optBoolean accepts true and the text "true"; anything else gives false.
			mIsTeacherCommentSet = jsonObject.optBoolean("isTeacherCommentSet");
		} catch (JSONException e) {
			// On an exception, the fields read so far keep their values and the rest stay at their
			// defaults.
			e.printStackTrace();
		}
	}

	public String getEntryName() {
		return mEntryName;
	}

	public Calendar getStartTime() {
		return mStartTime;
	}

	public int getDuration() {
		return mDuration;
	}
}
