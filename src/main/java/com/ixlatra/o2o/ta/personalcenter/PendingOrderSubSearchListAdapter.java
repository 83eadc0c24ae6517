/*
 * Binds an array of pending search orders to list rows. Each row shows a student's name, phone,
 * address and new-or-old badge beside a teacher's name, grade, course and price, with two buttons
 * that open order-handling activities. getView finds or inflates a row, stores its views and ids
 * in an InnerViewHolder kept as the view's tag, then calls setContentInfo to fill it. A holder is
 * reused only for the position it was built for. Phone taps go back to the hosting
 * PersonalCenterActivity, which asks for confirmation before dialing.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.handleorders.CancelOrdersActivity;
import com.ixlatra.o2o.ta.handleorders.GradeCourseOptionActivity;
import com.ixlatra.o2o.ta.handleorders.TimeOptionActivity;

public class PendingOrderSubSearchListAdapter extends BaseAdapter {
	
	/**
	 * Backing array; it must be non-null because getCount and getView read its length, while null
	 * entries are allowed and produce no row view.
	 */
	private InfoPendingSearchOrderSet[] mDataArray = null;
	private LayoutInflater mInflater;
	private Context mContext = null;
	
	public PendingOrderSubSearchListAdapter(Context context, LayoutInflater inflater, InfoPendingSearchOrderSet[] dataArray) {
		mDataArray = dataArray;
		mInflater = inflater;
		mContext = context;
	}
	
	/**
	 * Swaps in a new array, which getCount and getView read from their next call on.
	 */
	public void resetDataSourse(InfoPendingSearchOrderSet[] dataArray) {
		mDataArray = dataArray;
	}
	
	@Override
	public int getCount() {
		return mDataArray.length;
	}

	@Override
	public Object getItem(int position) {
		return mDataArray[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id names a slot, not a particular order.
		return position;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup viewGroup) {
		
		View view = convertView;
		
		// Out-of-range positions and null entries return a null view instead of throwing.
		if ((index < 0) || (index >= mDataArray.length)) {
			view = null;
		} else if (mDataArray[index] == null) {
			view = null;
		} else {
			// convertView is reused only when its holder was built for this exact index; otherwise
			// a fresh row is inflated.
			boolean reInflate = isNeedReInflate(index, convertView);
			InnerViewHolder holder = null;
			if (reInflate) {
				view = mInflater.inflate(R.layout.list_item_percenter_searchorder, null);
				
				TextView studentNameTV = (TextView)view.findViewById(R.id.student_name);
				TextView studentPhoneTV = (TextView)view.findViewById(R.id.student_phone);
				TextView studentAddressTV = (TextView)view.findViewById(R.id.address);
				ImageView studentTypeIV = (ImageView)view.findViewById(R.id.pic_student_type);
				
				TextView teacherNameTV = (TextView)view.findViewById(R.id.teacher_name);
				TextView teacherTypeTV = (TextView)view.findViewById(R.id.teacher_type);
				TextView teacherCourseTV = (TextView)view.findViewById(R.id.teacher_course);
				TextView coursePriceTV = (TextView)view.findViewById(R.id.price);
				
				Button takeOrderBtn = (Button)view.findViewById(R.id.deal_order_btn);
				Button cancerOrderBtn = (Button)view.findViewById(R.id.abandon_order_btn);
				
				// These ids are fixed into the holder here, and its button listeners send these
				// captured values rather than reading the array again.
				int arrangementId = mDataArray[index].getArrangementId();
				int teacherId = mDataArray[index].getTeacherId();
				holder = new InnerViewHolder(index, mContext, arrangementId, teacherId, studentNameTV, studentPhoneTV, studentAddressTV, 
						studentTypeIV, teacherNameTV, teacherTypeTV, teacherCourseTV, coursePriceTV, takeOrderBtn, cancerOrderBtn);
				view.setTag(holder);
			} else {
				// The cast relies on isNeedReInflate having found a non-null tag whose index
				// matches.
				holder = (InnerViewHolder) convertView.getTag();
			}
			// Content is refreshed on every call, for new and reused rows alike.
			holder.setContentInfo(mContext, mDataArray[index]);
		}
		return view;
	}
	
	/**
	 * Returns true when convertView is null, untagged, or tagged for another position; for
	 * example, a recycled row tagged for index 3 and offered for index 7 is inflated again.
	 */
	private boolean isNeedReInflate(int index, View convertView) {
		boolean reInflate = false;
		if (convertView == null) {
			reInflate = true;
		} else if (convertView.getTag() == null) {
			reInflate = true;
		} else {
			InnerViewHolder holder = (InnerViewHolder) convertView.getTag();
			if (holder.getIndex() != index) {
				reInflate = true;
			}
		}
		return reInflate;
	}
	
	/**
	 * Holds a row's views, the position it was built for and the ids its buttons send; both button
	 * listeners are attached once, in the constructor.
	 */
	static class InnerViewHolder {
		/**
		 * Cleared after the first setContentInfo call, so the phone click listener is attached
		 * only once per holder.
		 */
		private boolean mIsFirstSetContext = true;
		private int mIndex = -1;
		
		Context mContext = null;
		int mArrangementId = -1;
		/**
		 * Zero selects the TimeOptionActivity branch of the take-order button; any other value
		 * selects GradeCourseOptionActivity.
		 */
		int mTeacherId = 0;
		
		//about student
    	private TextView mStudentNameTV = null;
    	private TextView mStudentPhoneTV = null;
    	private TextView mStudentAddressTV = null;
    	private ImageView mStudentTypeIV = null;
    	
    	//about teacher
    	private TextView mTeacherNameTV = null;
    	private TextView mTeacherTypeTV = null;
    	private TextView mTeacherCourseTV = null;
    	private TextView mCoursePriceTV = null;
    	
    	//about take order deal
    	private Button mTakeOrderBtn = null;
    	
    	//about cancer order deal
    	private Button mCancerOrderBtn = null;
    	
		public InnerViewHolder(int index, Context context, int arrangementId, int teacherId, TextView studentNameTV, TextView studentPhoneTV, TextView studentAddressTV,
				ImageView studentTypeIV, TextView teacherNameTV, TextView teacherTypeTV, TextView teacherCourseTV, TextView coursePriceTV,
				Button takeOrderBtn, Button cancerOrderBtn ) {
			mIndex = index;
			mContext = context;
			mArrangementId = arrangementId;
			mTeacherId = teacherId;
			mStudentNameTV = studentNameTV;
			mStudentPhoneTV = studentPhoneTV;
			mStudentAddressTV = studentAddressTV;
			mStudentTypeIV = studentTypeIV;
			mTeacherNameTV = teacherNameTV;
			mTeacherTypeTV = teacherTypeTV;
			mTeacherCourseTV = teacherCourseTV;
			mCoursePriceTV = coursePriceTV;
			mTakeOrderBtn = takeOrderBtn;
			
			mTakeOrderBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// For example, teacherId 0 with arrangementId 12 opens TimeOptionActivity with
					// extras arrangementId 12, teacherId 0 and personal_center true, while
					// teacherId 5 opens GradeCourseOptionActivity with the same three keys.
					if (mTeacherId == 0) {
						Intent intent = new Intent(mContext, TimeOptionActivity.class);
						intent.putExtra("arrangementId", mArrangementId);
						intent.putExtra("teacherId", mTeacherId);
						intent.putExtra("personal_center", true);
						mContext.startActivity(intent); 
					} else {
						Intent intent = new Intent(mContext, GradeCourseOptionActivity.class);
						intent.putExtra("arrangementId", mArrangementId);
						intent.putExtra("teacherId", mTeacherId);
						intent.putExtra("personal_center", true);
						mContext.startActivity(intent);
					}
					
				}
				
			});
			
			mCancerOrderBtn = cancerOrderBtn;
			mCancerOrderBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View view) {
					// Cancelling passes only the arrangement id and the personal_center flag, with
					// no teacher id.
					Intent intent = new Intent(mContext, CancelOrdersActivity.class);
					intent.putExtra("arrangementId", mArrangementId);
					intent.putExtra("personal_center", true);
					mContext.startActivity(intent); 
				}
			});
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public void setContentInfo(Context context, InfoPendingSearchOrderSet data) {
			// data and its student and teacher must be non-null; the catch handles only a missing
			// drawable resource, so other exceptions reach getView's caller.
			try {
				
				//set student data
				InfoMyStudent studentInfo = data.getStudent();
				PersonalCenterActivity.setTextViewContent(mStudentNameTV, studentInfo.getName());
				PersonalCenterActivity.setTextViewContent(mStudentPhoneTV, studentInfo.getPhone());
				PersonalCenterActivity.setTextViewContent(mStudentAddressTV, studentInfo.getAddress());
				// New students get the new_student badge and all others old_student; both branches
				// set the image, so a reused row never keeps the previous badge.
				boolean isNew = studentInfo.isNewStudent();
				if (!isNew) {
					Drawable stateDraw = context.getResources().getDrawable(R.drawable.old_student);
					mStudentTypeIV.setImageDrawable(stateDraw);
				} else {
					Drawable stateDraw = context.getResources().getDrawable(R.drawable.new_student);
					mStudentTypeIV.setImageDrawable(stateDraw);
				}
				
				//set teacher data
				InfoMyTeacher teacher = data.getTeacher();
				PersonalCenterActivity.setTextViewContent(mTeacherNameTV, teacher.getName());
				PersonalCenterActivity.setTextViewContent(mTeacherTypeTV, teacher.getGrade());
				PersonalCenterActivity.setTextViewContent(mTeacherCourseTV, teacher.getCourse());
				PersonalCenterActivity.setTextViewContent(mCoursePriceTV, teacher.getPrice());
				
				//set student phone dial event
		    	final String phoneNumber = studentInfo.getPhone();
		        if (mIsFirstSetContext) {
		        	mIsFirstSetContext = false;
		        	if (mStudentPhoneTV != null) {
		        		mStudentPhoneTV.setOnClickListener(new View.OnClickListener() {
		        			@Override
		        			public void onClick(View v) {
		        				if (!TextUtils.isEmpty(phoneNumber)) {
		        					// Hands the number to the host activity's onDialPhone, which
		        					// shows a confirm dialog; mContext must be a
		        					// PersonalCenterActivity for this cast.
		        					PersonalCenterActivity parentActivity = (PersonalCenterActivity)mContext;
		        					if (parentActivity instanceof FragmentEventListener) {
		        						parentActivity.onDialPhone(phoneNumber);
		        					}
		        				} else {
		        					// A null or empty number shows a short toast instead of
		        					// dialing.
		        					Toast.makeText(mContext, "家长电话无效！", Toast.LENGTH_SHORT).show();
		        				}
		        			}
		        		});
		        	}
		        }
				
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			}
		}
	};
}
