/*
 * Binds an array of appeal records to list rows, one row per record, showing student, lesson and
 * appeal details. getView inflates a fresh row unless the recycled view was built for the same
 * index and the same record object, because each row's click handlers capture that record's phone
 * number and appeal ID when the row is inflated. A row whose appeal status id is 1 shows agree and
 * reject buttons. Agree calls the host PersonalCenterActivity and then AppealsFragment; reject
 * goes to AppealsFragment, which asks for confirmation first. InnerViewHolder keeps the row's
 * views plus the index and record the row was built for, and setContentInfo writes the record's
 * text into those views on every getView.
 */
package com.ixlatra.o2o.ta.personalcenter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatra.o2o.ta.R;

public class AppealsListAdapter extends BaseAdapter {

    /**
     * Held by reference and replaced by resetDataSourse. Entries must not be null, since getView
     * reads each record without a null check.
     */
    private InfoAppealsSet[] mDataArray;
    private LayoutInflater mInflater;
    /**
     * Receives the agree and reject callbacks for the row buttons.
     */
    private AppealsFragment mRelativeFragement;
    /**
     * Cast to PersonalCenterActivity inside the click handlers, so it must be that activity
     * whenever a phone number or agree button is clicked.
     */
    private Context mContext;

    /**
     * AppealsFragment implements this; each method receives the appeal ID captured when the row
     * was inflated.
     */
    public interface OnDealAppealBtnClickListener{
        //主动不同意申诉回调
        public void onDisagreeBtnClick(long appealId);
        //主动同意申诉回调
        public void onAgressBtnClick(long appealId);
    }

    public AppealsListAdapter(Context context, AppealsFragment relativeFragement, LayoutInflater inflater, InfoAppealsSet[] dataArray){
        mRelativeFragement = relativeFragement;
        mDataArray = dataArray;
        mInflater = inflater;
        mContext = context;

    }

    /**
     * Does not notify the list itself; the caller must call notifyDataSetChanged afterwards, as
     * AppealsFragment does.
     */
    public void resetDataSourse(InfoAppealsSet[] dataArray){
        mDataArray = dataArray;
    }


    @Override
    public int getCount() {
        // A null array makes this throw, so callers pass an empty array when there is no data.
        return mDataArray.length;
    }

