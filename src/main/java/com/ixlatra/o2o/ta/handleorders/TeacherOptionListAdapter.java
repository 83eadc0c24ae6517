/*
 * Feeds a ListView with four fixed reason rows and marks one of them with a check icon. The marked
 * row is the one whose id string equals the adapter's selected id. That id starts at "0", so the
 * last row is marked until setData picks another. Callers must call notifyDataSetChanged
 * afterwards for the icon to move.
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

public class TeacherOptionListAdapter extends BaseAdapter {
    private List<Reason> reasons;
    /**
     * The default selection matches the id of the last reason, not the first.
     */
    private String id = "0";

    public TeacherOptionListAdapter(){
      initData();
    }

    /**
     * List order is display order, and ids differ from positions; for example, position 3 holds id
     * "0".
     */
    private void initData() {
        reasons = new ArrayList<Reason>();
        Reason dissatisfied = new Reason();
        dissatisfied.id = "1";
        dissatisfied.name = "不满意推荐的老师";
        reasons.add(dissatisfied);

        Reason later = new Reason();
        later.id = "2";
        later.name = "要求稍后联系";
        reasons.add(later);

        Reason look = new Reason();
        look.id = "3";
        look.name = "随便看看";
        reasons.add(look);

        Reason other = new Reason();
        other.id = "0";
        other.name = "其他原因";
        reasons.add(other);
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
        // Returns the position, not the reason's string id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled through a ViewHolder stored as the view's tag. Both branches of the
        // icon check below are needed so that a reused row does not keep a stale check.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(AppController.getInstance(), R.layout.cancel_orders_list_item, null);
            holder.reasonText = (TextView) convertView.findViewById(R.id.reason);
            holder.choseIconView = (ImageView)convertView.findViewById(R.id.chose_icon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Reason reason = reasons.get(position);
        if (id.equals(reason.id)) {
            holder.choseIconView.setVisibility(View.VISIBLE);
        } else {
            holder.choseIconView.setVisibility(View.GONE);
        }
        holder.reasonText.setText(reason.name);
        return convertView;
    }

    public void setData(String id){
        // Null or empty ids are ignored, and the current selection stays.
        if (!TextUtils.isEmpty(id)){
            this.id = id;
        }
    }

    static class  ViewHolder{
        TextView reasonText;
        ImageView choseIconView;
    }

    static class  Reason{
        public String id;
        public String name;
    }
}
