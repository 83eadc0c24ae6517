/*
 * Builds the cells of a horizontal list of candidate teachers, one per element of the teacher
 * array passed to the constructor. getView shows each teacher's name and avatar and a flag view.
 * It highlights the teacher whose id equals the stored teacherId. Avatars come from the app-wide
 * Volley ImageLoader held by AppController. Each cell keeps its pending image request, so a reused
 * cell cancels the load it started for its previous teacher.
 */
package com.ixlatra.o2o.ta.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.ArrangementPickingDetail;

public class HorizontalListViewAdapter extends BaseAdapter {
	Bitmap iconBitmap;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Backs getCount and getItem directly, so positions are indexes into this array.
	 */
	private ArrangementPickingDetail.OptionTeacher[] teachers;
	/**
	 * Id of the highlighted teacher, compared with each teacher's getId() in getView.
	 */
	private int teacherId;
	/**
	 * Cached child views of one cell, stored as the cell's tag so reused cells skip findViewById.
	 * mImageRequest holds the avatar load this cell last started.
	 */
	private static class ViewHolder {
		private ImageView mImage;
		private TextView mTitle;
		private View view;
		private ImageLoader.ImageContainer mImageRequest;
	}

	public HorizontalListViewAdapter(Context context,
			ArrangementPickingDetail.OptionTeacher[] teachers, int teacherId) {
		this.teacherId = teacherId;
		this.mContext = context;
		this.teachers = teachers;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return teachers.length;
	}

	@Override
	public Object getItem(int position) {
		return teachers[position];
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not tied to a teacher if the array changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.galley_item_option_teacher, null);
			holder.mImage = (ImageView) convertView
					.findViewById(R.id.teacher_avatar);
			holder.mTitle = (TextView) convertView
					.findViewById(R.id.teacher_name);
			holder.view = convertView.findViewById(R.id.link_teacher_flag);
			// The tag is how the else branch below gets the holder back from a recycled view.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ArrangementPickingDetail.OptionTeacher teacher = teachers[position];
		holder.mTitle.setText(teacher.getUser().getName());
		// A recycled cell drops the avatar request of the teacher it showed before.
		if (holder.mImageRequest != null) {
			holder.mImageRequest.cancelRequest();
		}
		// default_head is passed as both the placeholder and the error image, so a failed load
		// still shows it.
		holder.mImageRequest = setImageView(holder.mImage, teacher.getUser().getAvatarUrl(),
				R.drawable.default_head);
		// Both branches set visibility because a recycled cell keeps whatever state its previous
		// teacher left.
		if (teacher.isNew()) {
			holder.view.setVisibility(View.GONE);
		} else {
			holder.view.setVisibility(View.VISIBLE);
		}
		int color;
		// The selected teacher gets the select_teache drawable on the right of the name, bright
		// orange text and a selected cell. Every other cell is reset to no drawable and black3
		// text, which clears state left over from recycling.
		if (teachers[position].getId() == teacherId) {
			holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.select_teache, 0);
			color = mContext.getResources().getColor(R.color.bright_orange);
			convertView.setSelected(true);
		} else {
			holder.mTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			color = mContext.getResources().getColor(R.color.black3);
			convertView.setSelected(false);
		}
		holder.mTitle.setTextColor(color);
		return convertView;
	}

	/**
	 * Builds a listener that writes into the given ImageView, then asks the shared loader for the
	 * url. The returned container is kept by the caller so the request can be cancelled later.
	 */
	private ImageLoader.ImageContainer setImageView(ImageView imageview, String url, int defaultId) {
		ImageLoader imageLoader = AppController.getInstance().getImageLoader();
		ImageLoader.ImageListener listener = ImageLoader.getImageListener(imageview,
				defaultId, defaultId);
		return imageLoader.get(url, listener);
	}

	/**
	 * Only stores the id; cells change only when getView runs again for them.
	 */
	public void setTeacherId(int teacherId) {
		this.teacherId = teacherId;
	}
}