    @Override
    public Object getItem(int position) {
        return mDataArray[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(int index, View convertView, ViewGroup viewGroup) {
        //返回need的Item视图
        if(!(index>=0 && index<mDataArray.length)){
            // An out-of-range index yields null rather than a view.
            return null;
        }

        // A row view is reused only if it was built for the same index and record. The click
        // listeners capture that row's phone number and appeal ID, and the buttons are shown or
        // hidden, when it is inflated, so a recycled row would dial or act on another record.
        boolean needInflate = isNeedReInflate(index, convertView);
        InnerViewHolder holder;
        if(needInflate){
            convertView = mInflater.inflate(R.layout.list_item_percenter_appeal, null);

            //学生信息
            TextView studentNameTV = (TextView)convertView.findViewById(R.id.student_name);
            TextView studentPhoneTV = (TextView)convertView.findViewById(R.id.student_phone);
            ImageView studentTypeIV = (ImageView)convertView.findViewById(R.id.pic_student_type);

            // Captured as final so the listener dials this record's number even after the data
            // array is replaced, which is why a row can't be reused for another record.
            final String numberTmp = mDataArray[index].getStudent().getPhone();

            //电话链接
            if(studentPhoneTV!=null) {
                studentPhoneTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast runs at click time; a context of any other type throws
                        // ClassCastException here.
                        PersonalCenterActivity parentActivity = (PersonalCenterActivity) mContext;
                        if (parentActivity instanceof FragmentEventListener) {
                            parentActivity.onDialPhone(numberTmp);
                        }
                    }
                });
            }


            //点评时间信息
            TextView gradeTV = (TextView)convertView.findViewById(R.id.teach_grade);
            TextView courseTV = (TextView) convertView.findViewById(R.id.teach_course);
            TextView teacherNameTV = (TextView) convertView.findViewById(R.id.appeal_teachername_info);
            TextView teachDateTV = (TextView)convertView.findViewById(R.id.teach_time_date);
            TextView teachTimeTV = (TextView)convertView.findViewById(R.id.teach_time_start);
            TextView teachDurationTV = (TextView)convertView.findViewById(R.id.teach_time_duration);
            TextView addressTV = (TextView)convertView.findViewById(R.id.appeal_address_info);
            TextView coursePriceTV = (TextView)convertView.findViewById(R.id.appeal_price_info);

            //申诉信息
            TextView appealIDTV = (TextView)convertView.findViewById(R.id.appeal_order_number);
            TextView appealDateTV = (TextView)convertView.findViewById(R.id.appeal_submit_date);
            TextView appealTimeTV = (TextView)convertView.findViewById(R.id.appeal_submit_time);
            TextView appealStateTV = (TextView)convertView.findViewById(R.id.appeal_info_state);
            TextView appealResultTV = (TextView)convertView.findViewById(R.id.appeal_info_result);

            //申诉相关参数
            final long appealID = mDataArray[index].getAppealResult().getAppealID();
            //处理申诉的相关按钮
            Button apprealAgreeBtn = (Button)convertView.findViewById(R.id.deal_appeal_btn);
            Button apprealDisAgreeBtn = (Button)convertView.findViewById(R.id.abandon_appeal_btn);
            //处理中申诉（才显示处理申诉的按钮）
            if(mDataArray[index].getAppealResult().getStatusId()!=1){
                // Only status id 1 keeps the buttons, and any other id hides both. A row is never
                // reused for another record, so hidden buttons never need to be shown again.
                apprealAgreeBtn.setVisibility(View.GONE);
                apprealDisAgreeBtn.setVisibility(View.GONE);
            } else {
                //同意申诉按钮
                apprealAgreeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PersonalCenterActivity parentActivity = (PersonalCenterActivity) mContext;
                        // The activity handles the agree action; the fragment call after it only
                        // saves the scroll position.
                        parentActivity.onAgreeAppeal(appealID);
                        mRelativeFragement.onAgressBtnClick(appealID);
                    }
                });
                //不同意申诉按钮
                apprealDisAgreeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //需要弹smartBox 用于确认，
                        mRelativeFragement.onDisagreeBtnClick(appealID);
                    }
                });
            }

            // The holder records the index so that isNeedReInflate can check it later; the record
            // is set by setContentInfo just below, not here.
            holder = new InnerViewHolder(index,mContext, studentNameTV, studentPhoneTV, studentTypeIV, gradeTV, courseTV,teacherNameTV,
                    teachDateTV, teachTimeTV, teachDurationTV, addressTV,  coursePriceTV, appealIDTV, appealTimeTV, appealDateTV, appealStateTV,appealResultTV);
            convertView.setTag(holder);
        }
        else{
            holder = (InnerViewHolder)convertView.getTag();
        }
        // Runs for new and reused rows alike, so the text always reflects the current record.
        holder.setContentInfo(mContext, mDataArray[index]);

        return convertView;
    }

    /**
     * Returns true when there is no view, when the view has no tag, or when its holder was built
     * for another index or another record object, compared by reference. Example: a view built for
     * index 2 but asked for index 5 is rebuilt. So is a view for index 2 after resetDataSourse has
     * put a different object at index 2.
     */
    private boolean isNeedReInflate(int index, View convertView) {
        boolean needInflate = false;
        if(convertView==null){
            needInflate = true;
        } else if(convertView.getTag()==null){
            needInflate = true;
        }else {
            // Treats any tag as an InnerViewHolder; a tag of another type would throw here.
            InnerViewHolder holder = (InnerViewHolder)convertView.getTag();
            int curIndex = holder.getIndex();
            if(curIndex!=index || holder.getData()!=mDataArray[index]){
                needInflate = true;
            }
        }
        return needInflate;
    }


    /**
     * Keeps the index and the record the row was inflated for. isNeedReInflate compares them
     * against the requested position and its record.
     */
    static class InnerViewHolder{
        /**
         * The position the row was inflated for; it stays fixed for the holder's life.
         */
        private int mIndex;
        /**
         * The record last written by setContentInfo; null until the first call.
         */
        private InfoAppealsSet mData;
        private boolean mIsFirstSetContext = true;
        private Context mContext;

        //学生
        private TextView mStudentNameTV;
        private TextView mStudentPhoneTV;
        private ImageView mStudentTypeIV;

        //点评时间
        private TextView mGradeTV;
        private TextView mCourseTV;
        private TextView mTeacherNameTV;
        private TextView mTeachTimeTV;//点评时间的小时信息
        private TextView mTeachDateTV;//点评时间的具体日期
        private TextView mTeachDurationTV;//点评时间的时间长度
        private TextView mAddressTV;
        private TextView mCoursePriceTV;

        //申诉信息
        private TextView mAppealIDTV;
        private TextView mAppealDateTV;
        private TextView mAppealTimeTV;
        private TextView mAppealStateTV;
        private TextView mAppealResultTV;

        public InnerViewHolder(int index, Context context, TextView studentNameTV, TextView studentPhoneTV,
                        ImageView studentTypeIV, TextView gradeTV, TextView courseTV,TextView teacherNameTV,
                        TextView teachDateTV, TextView teachTimeTV, TextView teachDurationTV, TextView addressTV,
                        TextView coursePriceTV, TextView appealIDTV, TextView appealTimeTV, TextView appealDateTV,TextView appealStateTV,TextView appealResultTV) {
            this.mIndex = index;
            this.mContext = context;

            this.mStudentNameTV = studentNameTV;
            this.mStudentPhoneTV = studentPhoneTV;
            this.mStudentTypeIV = studentTypeIV;

            this.mGradeTV = gradeTV;
            this.mCourseTV = courseTV;
            this.mTeacherNameTV = teacherNameTV;
            this.mTeachTimeTV = teachTimeTV;
            this.mTeachDateTV = teachDateTV;
            this.mTeachDurationTV = teachDurationTV;
            this.mAddressTV = addressTV;
            this.mCoursePriceTV = coursePriceTV;

            this.mAppealIDTV = appealIDTV;
            this.mAppealDateTV = appealDateTV;
            this.mAppealTimeTV = appealTimeTV;
            this.mAppealStateTV = appealStateTV;
            this.mAppealResultTV = appealResultTV;


        }

        public int getIndex() {
            return mIndex;
        }

        public InfoAppealsSet getData() {
            return mData;
        }

        //用于每次更新时的显示数据，统一刷新，特定按钮点击才需要的数据刷新放在点击相应item的响应中。
        public void setContentInfo(Context context, InfoAppealsSet data){
            // Stored before the views are filled, so isNeedReInflate compares against the record
            // actually shown.
            mData = data;
            try {
                //学生
                InfoMyStudent studentInfo = data.getStudent();
                // A missing section is skipped, leaving those views as they were inflated.
                if (studentInfo!=null){
                    PersonalCenterActivity.setTextViewContent(mStudentNameTV, studentInfo.getName());
                    PersonalCenterActivity.setTextViewContent(mStudentPhoneTV, studentInfo.getPhone());
                }
                //暂不显示学生类型
                if(mStudentTypeIV!=null){
                    // INVISIBLE keeps the image's space in the layout, unlike GONE.
                    mStudentTypeIV.setVisibility(View.INVISIBLE);
                }

                //点评信息
                InfoAppealDetail detail = data.getAppealDetail();
                if (detail!=null){
                    PersonalCenterActivity.setTextViewContent(mGradeTV, detail.getGrade());
                    PersonalCenterActivity.setTextViewContent(mCourseTV, detail.getCourse());
                    PersonalCenterActivity.setTextViewContent(mTeacherNameTV, detail.getTeacheName());
                    PersonalCenterActivity.setTextViewContent(mTeachDateTV, detail.getStartDate());
                    PersonalCenterActivity.setTextViewContent(mTeachTimeTV, detail.getStartTime());
                    PersonalCenterActivity.setTextViewContent(mTeachDurationTV, detail.getDuration());
                    PersonalCenterActivity.setTextViewContent(mAddressTV, detail.getAddress());
                    // %d needs getPrice to return an integral type; for example, 150 becomes 150元.
                    // This view is written directly, not through setTextViewContent.
                    String priceStr = String.format("%d元", detail.getPrice());
                    mCoursePriceTV.setText(priceStr);
                }

                //申诉信息
                InfoAppealResult result = data.getAppealResult();
                if(result!=null){
                    PersonalCenterActivity.setTextViewContent(mAppealIDTV, result.getAppealCode());
                    PersonalCenterActivity.setTextViewContent(mAppealDateTV, result.getDate());
                    PersonalCenterActivity.setTextViewContent(mAppealTimeTV, result.getTime());

                    PersonalCenterActivity.setTextViewContent(mAppealStateTV, result.getAppealState());
                    String appealResult = result.getAppealResult();
                    // Wraps a real result in full-width parentheses, so X becomes （X）. Null, an
                    // empty string and the text null pass through unchanged to setTextViewContent.
                    if(appealResult!=null && !appealResult.isEmpty() && !appealResult.equals("null")){
                        appealResult = "（"+appealResult;
                        appealResult = appealResult + "）";
                    }
                    PersonalCenterActivity.setTextViewContent(mAppealResultTV, appealResult);
                }


                if (mIsFirstSetContext) {
                    mIsFirstSetContext = false;
                }
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

        }
    }



}
