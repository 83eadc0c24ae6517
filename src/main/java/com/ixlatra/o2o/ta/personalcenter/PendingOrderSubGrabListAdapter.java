/*
 * Binds an array of pending grab orders to list rows. getView either inflates a new row or reuses
 * the holder stored in the row's tag, and the holder refills the student and request details on
 * every bind. Each holder keeps the row index, context, arrangement id and teacher id it was built
 * with, and its two buttons start TimeOptionActivity or CancelOrdersActivity with those ids and a
 * personal_center flag. A recycled row is reused only when its holder was built for the same
 * index, so the ids captured at inflation belong to the row being shown. Tapping the phone number
 * asks the hosting PersonalCenterActivity to dial it.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.handleorders.CancelOrdersActivity;
import com.ixlatra.o2o.ta.handleorders.TimeOptionActivity;

/**
 * Pending order's grab list (Listview) adapter.
 *
 */
public class PendingOrderSubGrabListAdapter extends BaseAdapter {
    /**
     * Backing array; it must be non-null because getCount and getItem read it without a check,
     * while getView tolerates null entries.
     */
    private InfoPendingGrabOrderSet[] mDataArray;
    private LayoutInflater mInflater;
    private Context mContext;

    public PendingOrderSubGrabListAdapter(Context context, LayoutInflater inflater, InfoPendingGrabOrderSet[] mdata) {
        mDataArray = mdata;
        mInflater = inflater;
        mContext = context;
    }

    /**
     * Only swaps the array reference and does not call notifyDataSetChanged, so the caller must
     * trigger the list refresh.
     */
    public void resetDataSourse(InfoPendingGrabOrderSet[] mdata) {
        mDataArray = mdata;
    }

    public int getCount() {
        return mDataArray.length;
    }

    public Object getItem(int position) {
        return mDataArray[position];
    }

    /**
     * The position doubles as the id, so an id refers to a slot rather than to a particular order
     * once the data is reset.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        // An out-of-range index or a null entry returns null instead of a row view.
        if (index < 0 || index >= mDataArray.length || mDataArray[index] == null) {
            return null;
        }

        // Decides between building a new row and reusing the holder in convertView's tag; see
        // isNeedReInflate.
        boolean needInflate = isNeedReInflate(index, convertView);

        InnerViewHolder holder = null;

        if (needInflate) {
            // Inflated with a null root, so the list's layout parameters are not applied to the
            // row's root view.
            convertView = mInflater.inflate(R.layout.list_item_percenter_graborder, null);

            TextView studentNameTV = (TextView) convertView.findViewById(R.id.student_name);
            TextView studentPhoneTV = (TextView) convertView.findViewById(R.id.student_phone);
            TextView studentAddressTV = (TextView) convertView.findViewById(R.id.address);
            ImageView studentTypeIV = (ImageView) convertView.findViewById(R.id.pic_student_type);
            TextView gradeTV = (TextView) convertView.findViewById(R.id.student_grade);
            TextView courseTV = (TextView) convertView.findViewById(R.id.student_course);
            TextView timeSlotTV = (TextView) convertView.findViewById(R.id.time_slot);
            TextView teacherTypeTV = (TextView) convertView.findViewById(R.id.teacher_grade);
            TextView teacherGenderTV = (TextView) convertView.findViewById(R.id.teacher_gengder);
            Button takeOrderBtn = (Button) convertView.findViewById(R.id.deal_order_btn);
            Button cancerOrderBtn = (Button) convertView.findViewById(R.id.abandon_order_btn);
            // These ids are read from the entry at inflation time and stay fixed in the holder;
            // the index check in isNeedReInflate keeps them matched to this row.
            int arrangementId = mDataArray[index].getArrangementId();
            int teacherId =mDataArray[index].getTeacherId();

            holder = new InnerViewHolder(index, mContext, arrangementId, teacherId,
                    studentNameTV, studentPhoneTV, studentAddressTV, studentTypeIV,
                    gradeTV, courseTV, timeSlotTV, teacherTypeTV, teacherGenderTV, takeOrderBtn, cancerOrderBtn);
            // The holder is kept as the tag so a recycled row can skip the findViewById lookups.
            convertView.setTag(holder);

        } else {
            holder = (InnerViewHolder) convertView.getTag();
        }
        // actually set content info.
        holder.setContentInfo(mContext, mDataArray[index]);

        return convertView;
    }

    /**
     * Returns true when there is no view, no holder tag, or a holder built for another index.
     * Example: a row built for index 2 and handed back for index 5 is inflated anew, because its
     * holder's arrangement and teacher ids belong to index 2.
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
                // safe check.
                needInflate = true;
            }
        }

        return needInflate;
    }

    /**
     * Caches a row's child views and the ids its buttons send. The listeners on both buttons are
     * attached once in the constructor and read the fields at click time.
     */
    static class InnerViewHolder {
        private int mIndex;
        Context mContext;
        int mArrangementId;
        int mTeacherId;

        private TextView mStudentNameTV;
        private TextView mStudentPhoneTV;
        private TextView mStudentAddressTV;
        private ImageView mStudentTypeIV;
        private TextView mGradeTV;
        private TextView mCourseTV;
        private TextView mTimeSlotTV;
        private TextView mTeacherTypeTV;
        private TextView mTeacherGenderTV;

        private Button mTakeOrderBtn;
        private Button mCancerOrderBtn;

