/*
 * Renders the header row of one alarm group: its date and time, parsed from the alarm id, and a
 * checkbox that marks the group for deletion. The board's modeDel decides whether the checkbox is
 * visible, and each click flips the board's needDel and mirrors it in the checkbox.
 */
package com.melsatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.misc.ExpandlistviewItem;
import com.qkeeper.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AlarmGroupView extends LinearLayout {

    Context context;

    public AlarmGroupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AlarmGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AlarmGroupView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context cont){
        this.context = cont;

    }

    TextView textView;
    CheckBox delBox;
    NVDeviceNode node;
    /**
     * Both formatters are shared by every instance and use the default locale and time zone.
     */
    private static SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
    public void setData(final ExpandlistviewItem  board, NVDeviceNode node){
        
        if (board != null) {   
            textView = (TextView) findViewById(R.id.group_tv);            
            
            // The alarm id is parsed twice, once for the date and once for the time. An id that
            // fails to parse yields 0, which formats as the epoch.
            textView.setText(sdfDate.format(new Date(getTime(board.getNVDeviceAlarm().alarmID))) +  " " + sdfTime.format(new Date(getTime(board.getNVDeviceAlarm().alarmID))));
            delBox = (CheckBox) findViewById(R.id.event_remove_cb);
            delBox.setOnClickListener(new OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    // The board, not the checkbox, holds the selection state; the box only shows
                    // it.
                    if(board.needDel){
                        board.needDel = false;
                    }else{
                        board.needDel = true;
                    }
                    delBox.setChecked(board != null ?board.needDel:false);
                }
            });
            // INVISIBLE rather than GONE keeps the checkbox's space, so the row does not shift
            // when delete mode changes.
            if (board.modeDel) {
                delBox.setVisibility(View.VISIBLE);
            }else{
                delBox.setVisibility(View.INVISIBLE);
            }
            delBox.setChecked(board != null ?board.needDel:false);
        }
    }
    
    // The alarm id encodes its timestamp as yyyyMMddHHmmss
    public long getTime(long time){
        Date date = null;
        SimpleDateFormat time1 = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // The id is read through its decimal digits in the default time zone. On a
            // ParseException 0 is returned.
            date = time1.parse(time+"");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date != null ? date.getTime() :0;
    }
}
