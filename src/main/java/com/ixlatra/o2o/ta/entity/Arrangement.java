/*
 * Holds one arrangement: its status, type, final teacher id, creation time, parent, student,
 * options and new-student flag. It can be built from plain values or from a server JSON object.
 * picking() and choosed() change the status. choosed() also hands the object to the
 * ArrangementManager singleton, which moves it out of the picking list into the grab-pending list.
 */
package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.entity.ArrangementStatus;
import com.ixlatra.o2o.common.entity.IdNamePair;
import com.ixlatra.o2o.common.entity.Parent;

import java.io.Serializable;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Arrangement implements Serializable {
	private int mId;
	private ArrangementStatus mStatus;
	private IdNamePair mType;
	private int mFinalTeacherId;
	private Calendar mCreateTime;
	private Parent mParent;
	private TaStudent mStudent;
	private ArrangementOption mOptions;
	private boolean mIsNewStudent;

	public Arrangement(int id, ArrangementStatus status, IdNamePair type, int finalTeacherId, Calendar createTime, 
			Parent parent, TaStudent student, ArrangementOption options, boolean isNewStudent) {
		mId = id;
		mStatus = status;
		mType = type;
		mFinalTeacherId = finalTeacherId;
		mCreateTime = createTime;
		mParent = parent;
		mStudent = student;
		mOptions = options;
		mIsNewStudent = isNewStudent;
	}
	
	/**
	 * Reads every field except id with opt* calls, so missing keys leave 0, false or null. If any
	 * call throws JSONException, the exception is printed and the fields after that point keep
	 * their defaults.
	 */
	public Arrangement(JSONObject jsonObject) {
		try {
			// Without an "id" key the id stays 0.
			if (jsonObject.has("id")) {
				mId = jsonObject.getInt("id");
			}
			JSONObject statusJson = jsonObject.optJSONObject("status");
			mStatus = ArrangementStatus.fromJSONObject(statusJson);
			JSONObject typeJson = jsonObject.optJSONObject("type");
			mType = new IdNamePair(typeJson);
			mFinalTeacherId = jsonObject.optInt("finalTeacherId");
			// A missing createTime gives 0, so the Calendar is set to the epoch rather than left
			// null.
			long time = jsonObject.optLong("createTime");
			mCreateTime = Calendar.getInstance();
			mCreateTime.setTimeInMillis(time);
			// The student is read from inside the parent object. With no parent, both parent and
			// student stay null. With a parent but no student, an empty TaStudent is used.
			JSONObject parentJson = jsonObject.optJSONObject("parent");
			if (parentJson != null) {
				mParent = new Parent(parentJson);
				JSONObject studentJson = parentJson.optJSONObject("student");
				if (studentJson != null) {
					mStudent = new TaStudent(studentJson);
				} else {
					mStudent = new TaStudent();
				}
			}
			JSONObject optionJson = jsonObject.optJSONObject("options");
			if (optionJson != null) {
				mOptions = new ArrangementOption(optionJson);
			}
			mIsNewStudent = jsonObject.optBoolean("isNewStudent");
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	
	public int getId() {
		return mId;
	}
	
	public ArrangementStatus getStatus() {
		return mStatus;
	}
	
	public IdNamePair getType() {
		return mType;
	}
	
	public int getFinalTeacherId() {
		return mFinalTeacherId;
	}

	public void setFinalTeacherId(int teacherId) {
		mFinalTeacherId = teacherId;
	}
	
	public Calendar getCreateTime() {
		return mCreateTime;
	}
	
	public Parent getParent() {
		return mParent;
	}
	
	public TaStudent getStudent() {
		return mStudent;
	}
	
	public void setStudent(TaStudent student) {
		mStudent = student;
	}
		
	public ArrangementOption getOptions() {
		return mOptions;
	}
	
	public boolean isNewStudent() {
		return mIsNewStudent;
	}
	
	public void picking() {
		mStatus = ArrangementStatus.PICKING;
	}
	
	/**
	 * The status is set before the manager is called. pickingArrangementIsChoosed only moves
	 * arrangements already in CHOOSING_SUCCESS, and it calls choosed() again on PICKING ones, so
	 * this order ends that round trip after one step.
	 */
	public void choosed() {
		mStatus = ArrangementStatus.CHOOSING_SUCCESS;
		ArrangementManager.getInstance().pickingArrangementIsChoosed(this);
	}
}
