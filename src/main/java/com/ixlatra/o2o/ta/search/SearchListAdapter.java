/*
 * Turns an array of Arrangement objects into rows of the search list, one row per element, with
 * the position also used as the item id. getView reuses rows through a ViewHolder tag and first
 * resets every field to its defaults. It then fills in the new or old student flag, the student's
 * avatar, name and courses, and the parent's phone. When the options name a teacher known to
 * TaInfo, it also fills in the teacher's details and the contact line. The adapter starts no
 * activities itself: its click listeners send messages to the Handler supplied by the fragment.
 */
package com.ixlatra.o2o.ta.search;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.entity.Parent;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.TaAppController;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementOption;
import com.ixlatra.o2o.ta.entity.TaInfo;
import com.ixlatra.o2o.ta.entity.TaStudent;
import com.ixlatra.o2o.ta.entity.TaTeacher;

public class SearchListAdapter extends BaseAdapter {

    /**
     * The array is held by reference, so redraws show the current state of its elements.
     */
    private Arrangement[] mArrangements;

    public void addArrangement(Arrangement arrangement) {
    }

    /**
     * 用于跟fragment的通信，自定义消息处理器
     */
    private Handler mHandler;

    /**
     * 打电话请求requestCode
     */
    private int mCallRequestCode;

    /**
     * callRequestCode must match the code that the fragment's handler checks, since it becomes
     * msg.what for call clicks, and with one added, for student taps.
     */
    public SearchListAdapter(Handler handler, Arrangement[] arrangements, int callRequestCode) {
        mArrangements = arrangements;
        mHandler = handler;
        mCallRequestCode = callRequestCode;
    }

    @Override
    public int getCount() {
        return mArrangements.length;
    }

