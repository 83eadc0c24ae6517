/*
 * Binds an array of student course details to list rows, one row per course. Each row shows the
 * teacher's photo, name, course name, class count, assistant name and last lesson date. getView
 * recycles row views, keeping their child views in a ViewHolder stored as the row's tag.
 */
package com.ixlatra.o2o.ta.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.StudentCourseDetails;

import java.util.Date;

public class TeacherInfoListAdapter extends BaseAdapter {

    /**
     * The fragment passes only non-null, non-empty arrays; getCount reads the length directly.
     */
    private StudentCourseDetails.StudentCourseDetail[] mStudentCourseDetailArray;

    public TeacherInfoListAdapter(StudentCourseDetails.StudentCourseDetail[] studentCourseDetailArray) {
        mStudentCourseDetailArray = studentCourseDetailArray;
    }

    @Override
    public int getCount() {
        return mStudentCourseDetailArray.length;
    }

    @Override
    public Object getItem(int position) {
        return mStudentCourseDetailArray[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the array changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated with the application context and no parent; its holder goes into
        // the tag so recycled rows skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(AppController.getInstance(), R.layout.list_item_teacherinfo, null);
            holder.image_teacher = (NetworkImageView) convertView.findViewById(R.id.image_teacher);
            holder.text_teacher_name = (TextView) convertView.findViewById(R.id.text_teacher_name);
            holder.text_teacher_subject = (TextView) convertView.findViewById(R.id.text_teacher_subject);
            holder.text_teacher_classesnum = (TextView) convertView.findViewById(R.id.text_teacher_classesnum);
            holder.text_teacher_lable1 = (TextView) convertView.findViewById(R.id.text_teacher_lable1);
            holder.text_teacher_lable2 = (TextView) convertView.findViewById(R.id.text_teacher_lable2);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        StudentCourseDetails.StudentCourseDetail studentCourseDetail =mStudentCourseDetailArray[position];
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // NetworkImageView loads the teacher photo through the shared Volley ImageLoader,
        // replacing the image of a recycled row.
        holder.image_teacher.setImageUrl(studentCourseDetail.getTeacherPic(), imageLoader);
        // The classes_num string is a format pattern that receives the course's lesson count.
        holder.text_teacher_classesnum.setText(String.format(AppController.getInstance().getResources().getString(R.string.classes_num),studentCourseDetail.getCount()));
        holder.text_teacher_name .setText(studentCourseDetail.getTeacherName());
        holder.text_teacher_subject .setText(studentCourseDetail.getCourseName());

        String assistant_name = AppController.getInstance().getResources().getString(R.string.assistant_name);
        // Label and value are joined with two spaces, e.g. the assistant_name label, two spaces,
        // then the assistant's name.
        holder.text_teacher_lable1.setText(String.format("%s  %s", assistant_name, studentCourseDetail.getAssistantName()));

        String lastLesson_time = AppController.getInstance().getResources().getString(R.string.lastLesson_time);
        // The last lesson time is read as epoch milliseconds and printed as year, month and day
        // using Chinese unit characters.
        String datetime = CommonUtils.dateFormat(new Date(studentCourseDetail.getLastLessonTime()), "yyyy年MM月dd日");
        holder.text_teacher_lable2.setText(String.format("%s  %s",lastLesson_time, datetime));

        return convertView;
    }

    static class ViewHolder {
        NetworkImageView image_teacher;
        TextView text_teacher_name ;
        TextView text_teacher_subject ;
        TextView text_teacher_classesnum ;
        TextView text_teacher_lable1 ;
        TextView text_teacher_lable2 ;
    }
}
