/*
 * Renders AddressOptionActivity's flat location list as groups, with each Location's own children
 * as the child rows. getGroupType returns 1 for the two header texts and 0 for everything else.
 * Together with getGroupTypeCount, this makes the list recycle group views per type, so a recycled
 * view always carries the holder type its layout was built with. groupSelect and childSelect
 * record one chosen child, and only that child shows its chosen icon.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;

import java.util.List;

public class AddressOptionExpandableListAdapter extends BaseExpandableListAdapter {

	/**
	 * -1 in both fields means no child is marked.
	 */
	private int groupSelect = -1;
	private int childSelect = -1;
	
	private List<TeachingLocationBean.Data.Location> locations;

	public AddressOptionExpandableListAdapter(List<TeachingLocationBean.Data.Location> locations) {
		this.locations = locations;
	}
	
	/**
	 *  设置选中位置
	 * @param groupSelect
	 * @param childSelect
	 */
	public void setChildSelect(int groupSelect, int childSelect) {
		this.groupSelect = groupSelect;
		this.childSelect = childSelect;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		TeachingLocationBean.Data.Location location = locations.get(groupPosition);
		// A group with no children list yields no child, and getChildrenCount reports 0 for it.
		if (location != null && location.getChildren() != null) {
			return location.getChildren().get(childPosition);
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ChildViewHolder();
			// Rows are inflated from the application context with no parent view.
			convertView = View.inflate(AppController.getInstance(), R.layout.address_option_child_list_item, null);
			viewHolder.childAreaTextView = (TextView) convertView.findViewById(R.id.child_area);
			viewHolder.choseIcon = convertView.findViewById(R.id.chose_icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ChildViewHolder) convertView.getTag();
		}
		
		TeachingLocationBean.Data.Location.Children children = (TeachingLocationBean.Data.Location.Children) getChild(groupPosition, childPosition);
		if (children != null) {
			// Row text is the school name, a space, then the school location.
			viewHolder.childAreaTextView.setText(children.getSchoolName() + " " + children.getSchoolLocation());

		    // INVISIBLE rather than GONE keeps the icon's space, so marked and unmarked rows line
		    // up.
		    if (groupSelect == groupPosition && childSelect == childPosition) {
		    	viewHolder.choseIcon.setVisibility(View.VISIBLE);
		    } else {
		    	viewHolder.choseIcon.setVisibility(View.INVISIBLE);
		    }
		}
		
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		TeachingLocationBean.Data.Location location = locations.get(groupPosition);
		if (location != null && location.getChildren() != null) {
			return location.getChildren().size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return locations.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return locations.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 *  通过getGroupType和getGroupTypeCount来对group中的view进行复用。
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		TeachingLocationBean.Data.Location location = (TeachingLocationBean.Data.Location) getGroup(groupPosition);

		if (convertView == null) {
			// Type 0 uses the plain item layout; type 1 uses the title layout with a different
			// text view id.
			switch (getGroupType(groupPosition)) {
			case 0:
			    GroupViewHolder1 viewHolder1 = new GroupViewHolder1();
				convertView = View.inflate(AppController.getInstance(), R.layout.address_option_list_item, null);
				viewHolder1.areaTextView = (TextView) convertView.findViewById(R.id.area);
				viewHolder1.areaTextView.setText(location.getName());
				convertView.setTag(viewHolder1);
				break;
			case 1:
				GroupViewHolder2 viewHolder2 = new GroupViewHolder2();
				convertView = View.inflate(AppController.getInstance(), R.layout.address_option_list_item_title, null);
				viewHolder2.areaTextView = (TextView) convertView.findViewById(R.id.text_id);
				viewHolder2.areaTextView.setText(location.getName());
				convertView.setTag(viewHolder2);
			    break;
			}
		} else {
			// The recycled view was built for this same type, so its tag cast matches.
			switch (getGroupType(groupPosition)) {
			case 0:
			    GroupViewHolder1 viewHolder1 = (GroupViewHolder1) convertView.getTag();
			    viewHolder1.areaTextView.setText(location.getName());
				break;
			case 1:
				GroupViewHolder2 viewHolder2 = (GroupViewHolder2) convertView.getTag();
				viewHolder2.areaTextView.setText(location.getName());
				break;
			}
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	@Override
	public int getGroupType(int groupPosition) {
		TeachingLocationBean.Data.Location location = (TeachingLocationBean.Data.Location) getGroup(groupPosition);
		// Matching is on exact name text, so any location whose name equals one of these strings
		// also renders as a header.
		if ("常用地址".equals(location.getName()) || "更多地址".equals(location.getName())) {
			return 1;
		}
		return 0;
	}
	
	@Override
	public int getGroupTypeCount() {
		// Must equal the number of distinct values getGroupType can return, which here is two.
		return 2;
	}
	
	static class GroupViewHolder1 {
		TextView areaTextView;
		View choseIcon;
	}
	
	static class GroupViewHolder2 {
		TextView areaTextView;
		View choseIcon;
	}
	
	static class ChildViewHolder {
		TextView childAreaTextView;
		View choseIcon;
	}

}