    @Override
    public Object getItem(int position) {
        return mArrangements[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 封装一个对象Holder，里面存放各个item中的各个控件。
        ViewHolder holder;
        // 如果convertView等于null，则加载R.layout.list_item_search布局文件，并创建一个holder对象，把布局文件中的各个控件查找出来，放入holder对象中的各个变量内。
        // 最后，调用setTag()方法将holder对象和View的标记(tag)绑定，以供后面使用。
        if (convertView == null) {
            // A new row is inflated only when no recycled view is offered, so the findViewById
            // lookups run once per row.
            holder = new ViewHolder();// 声明一个ViewHolder对象。
            // 解析布局文件。把xml布局文件解析成View树形对象。
            convertView = View.inflate(AppController.getInstance(), R.layout.list_item_search, null);
            // 查找各个控件。
            holder.image_flag = (ImageView) convertView.findViewById(R.id.image_flag);
            holder.image_student = (ImageView) convertView.findViewById(R.id.image_student);
            holder.text_student_name = (TextView) convertView.findViewById(R.id.text_student_name);
            holder.text_student_telphone = (TextView) convertView
                    .findViewById(R.id.text_student_telphone);
            holder.text_student_courseJoin = (TextView) convertView
                    .findViewById(R.id.text_student_courseJoin);
            holder.image_teacher = (ImageView) convertView.findViewById(R.id.image_teacher);
            holder.text_teacher_name = (TextView) convertView.findViewById(R.id.text_teacher_name);
            holder.text_teacher_lable = (TextView) convertView.findViewById(R.id.text_teacher_lable);
            holder.text_teacher_price = (TextView) convertView.findViewById(R.id.text_teacher_price);
            holder.contact_parents = (TextView) convertView.findViewById(R.id.contact_parents);
            // 把holder对象和convertView（即layout控件）绑定到一起，下回可以直接取出来使用。
            convertView.setTag(holder);
        } else { // 如果convertView不等于null，则重用convertView，从tag中取出holder。
            // The holder is null if the recycled view carries no tag; the check below returns such
            // a row unchanged.
            holder = (ViewHolder) convertView.getTag();
        }


        // The position indexes the array directly; getCount keeps it below the array's length.
        final Arrangement arrangement = mArrangements[position];
        // A null element returns the row without the reset below, so a recycled row keeps its old
        // content.
        if (holder == null || arrangement == null) {
            return convertView;
        }
        // A recycled row still shows the arrangement bound before: clear what a missing student,
        // parent or teacher would leave of it, listeners included.
        holder.image_student.setImageResource(R.drawable.default_head);
        holder.text_student_name.setText("");
        holder.text_student_courseJoin.setText("");
        holder.text_student_telphone.setText("");
        holder.image_teacher.setImageResource(R.drawable.default_head);
        holder.text_teacher_name.setText("");
        holder.text_teacher_lable.setText("");
        holder.text_teacher_price.setText("");
        holder.contact_parents.setText(R.string.contact_parent_button);
        holder.contact_parents.setOnClickListener(null);
        convertView.findViewById(R.id.item_student).setOnClickListener(null);

        // --ListItem左上角的标识：新生和旧生-----------------------------------------------------
        boolean isNewStudent = arrangement.isNewStudent();
        if (isNewStudent) {
            holder.image_flag.setImageResource(R.drawable.new_student);
        } else {
            holder.image_flag.setImageResource(R.drawable.old_student);
        }
        // --学生头像和姓名和电话------------------------------------------------------------------
        // 初始化图象加载器。
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // 获得student、parent、teacher对象
        TaStudent tStudent = arrangement.getStudent();
        final Parent tParent = arrangement.getParent();
        ArrangementOption tArrangementOption = arrangement.getOptions();
        if (tStudent != null) {
            // 获得学生头像URL
            String studentPortraitUrl = tStudent.getAvatarUrl();
            // Volley's listener shows default_head while the image loads and if loading fails; an
            // empty URL sets default_head directly.
            if (!TextUtils.isEmpty(studentPortraitUrl)) {
                // 通过头像链接地址获得Drawable对象并显示。如果没有下载完成，则使用一个默认的Drawable对象。
                ImageLoader.ImageListener studentPortraitListener = ImageLoader.getImageListener(holder.image_student,
                        R.drawable.default_head, R.drawable.default_head);
                imageLoader.get(studentPortraitUrl, studentPortraitListener);
            } else {
                holder.image_student.setImageResource(R.drawable.default_head);
            }
            // 学生姓名
            holder.text_student_name.setText(tStudent.getName());
            // 学生课程
            String courseJoin = TaAppController.getInstance().getResources().getString(
                    R.string.list_search_text_student_courseJoin);
            // The resource string is used as a format pattern and filled with the student's
            // course-join string.
            holder.text_student_courseJoin.setText(String.format(courseJoin, tStudent.getCourseJoinString()));
        }
        if (tParent != null) {
            // 学生电话
            holder.text_student_telphone.setText(tParent.getPhone());
        }
        // --老师头像、姓名和价格------------------------------------------------------------------
        if (tArrangementOption != null) {
            // 获得老师对象
            int teacherId = tArrangementOption.getTeacherId();
            // Without options, or without a teacher in TaInfo, the teacher fields, the contact
            // text and both click listeners keep the defaults set above, so the row does nothing
            // when tapped.
            TaTeacher tTeacher = TaInfo.getInstance().getTeacher(teacherId);
            if (tTeacher != null) {
                // 获得老师头像URL
                String teacherPortraitUrl = tTeacher.getAvatarUrl();
                if (!TextUtils.isEmpty(teacherPortraitUrl)) {
                    // 通过头像链接地址获得Drawable对象并显示。如果没有下载完成，则使用一个默认的Drawable对象。
                    ImageLoader.ImageListener teacherPortraitListener = ImageLoader.getImageListener(holder.image_teacher,
                            R.drawable.default_head, R.drawable.default_head);
                    imageLoader.get(teacherPortraitUrl, teacherPortraitListener);
                } else {
                    holder.image_teacher.setImageResource(R.drawable.default_head);
                }
                // 老师姓名
                holder.text_teacher_name = (TextView) convertView.findViewById(R.id.text_teacher_name);
                holder.text_teacher_name.setText(tTeacher.getName());
                // 老师标签
                holder.text_teacher_lable = (TextView) convertView.findViewById(R.id.text_teacher_lable);
                // The label is the level name and the grade courses joined by one space; a level L
                // with courses C gives "L C".
                String tGradeCourses = String.format("%s %s",
                        tTeacher.getLevelName(),
                        tTeacher.getConGradeCourses());
                holder.text_teacher_lable.setText(tGradeCourses);
                // 老师价格
                holder.text_teacher_price = (TextView) convertView.findViewById(R.id.text_teacher_price);
                String yuan = TaAppController.getInstance().getResources().getString(R.string.yuan);
                // The teacher's price range fills the yuan format pattern.
                holder.text_teacher_price.setText(String.format(yuan, tTeacher.getPriceRange()));
                // 联系家长------------------------------------------------------------------------
                // 联系家长时间
                holder.contact_parents = (TextView) convertView.findViewById(R.id.contact_parents);
                String contact_parents_text = TaAppController.getInstance().getResources().getString(R.string.contact_parents_text);
                long currentMills = System.currentTimeMillis();
                long createTimeMills = arrangement.getCreateTime().getTime().getTime();
                // The elapsed time since creation in milliseconds; for example, an arrangement
                // created 90 minutes ago gives 5,400,000, which CommonUtils formats. The
                // fragment's ten-second refresh recomputes it.
                long timeIntervalInMills = currentMills - createTimeMills;
                String timeIntervalOfDay = CommonUtils.formatTimeIntervalOfDay(timeIntervalInMills);
                holder.contact_parents.setText(String.format(contact_parents_text, timeIntervalOfDay));
                // The listeners are set again on each bind, replacing the ones cleared above.
                holder.contact_parents.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 调用拨打电话界面
                        String number = tParent != null ? tParent.getPhone() : null;
                        if (TextUtils.isEmpty(number)) {
                            number = "";
                        }
                        // obtainMessage binds the message to mHandler, so sendToTarget delivers it
                        // to the fragment's handler.
                        Message msg = mHandler.obtainMessage();
                        msg.obj = number;
                        msg.what = mCallRequestCode;
                        // The teacher id and arrangement id go in arg1 and arg2, and the fragment
                        // stores them before starting the call.
                        msg.arg1 = arrangement.getOptions().getTeacherId();
                        msg.arg2 = arrangement.getId();
                        msg.sendToTarget();
                    }

                });
                // 跳转学生录入信息-------------------------------------------------------------------
                View itemStudent = convertView.findViewById(R.id.item_student);
                itemStudent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Message msg = mHandler.obtainMessage();
                        // The call code plus one, for example 1003 for 1002, is what the
                        // fragment's handler reads as a student-entry tap.
                        msg.what = mCallRequestCode + 1;
                        msg.arg1 = arrangement.getId();
                        msg.sendToTarget();
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * 列表项控件的持有者，主要用来优化ListView的适配器。
     *
     */
    static class ViewHolder {
        // 以下是list_item_search.xml布局文件中各个控件的声明。
        ImageView image_flag;
        ImageView image_student;
        ImageView image_teacher;
        TextView text_student_name;
        TextView text_student_telphone;
        TextView text_student_courseJoin;
        TextView text_teacher_name;
        TextView text_teacher_lable;
        TextView text_teacher_price;
        TextView contact_parents;
    }
}
