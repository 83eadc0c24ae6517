/*
 * Feeds an array of InfoMyStudent into a ListView, one row per element. getView reuses a recycled
 * row only when the InnerViewHolder in its tag was built for the same position; otherwise it
 * inflates a fresh row and caches its six child views in a new holder. setContentInfo then fills
 * the row from the element. The owning fragment swaps in a new array through resetDataSourse and
 * then calls notifyDataSetChanged.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;

public class StudentDetailsListAdapter extends BaseAdapter {
	private InfoMyStudent[] mDataArray  = null;
	
	private LayoutInflater mInflater = null;
	
	private Context mContext = null;
	
	public  StudentDetailsListAdapter(Context ctxt, LayoutInflater inflater, InfoMyStudent[] dataArray) {
		mDataArray = dataArray;
		mInflater = inflater;
		mContext = ctxt;
	}
	
	public void resetDataSourse(InfoMyStudent[] dataArray) {
		mDataArray = dataArray;
	}

	@Override
	public int getCount() {
		// The array must not be null; an empty array gives 0 rows.
		return mDataArray.length;
	}

	@Override
	public Object getItem(int position) {
		
		return mDataArray[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so a student's id changes if it sits at another index in a
		// replaced array.
		return position;
	}
	
	@Override
	public View getView(int index, View convertView, ViewGroup viewGroup) {
		// Out-of-range positions return null instead of throwing.
		if ((index < 0) || (index >= mDataArray.length)){
			return null;
		}
		
		InnerViewHolder holder;
		
		if (isNeedReInflate(index, convertView) == true) {
			// create new view
			convertView = mInflater.inflate(R.layout.list_item_percenter_student, null);
			
			ImageView studentPicIV = (ImageView) convertView.findViewById(R.id.image_student);
			TextView studentNameTV = (TextView) convertView.findViewById(R.id.student_name);
			TextView studentPhoneTV = (TextView) convertView.findViewById(R.id.student_phone);
			TextView studentGenderTV = (TextView) convertView.findViewById(R.id.student_gender);
			TextView studentGradeTV = (TextView) convertView.findViewById(R.id.student_grade);
			TextView studentSchoolTV = (TextView) convertView.findViewById(R.id.student_school);
						
			holder = new InnerViewHolder(index, 
											studentPicIV, 
											studentNameTV,
											studentPhoneTV,
											studentGenderTV,
											studentGradeTV,
											studentSchoolTV);
			
			convertView.setTag(holder);		
			
		} else {
			holder =  (InnerViewHolder)convertView.getTag();
		}
		
		holder.setContentInfo(mContext, mDataArray[index]);
		
		return convertView;
	}
	
	
	/**
	 * A new row is needed when there is nothing to recycle, no tag, or a holder built for another
	 * position: a row made for position 3 is reused for 3, but a fresh one is inflated for 7.
	 */
	private boolean isNeedReInflate(int index, View convertView) {
		boolean needInflate = false;
		
		if (convertView == null) {
			needInflate = true;
		} else if (convertView.getTag() == null) {
			needInflate = true;
		} else {
			
			InnerViewHolder holder = (InnerViewHolder) convertView.getTag();
			if (holder.getIndex() != index) {
				needInflate = true;
			}
		} 
		
		return needInflate;
	}
	
	static class InnerViewHolder { 

		ImageView mStudentPicIV;
		TextView mStudentNameTV;
		TextView mStudentPhoneTV;
		TextView mStudentGenderTV;
		TextView mStudentGradeTV;
		TextView mStudentSchoolTV;
		
		private int mIndex;
		
		public InnerViewHolder(int index,
									ImageView studentPicIV, 
									TextView studentNameTV,
									TextView studentPhoneTV,
									TextView studentGenderTV,
									TextView studentGradeTV,
									TextView studentSchoolTV) {
			
			mIndex = index;
			
			mStudentPicIV =  studentPicIV;
			mStudentNameTV = studentNameTV;
			mStudentPhoneTV = studentPhoneTV;
			mStudentGenderTV = studentGenderTV;
			mStudentGradeTV = studentGradeTV;
			mStudentSchoolTV = studentSchoolTV;
		}
		
		public int getIndex(){
			return mIndex;
		}
		
		public void setContentInfo(Context context, InfoMyStudent data){
			try {
				String pic_url = data.getPicUrl();     
						   
				// Skips the download when the URL is empty or the text "null"; while loading and
				// on failure the listener shows center_my_head.
				if ((mStudentPicIV != null) && !TextUtils.isEmpty(pic_url)
							&& !pic_url.equals("null")) {
					// UI loading.
					ImageLoader imageLoader = AppController.getInstance().getImageLoader();
					 
					ImageLoader.ImageListener portraitListener = ImageLoader.getImageListener(
								mStudentPicIV,
								R.drawable.center_my_head,
								R.drawable.center_my_head);
		
					imageLoader.get(pic_url, portraitListener);
				}
					
				PersonalCenterActivity.setTextViewContent(mStudentNameTV, data.getName());
				PersonalCenterActivity.setTextViewContent(mStudentPhoneTV, data.getPhone());
				PersonalCenterActivity.setTextViewContent(mStudentGenderTV, data.getGender());
				PersonalCenterActivity.setTextViewContent(mStudentGradeTV, data.getGrade());
				PersonalCenterActivity.setTextViewContent(mStudentSchoolTV, data.getSchool());
				
				} 
			catch (Resources.NotFoundException e) {e.printStackTrace();}
		}

	};

}
