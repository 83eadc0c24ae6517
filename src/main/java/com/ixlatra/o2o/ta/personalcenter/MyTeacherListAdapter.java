/*
 * Binds an InfoMyTeacher array to list rows, one row per element in array order, with each row id
 * equal to its position. getView inflates a row, keeps its views in an InnerViewHolder stored as
 * the view tag, and has the holder fill them. The holder loads the avatar through the app's Volley
 * ImageLoader and sets the text fields through PersonalCenterActivity.setTextViewContent. A
 * recycled row is reused only when its holder was built for the same position. resetDataSourse
 * swaps the array but does not itself call notifyDataSetChanged.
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

public class MyTeacherListAdapter extends BaseAdapter{
    private LayoutInflater mInflater;
    private InfoMyTeacher[] mDataArray;
    private Context mContext;

    public MyTeacherListAdapter(Context context, LayoutInflater inflater, InfoMyTeacher[] dataArray) {
        mDataArray = dataArray;
        mInflater = inflater;
        mContext = context;
    }

    public void resetDataSourse(InfoMyTeacher[] dataArray) {
        // Only the reference is replaced. The list shows the new array only after
        // notifyDataSetChanged is called.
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
        return position;
    }

    @Override
    public View getView(final int index, View convertView, ViewGroup viewGroup) {
        View contentView = null;

        // For an index outside the array, getView returns null instead of a row.
        if ((index >= 0) && (index < mDataArray.length)) {
            InnerViewHolder holder;
            // Reuse needs a non-null convertView whose tag is a holder for this same index. For
            // example, a row built for position 3 that is offered for position 7 is discarded and
            // a fresh row is inflated.
            if (isNeedReInflate(index, convertView) == true) {
                // The row is inflated with no parent, so root layout attributes that depend on a
                // parent's LayoutParams are not applied.
                convertView = mInflater.inflate(R.layout.list_item_percenter_teacher, null);
                ImageView teacherPicIV = (ImageView) convertView.findViewById(R.id.image_teacher);
                TextView teacherNameTV = (TextView) convertView.findViewById(R.id.teacher_name);
                TextView teacherTypeTV = (TextView) convertView.findViewById(R.id.teacher_type);
                TextView teacherPhoneTV = (TextView) convertView.findViewById(R.id.teacher_phone);
                TextView courseInfoTV = (TextView) convertView.findViewById(R.id.course_info);
                TextView coursePriceTV = (TextView) convertView.findViewById(R.id.course_price);
                holder = new InnerViewHolder(index, teacherPicIV, teacherNameTV, teacherTypeTV,
                        teacherPhoneTV, courseInfoTV, coursePriceTV);
                convertView.setTag(holder);
            } else {
                holder = (InnerViewHolder) convertView.getTag();
            }
            // Content is bound again on every call, for new and reused rows alike, so a row always
            // shows the current array element.
            holder.setContentInfo(mContext, mDataArray[index]);
            contentView = convertView;
        }
        return contentView;
    }

    private boolean isNeedReInflate(int index, View convertView) {
        boolean needInflate = false;
        if (convertView == null) {
            needInflate = true;
        } else if (convertView.getTag() == null) {
            needInflate = true;
        } else {
            // The cast relies on the tag being an InnerViewHolder, which holds because in this
            // class only getView sets the tag.
            InnerViewHolder holder = (InnerViewHolder) convertView.getTag();
            if (holder.getIndex() != index) {
                needInflate = true;
            }
        }
        return needInflate;
    }

    //**************************************************************
    //Inner ViewHolder class
    //**************************************************************
    static class InnerViewHolder {
        private TextView mTeacherNameTV;    //老师名字
        private TextView mTeacherTypeTV;    //老师类型
        private TextView mTeacherPhoneTV;   //老师电话
        private TextView mCourseInfoTV;   //所教内容信息
        private TextView mCoursePriceTV;   //所教费用信息
        private ImageView mTeacherPicIV;    //老师头像
        private int mIndex;   //数组中序号，用于优化

        public InnerViewHolder(int index, ImageView teacherPicIV, TextView teacherNameTV,
                               TextView teacherTypeTV, TextView teacherPhoneTV,
                               TextView courseInfoTV, TextView coursePriceTV) {
            mIndex = index;
            mTeacherPicIV = teacherPicIV;
            mTeacherNameTV = teacherNameTV;
            mTeacherTypeTV = teacherTypeTV;
            mTeacherPhoneTV = teacherPhoneTV;
            mCourseInfoTV = courseInfoTV;
            mCoursePriceTV = coursePriceTV;
        }

        public int getIndex() {
            return mIndex;
        }

        public void setContentInfo(Context context, InfoMyTeacher data) {
            try {
                //Set teacher pic
                String pic_url = data.getPicUrl();
                // The avatar request is skipped when the URL is empty or is the literal text
                // "null". The same placeholder drawable serves as both the loading image and the
                // error image.
                if (mTeacherPicIV != null && !TextUtils.isEmpty(pic_url) && !pic_url.equals("null")) {
                    ImageLoader loader = AppController.getInstance().getImageLoader();
                    ImageLoader.ImageListener listener = ImageLoader.getImageListener(mTeacherPicIV,
                            R.drawable.center_my_head, R.drawable.center_my_head);
                    loader.get(pic_url, listener);
                }

                //set teacher's basic information
                PersonalCenterActivity.setTextViewContent(mTeacherNameTV, data.getName());
                PersonalCenterActivity.setTextViewContent(mTeacherTypeTV, data.getGrade());
                PersonalCenterActivity.setTextViewContent(mTeacherPhoneTV, data.getPhone());

                //set teacher's teach information
                PersonalCenterActivity.setTextViewContent(mCourseInfoTV, data.getCourse());
                PersonalCenterActivity.setTextViewContent(mCoursePriceTV, data.getPrice());
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }
}
