/*
 * A teacher record extended with a level name, priced lessons, grade-course labels and teaching
 * locations, parsed from JSON or supplied directly. The JSON constructor builds a fresh element
 * for each array entry and uses a zero-length array when a key is missing or empty. getPriceRange
 * and getConGradeCourses turn the lesson and grade-course arrays into display strings. The nested
 * LessonInfo and TeachingLocation read each key only when it is present and otherwise keep their
 * defaults.
 */
package com.ixlatra.o2o.ta.entity;

import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.CourseLocation;
import com.ixlatra.o2o.common.entity.Teacher;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaTeacher extends Teacher implements Serializable {
	private String mLevelName;
	private LessonInfo[] mLessonInfos;
	private String[] mGradeCourses;
	private CourseLocation mDefaultTeachingLocation;
	private TeachingLocation[] mOftenUsedTeachingLocations;
	
	/**
	 * The first lesson's price fills min and max, a price of 0 included. For example, prices
	 * 120, 80 and 150 give "80-150". A single price of 100 gives "100". No lessons gives "0".
	 */
	public String getPriceRange() {
		int maxPrice = 0;
		int minPrice = 0;
		// mLessonInfos must be non-null here; the JSON constructor always sets at least an empty
		// array, but the value constructor stores whatever it is given.
		for (LessonInfo lessonInfo : mLessonInfos) {
			// This is an identity check against the first element, so if that same object appears
			// again later, both min and max are reset to its price at that point.
			if (lessonInfo == mLessonInfos[0]) {
				maxPrice = lessonInfo.getPrice();
			}
			
			if (lessonInfo == mLessonInfos[0]) {
				minPrice = lessonInfo.getPrice();
			}
			
			if (maxPrice < lessonInfo.getPrice()) {
				maxPrice = lessonInfo.getPrice();
			}
			
			if (minPrice > lessonInfo.getPrice()) {
				minPrice = lessonInfo.getPrice();
			}
		}
		
		String price;
		if (minPrice == maxPrice) {
			price = String.format("%d", maxPrice);
		} else {
			price = String.format("%d-%d", minPrice, maxPrice);
		}
		
		return price;
	}
	
	/**
	 * Each label gets a leading space, and then the first space is removed. For example, {"G1
	 * Math", "G2 Art"} becomes " G1 Math G2 Art" and then "G1 Math G2 Art". An empty array gives
	 * an empty string, and a null array throws.
	 */
	public String getConGradeCourses() {
		StringBuffer strBuffer = new StringBuffer();
		for (String gradeCourses : mGradeCourses) {
			strBuffer.append(" ").append(gradeCourses);
		}
		return strBuffer.toString().replaceFirst(" ", "");
	}
	
	/**
	 * The arrays are assigned by reference and may be null, unlike with the JSON constructor,
	 * which always fills them.
	 */
	public TaTeacher(int id, String name, String phone,
			String teacherType, String avatarUrl, String gender,
			String levelName, LessonInfo[] lessonInfos, String[] gradeCourses,
			CourseLocation defaultTeachingLocation, TeachingLocation[] oftenUsedTeachingLocations) {
		super(id, name, phone, teacherType, avatarUrl, gender);
		mLevelName = levelName;
		mLessonInfos = lessonInfos;
		mGradeCourses = gradeCourses;
		mDefaultTeachingLocation = defaultTeachingLocation;
		mOftenUsedTeachingLocations = oftenUsedTeachingLocations;
	}

	/**
	 * A JSONException stops parsing, and the fields after the failing step keep their defaults
	 * (null).
	 */
	public TaTeacher(JSONObject jsonObject) {
		super(jsonObject);
		
		try {
			mLevelName = CommonUtils.getJSONString(jsonObject, "levelName");
			
			JSONArray lessonInfoArray = jsonObject.optJSONArray("lessonInfo");
			if (lessonInfoArray != null && lessonInfoArray.length() > 0) {
				mLessonInfos = new LessonInfo[lessonInfoArray.length()];
				for (int i = 0; i < mLessonInfos.length; i++) {
					mLessonInfos[i] = new LessonInfo(lessonInfoArray.getJSONObject(i));
				}
			} else {
				mLessonInfos = new LessonInfo[0];
			}
			
			JSONArray gradeCourseArray = jsonObject.optJSONArray("gradeCourses");
			if (gradeCourseArray != null && gradeCourseArray.length() > 0) {
				mGradeCourses = new String[gradeCourseArray.length()];
				for (int i = 0; i < mGradeCourses.length; i++) {
					mGradeCourses[i] = gradeCourseArray.getString(i);
				}
			} else {
				mGradeCourses = new String[0];
			}
			
			JSONObject defaultTeachingLocationObject = jsonObject.optJSONObject("defaultTeachingLocation");
			// Left null when the key is absent.
			if (defaultTeachingLocationObject != null) {
				mDefaultTeachingLocation = new CourseLocation(defaultTeachingLocationObject);
			}
			
			JSONArray oftenUsedTeachingLocationArray = jsonObject.optJSONArray("oftenUsedTeachingLocations");
			if (oftenUsedTeachingLocationArray != null && oftenUsedTeachingLocationArray.length() > 0) {
				mOftenUsedTeachingLocations = new TeachingLocation[oftenUsedTeachingLocationArray.length()];
				for (int i = 0; i < mOftenUsedTeachingLocations.length; i++) {
					mOftenUsedTeachingLocations[i] = new TeachingLocation(oftenUsedTeachingLocationArray.getJSONObject(i));
				}
			} else {
				mOftenUsedTeachingLocations = new TeachingLocation[0];
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String getLevelName() {
		return mLevelName;
	}

	public LessonInfo[] getLessonInfos() {
		return mLessonInfos;
	}

	public String[] getGradeCourses() {
		return mGradeCourses;
	}

	public CourseLocation getDefaultTeachingLocation() {
		return mDefaultTeachingLocation;
	}

	public TeachingLocation[] getOftenUsedTeachingLocations() {
		return mOftenUsedTeachingLocations;
	}

	/**
	 * One grade and course pairing with its price, and getPriceRange reads these prices. A lesson
	 * with no "price" key counts as 0 in that range.
	 */
	public static class LessonInfo implements Serializable {
		private int mGradeId;
		private String mGradeName;
		private int mCourseId;
		private String mCourseName;
		private String mGradeCourse;
		private int mPrice;
		
		public LessonInfo(int gradeId, String gradeName,
				int courseId, String courseName, String gradeCourse, int price) {
			mGradeId = gradeId;
			mGradeName = gradeName;
			mCourseId = courseId;
			mCourseName = courseName;
			mGradeCourse = gradeCourse;
			mPrice = price;
		}
		
		/**
		 * The has() guards make a missing key harmless. A value of the wrong type throws, and the
		 * keys after it are skipped.
		 */
		public LessonInfo(JSONObject jsonObject) {
			try {
				if (jsonObject.has("gradeId")) {
					mGradeId = jsonObject.getInt("gradeId");
				}
				
				if (jsonObject.has("gradeName")) {
					mGradeName = CommonUtils.getJSONString(jsonObject, "gradeName");
				}
				
				if (jsonObject.has("courseId")) {
					mCourseId = jsonObject.getInt("courseId");
				}
				
				if (jsonObject.has("courseName")) {
					mCourseName = CommonUtils.getJSONString(jsonObject, "courseName");
				}
				
				if (jsonObject.has("gradeCourse")) {
					mGradeCourse = CommonUtils.getJSONString(jsonObject, "gradeCourse");
				}
				
				if (jsonObject.has("price")) {
					mPrice = jsonObject.getInt("price");
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getGradeId() {
			return mGradeId;
		}

		public String getGradeName() {
			return mGradeName;
		}

		public int getCourseId() {
			return mCourseId;
		}

		public String getCourseName() {
			return mCourseName;
		}

		public String getGradeCourse() {
			return mGradeCourse;
		}

		public int getPrice() {
			return mPrice;
		}
	}
	
	/**
	 * A teaching location with an id, a name and a parent name. Keys are read only when present,
	 * and a value of the wrong type stops the rest.
	 */
	public static class TeachingLocation implements Serializable {
		private int mId;
		private String mName;
		private String mParentName;
		
		public TeachingLocation(int id, String name, String parentName) {
			mId = id;
			mName = name;
			mParentName = parentName;
		}
		
		public TeachingLocation(JSONObject jsonObject) {
			try {
				if (jsonObject.has("id")) {
					mId = jsonObject.getInt("id");
				}
				
				if (jsonObject.has("name")) {
					mName = CommonUtils.getJSONString(jsonObject, "name");
				}
				
				if (jsonObject.has("parentName")) {
					mParentName = CommonUtils.getJSONString(jsonObject, "parentName");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		public int getId() {
			return mId;
		}

		public String getName() {
			return mName;
		}

		public String getParentName() {
			return mParentName;
		}
	}
}