        // Ensures the phone click listener is set only once per holder.
        private boolean mIsFirstSetContext = true;

        public InnerViewHolder(int index, Context context, int arrangementId, int teacherId, TextView studentNameTV, TextView studentPhoneTV,
                               TextView studentAddressTV, ImageView studentTypeIV, TextView gradeTV,
                               TextView courseTV, TextView timeSlotTV, TextView teacherTypeTV,
                               TextView teacherGenderTV, Button takeOrderBtn, Button cancerOrderBtn) {
            mIndex = index;
            mContext = context;
            mArrangementId = arrangementId;
            mTeacherId = teacherId;

            mStudentNameTV = studentNameTV;
            mStudentPhoneTV = studentPhoneTV;
            mStudentAddressTV = studentAddressTV;
            mStudentTypeIV = studentTypeIV;
            mGradeTV = gradeTV;
            mCourseTV = courseTV;
            mTimeSlotTV = timeSlotTV;
            mTeacherTypeTV = teacherTypeTV;
            mTeacherGenderTV = teacherGenderTV;

            mTakeOrderBtn = takeOrderBtn;
            mCancerOrderBtn = cancerOrderBtn;

            // set onClick listener
            mTakeOrderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, TimeOptionActivity.class);
                    // A non-positive teacher id is replaced by the arrangement's final teacher id
                    // from ArrangementManager and written back to the field, so later clicks reuse
                    // it; the lookup assumes the manager still holds this arrangement.
                    if (mTeacherId <= 0) {
                        mTeacherId = ArrangementManager.getInstance().getArrangement(mArrangementId).getFinalTeacherId();
                    }
                    // The extras carry the arrangement id, the resolved teacher id and a
                    // personal_center flag set to true.
                    intent.putExtra("arrangementId", mArrangementId);
                    intent.putExtra("teacherId", mTeacherId);
                    intent.putExtra("personal_center", true);
                    mContext.startActivity(intent);
                }
            });

            mCancerOrderBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling sends only the arrangement id and the flag, with no teacher id.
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

        /**
         * Fills every view from the given entry and assumes the entry's student and detail are
         * non-null. Only Resources.NotFoundException is caught, so any other exception reaches
         * getView.
         */
        public void setContentInfo(Context context, InfoPendingGrabOrderSet data) {
            // set content info
            try {
                // student part
                InfoMyStudent studentInfo = data.getStudent();
                PersonalCenterActivity.setTextViewContent(mStudentNameTV, studentInfo.getName());
                PersonalCenterActivity.setTextViewContent(mStudentPhoneTV, studentInfo.getPhone());
                PersonalCenterActivity.setTextViewContent(mStudentAddressTV, studentInfo.getAddress());

                boolean isNew = studentInfo.isNewStudent();
                // The student-type icon follows the new-student flag: old_student when it is
                // false, new_student when it is true.
                if (!isNew) {
                    Drawable stateDraw = context.getResources().getDrawable(R.drawable.old_student);
                    mStudentTypeIV.setImageDrawable(stateDraw);
                } else {
                    Drawable stateDraw = context.getResources().getDrawable(R.drawable.new_student);
                    mStudentTypeIV.setImageDrawable(stateDraw);
                }

                // detail part
                InfoGrabeOrderDetail detail = data.getDetail();
                PersonalCenterActivity.setTextViewContent(mGradeTV, detail.getGrade());
                PersonalCenterActivity.setTextViewContent(mCourseTV, detail.getCourse());

                String timeRange = detail.getTimeSlot();
                // When a value equals the fixed string in the first literal, it is replaced by a
                // longer label, and the same step is repeated below for teacher grade and gender.
                // equals is called on the received value, so each of these three getters must
                // return non-null.
                if (timeRange.equals("\u4e0d\u9650")) timeRange = "\u4e0d\u9650\u65f6\u95f4";
                PersonalCenterActivity.setTextViewContent(mTimeSlotTV, timeRange);

                String teacherLevel = detail.getTeacherGrade();
                if (teacherLevel.equals("\u4e0d\u9650")) teacherLevel = "\u4e0d\u9650\u7b49\u7ea7";
                PersonalCenterActivity.setTextViewContent(mTeacherTypeTV, teacherLevel);

                String teacherGender = detail.getTeachGender();
                if (teacherGender.equals("\u4e0d\u9650")) teacherGender = "\u4e0d\u9650\u6027\u522b";
                PersonalCenterActivity.setTextViewContent(mTeacherGenderTV, teacherGender);

                // Declared final so the click listener below can capture it.
                final String phoneNumber = studentInfo.getPhone();

                // the phone listener is set only on the first call for this holder
                if (mIsFirstSetContext) {
                    // The flag is cleared before the listener is attached, so later binds of this
                    // holder keep the first listener and the phone number it captured.
                    mIsFirstSetContext = false;

                    if (mStudentPhoneTV != null) {
                        mStudentPhoneTV.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The cast requires the host context to be a
                                // PersonalCenterActivity; dialing happens only if that activity
                                // also implements FragmentEventListener.
                                PersonalCenterActivity parentActivity = (PersonalCenterActivity) mContext;
                                if (parentActivity instanceof FragmentEventListener) {
                                    parentActivity.onDialPhone(phoneNumber);
                                }
                            }
                        });
                    }
                }
            } catch (Resources.NotFoundException e) {
                // A missing drawable is logged, and views set before the failure keep their new
                // values.
                e.printStackTrace();
            }
        }

    }


}
