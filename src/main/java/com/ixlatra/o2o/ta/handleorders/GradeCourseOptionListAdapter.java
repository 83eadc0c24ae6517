/*
 * Backs a single-choice list of a teacher's lessons. Each row shows the grade name followed by the
 * course name, with a check icon visible only on the row whose index equals pos. Rows reuse a
 * ViewHolder kept in the view's tag. The caller moves the choice with setData, then calls
 * notifyDataSetChanged to redraw.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.TaTeacher;

public class GradeCourseOptionListAdapter extends BaseAdapter {

	/**
	 * Index of the marked row. It starts at 0, so the first row shows as chosen until setData is
	 * called.
	 */
	private int pos;

	public GradeCourseOptionListAdapter(TaTeacher.LessonInfo[] lessonInfos) {
		super();
		this.lessonInfos = lessonInfos;
	}

	private TaTeacher.LessonInfo[] lessonInfos;

	public GradeCourseOptionListAdapter() {
	}

	@Override
	public int getCount() {
		return lessonInfos.length;
	}

	@Override
	public Object getItem(int position) {
		return lessonInfos[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			// Rows reuse the cancel-orders item layout, and its reason text view holds the lesson
			// label.
			convertView = View.inflate(AppController.getInstance(),
					R.layout.cancel_orders_list_item, null);
			holder.reasonText = (TextView) convertView.findViewById(R.id.reason);
			holder.choseIconView = (ImageView) convertView
					.findViewById(R.id.chose_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		TaTeacher.LessonInfo item = lessonInfos[position];
		// Every row sets the icon's visibility both ways, so a recycled view never keeps a stale
		// check mark.
		if (pos == position) {
			holder.choseIconView.setVisibility(View.VISIBLE);
		} else {
			holder.choseIconView.setVisibility(View.GONE);
		}
		// A null grade or course shows as "null". "初二" and "数学" give "初二数学".
		holder.reasonText.setText(item.getGradeName() + item.getCourseName());
		return convertView;
	}

	public void setData(int pos) {
		this.pos = pos;
	}

	static class ViewHolder {

		TextView reasonText;
		ImageView choseIconView;
	}
}
