/*
 * A course entry whose display name is the student's name, taken from "studentName" after the
 * superclass has parsed the rest.
 */
package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.CourseEntry;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TaCourseEntry extends CourseEntry {

	public TaCourseEntry(int entryId, String entryName,
			Calendar startTime, int duration, int statusId,
			String statusName, String type, boolean isCommentSet,
			boolean isTeacherCommentSet) {
		super(entryId, entryName, startTime, duration, statusId, statusName,
				type, isTeacherCommentSet);
	}

	public TaCourseEntry(JSONObject jsonData) {
		super(jsonData);
		try {
			// Runs after super(jsonData), so it overrides the name the superclass stored; if it
			// throws, that earlier name is kept.
			mEntryName = CommonUtils.getJSONString(jsonData, "studentName");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
