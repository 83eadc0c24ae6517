/*
 * Lays out a 64-cell grid of square cells, each one eighth of the window width, for picking course
 * time slots. Cells 0, 8, 16 and so on up to 56 carry the start-hour labels 08:00 to 22:00, so
 * each group of eight positions stands for one two-hour band. getView colours a cell white when
 * the caller's map holds a slot bean at that position and grey otherwise. It sizes a slot's text
 * view by the slot's length: a full square for two hours, or half a square for any other length,
 * pushed into the lower half when the slot starts after its band's start hour.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlatra.o2o.common.AppController;
import com.ixlatra.o2o.ta.R;

import java.util.HashMap;
import java.util.Map;

public class TimeOptionGridAdapter extends BaseAdapter {

    /**
     * Slot beans keyed by grid position (0 to 63); a position absent from the map renders as a
     * grey cell. The map is held by reference, so the caller's later changes show on the next
     * getView.
     */
    private Map<Integer, CourseTimeGridViewBean> map;
    private Map<Integer,String> defText = new HashMap<Integer,String>();//每行的开端时间
    /**
     * Maps a band index, (start hour minus 8) divided by 2, to that band's start hour; an
     * odd-length slot uses it to choose the top or bottom half of its cell.
     */
    private Map<Integer,Integer> timeInfo = new HashMap<Integer, Integer>();
    private int textViewWidth;//宽度

    public TimeOptionGridAdapter(Map<Integer, CourseTimeGridViewBean> map, int windowWidth) {
        this.map = map;
        // Eight cells per row, so a 1080-pixel window gives 135-pixel squares.
        this.textViewWidth = windowWidth / 8;
        init();
    }

    private void init(){
        defText.put(0,"08:00");
        defText.put(8,"10:00");
        defText.put(16,"12:00");
        defText.put(24,"14:00");
        defText.put(32,"16:00");
        defText.put(40,"18:00");
        defText.put(48,"20:00");
        defText.put(56,"22:00");
        timeInfo.put(0,8);
        timeInfo.put(1,10);
        timeInfo.put(2,12);
        timeInfo.put(3,14);
        timeInfo.put(4,16);
        timeInfo.put(5,18);
        timeInfo.put(6,20);
        timeInfo.put(7,22);
    }


    @Override
    public int getCount() {
        // Fixed at 64, which is 8 bands of 8 cells, no matter how many beans the map holds.
        return 64;
    }

    @Override
    public Object getItem(int position) {
        return map.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = View.inflate(AppController.getInstance(),R.layout.time_option_grid_item,null);
            holder.layout = convertView.findViewById(R.id.layout_id);
            holder.timeText = (TextView)convertView.findViewById(R.id.time);
            holder.layout.setLayoutParams(new LinearLayout.LayoutParams(textViewWidth, textViewWidth));
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }

        //显示时间
        if(defText.containsKey(position)) {
            holder.timeText.setText(defText.get(position));
        } else {
            holder.timeText.setText("");
        }

        if(map.containsKey(position)){
            CourseTimeGridViewBean timeBean = (CourseTimeGridViewBean)getItem(position);
            if((timeBean.getEndHourInt()-timeBean.getStartHourInt())==2){
               holder.timeText.setLayoutParams(new LinearLayout.LayoutParams(textViewWidth, textViewWidth));

            }else {
                int hourInfo = 0;
               // Example: a slot starting at 9 gives (9-8)/2 = 0 and hourInfo 8, and because 9 > 8
               // it gets a half-cell top margin. A slot starting at 10 maps to band 1, hourInfo
               // 10, and stays in the top half. A band index outside 0 to 7 leaves hourInfo at 0.
               if(timeInfo.containsKey(((timeBean.getStartHourInt()-8)/2))){
                   hourInfo = timeInfo.get(((timeBean.getStartHourInt() - 8) / 2));
               }
               LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(textViewWidth, textViewWidth/2);
                if(timeBean.getStartHourInt()>hourInfo){
                    params.setMargins(0,textViewWidth/2,0,0);
                }
                holder.timeText.setLayoutParams(params);
            }
            holder.timeText.setBackgroundColor(Color.parseColor("#ffffff"));

        }else{
            // A recycled cell may still carry a half-height slot's size and margin.
            holder.timeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            holder.timeText.setBackgroundColor(Color.parseColor("#eeeeee"));
        }

        return convertView;
    }

    static class ViewHolder{
        TextView timeText;
        View layout;
    }
}
