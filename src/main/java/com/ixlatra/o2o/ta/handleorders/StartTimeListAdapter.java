/*
 * Lists start-time choices in a dialog, one row per StartTimeInfo showing its label, with a check
 * icon on the row whose label equals the given timeText. The list passed in is stored as given,
 * not copied, so the caller's later changes show up in it.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;

import java.util.List;

public class StartTimeListAdapter extends BaseAdapter {

	private String timeText;
	private List<StartTimeBean.StartTimeInfo> timeInfos;

	/**
	 * Leaves timeText and timeInfos null; getCount, getItem and getView read both.
	 */
	public StartTimeListAdapter() {
		init();
	}

	public StartTimeListAdapter(String timeText, List<StartTimeBean.StartTimeInfo> timeInfos) {
		this.timeText = timeText;
		this.timeInfos = timeInfos;
		init();
	}

	private void init() {
	}

	@Override
	public int getCount() {
		return timeInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return timeInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates a new row with the application context on each call, ignoring convertView.
		View view = View.inflate(AppController.getInstance(), R.layout.dialog_timelength_list_item, null);
		TextView text = (TextView) view.findViewById(R.id.text_id);
		View choseIcon = view.findViewById(R.id.chose_icon);
		StartTimeBean.StartTimeInfo info = timeInfos.get(position);
		text.setText(info.getName());
		// Selection is matched by label text, not by the millisecond value.
		if (timeText.equals(info.getName())) {
			choseIcon.setVisibility(View.VISIBLE);
		} else {
			choseIcon.setVisibility(View.GONE);
		}
		return view;
	}

}
