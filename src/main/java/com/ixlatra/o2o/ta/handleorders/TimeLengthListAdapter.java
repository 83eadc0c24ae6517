/*
 * Lists three fixed lesson durations of 2, 3 and 4 hours. It shows a check icon on the row whose
 * id equals the id of the TimeLength given to the constructor.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;

import java.util.ArrayList;
import java.util.List;

public class TimeLengthListAdapter extends BaseAdapter {
    private List<TimeLength> timeLengths = new ArrayList<TimeLength>();
    private TimeLength timeLength;

    static class TimeLength{
        public int id;
        public String name;
    }

    /**
     * The selection must not be null, because getView reads its id for every row. It is compared
     * by id, so a separate object with a matching id still marks that row.
     */
    public TimeLengthListAdapter(TimeLength timeLength){
        init();
        this.timeLength = timeLength;
    }

    private void init() {
        TimeLength two = new TimeLength();
        two.id = 2;
        two.name = "2小时";
        timeLengths.add(two);

        TimeLength three = new TimeLength();
        three.id = 3;
        three.name = "3小时";
        timeLengths.add(three);

        TimeLength four = new TimeLength();
        four.id = 4;
        four.name = "4小时";
        timeLengths.add(four);
    }

    @Override
    public int getCount() {
        return timeLengths.size();
    }

    @Override
    public Object getItem(int i) {
        return timeLengths.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A new row is inflated on every call and convertView is ignored, so no view state carries
        // over between rows.
        View view = View.inflate(AppController.getInstance(), R.layout.dialog_timelength_list_item, null);
        TextView text = (TextView)view.findViewById(R.id.text_id);
        View choseIcon = view.findViewById(R.id.chose_icon);
        TimeLength tl = timeLengths.get(i);
        text.setText(tl.name);
        if (timeLength.id == tl.id){
            choseIcon.setVisibility(View.VISIBLE);
        } else {
            choseIcon.setVisibility(View.GONE);
        }
        return view;
    }
}
