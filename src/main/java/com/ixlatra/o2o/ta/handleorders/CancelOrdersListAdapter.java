/*
 * Shows a fixed list of three cancellation reasons with ids "1", "3" and "0". The id field holds
 * the selected reason's id: the matching row shows the chosen icon, and the last row hides its
 * divider. setData ignores empty ids, so the previous selection stays.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;

import java.util.ArrayList;
import java.util.List;

public class CancelOrdersListAdapter extends BaseAdapter {
	
	/**
	 * Starts at "1", the first reason, matching CancelOrdersActivity's default.
	 */
	private String id = "1";
	
	private List<Reason> reasons;

	public CancelOrdersListAdapter() {
		initData();
	}

	private void initData() {
		reasons = new ArrayList<Reason>();
		
		Reason reason1 = new Reason();
		reason1.id = "1";
		reason1.name = "不满意推荐的老师";
		reasons.add(reason1);
		
		Reason reason2 = new Reason();
		reason2.id = "3";
		reason2.name = "随便看看";
		reasons.add(reason2);
		
		Reason reason3 = new Reason();
		reason3.id = "0";
		reason3.name = "其他原因";
		reasons.add(reason3);
	}
	
	@Override
	public int getCount() {
		return reasons.size();
	}

	@Override
	public Object getItem(int position) {
		return reasons.get(position);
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
			convertView = View.inflate(AppController.getInstance(), R.layout.cancel_orders_list_item, null);
			holder.reasonText = (TextView) convertView.findViewById(R.id.reason);
			holder.choseIconView = (ImageView) convertView.findViewById(R.id.chose_icon);
			holder.dividerLine  = convertView.findViewById(R.id.divider_line);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Reason reason = reasons.get(position);
		// Selection is matched by id string, not by position.
		if (id.equals(reason.id)) {
			holder.choseIconView.setVisibility(View.VISIBLE);
		} else {
			holder.choseIconView.setVisibility(View.GONE);
		}

		holder.reasonText.setText(reason.name);
		// With three reasons, only position 2 drops its divider.
		if (position == reasons.size() - 1) {
			holder.dividerLine.setVisibility(View.GONE);
		} else {
			holder.dividerLine.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	public void setData(String id) {
		if (!TextUtils.isEmpty(id)) {
			this.id = id;
		}
	}
	
	static class ViewHolder {
		TextView reasonText;
		ImageView choseIconView;
		View dividerLine;
	}
	
	static class Reason {
		/**
		 * CancelOrdersActivity treats id "0" as the free-text reason.
		 */
		public String id;
		public String name;
	}

}
