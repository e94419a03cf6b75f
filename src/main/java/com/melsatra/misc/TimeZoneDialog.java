/*
 * Shows a wheel picker of numbered time zones inside an AlertDialog, and maps a zone number back
 * to its label. The wheel reports each selection into mTimeZone, which callers read through
 * getTimeZone after the dialog's buttons fire. The list is rebuilt from string resources on every
 * call, with blank entries at both ends that carry zone 0.
 */
package com.melsatra.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

public class TimeZoneDialog
{
    public TimeZoneDialog(Activity activity)
    {
        this.activity = activity;
    }
    
    AlertDialog         dialog;
    
    /**
     * This is the default returned by getTimeZone until the wheel reports a selection: zone 0 with
     * a fixed label.
     */
    TimeZone            mTimeZone = new TimeZone(0, "WAUST-8");
    
    Activity            activity;
    
    public TimeZone getTimeZone()
    {
        return mTimeZone;
    }
    
    /**
     * A linear search that returns the first non-blank label for the given number. For 0 it skips
     * the three blank entries at indexes 0 to 2 and returns the time_zone0 label at index 3. A
     * number with no entry, such as 13, returns "".
     */
    public String getTimeZoneStr( int timezone)
    {
        String str = "";
        List<TimeZone> tList = getTimeZoneList();
        for(int i = 0; i < tList.size(); i++)
        {
            // skip the empty padding entries used by the wheel
            if(timezone == tList.get(i).timeZone && !"".equals(tList.get(i).showString))
            {
                str = tList.get(i).showString;
                break;
            }
        }
        
        return str;
    }
    
    /**
     * Holds 29 entries in this order: three blanks, zones 0 to 12, zones -1 to -11, then two
     * blanks. The labels come from the activity's resources, so the activity must be usable.
     */
    private List<TimeZone> getTimeZoneList()
    {
        List<TimeZone> l = new ArrayList<TimeZone>();
        l.add(new TimeZone(0, ""));
        l.add(new TimeZone(0, ""));
        l.add(new TimeZone(0, ""));
        l.add(new TimeZone(0, activity.getString(R.string.time_zone0)));
        l.add(new TimeZone(1, activity.getString(R.string.time_zone1)));
        l.add(new TimeZone(2, activity.getString(R.string.time_zone2)));
        l.add(new TimeZone(3, activity.getString(R.string.time_zone3)));
        l.add(new TimeZone(4, activity.getString(R.string.time_zone4)));
        l.add(new TimeZone(5, activity.getString(R.string.time_zone5)));
        l.add(new TimeZone(6, activity.getString(R.string.time_zone6)));
        l.add(new TimeZone(7, activity.getString(R.string.time_zone7)));
        l.add(new TimeZone(8, activity.getString(R.string.time_zone8)));
        l.add(new TimeZone(9, activity.getString(R.string.time_zone9)));
        l.add(new TimeZone(10, activity.getString(R.string.time_zone10)));
        l.add(new TimeZone(11, activity.getString(R.string.time_zone11)));
        l.add(new TimeZone(12, activity.getString(R.string.time_zone12)));
        l.add(new TimeZone(-1, activity.getString(R.string.time_zone_1)));
        l.add(new TimeZone(-2, activity.getString(R.string.time_zone_2)));
        l.add(new TimeZone(-3, activity.getString(R.string.time_zone_3)));
        l.add(new TimeZone(-4, activity.getString(R.string.time_zone_4)));
        l.add(new TimeZone(-5, activity.getString(R.string.time_zone_5)));
        l.add(new TimeZone(-6, activity.getString(R.string.time_zone_6)));
        l.add(new TimeZone(-7, activity.getString(R.string.time_zone_7)));
        l.add(new TimeZone(-8, activity.getString(R.string.time_zone_8)));
        l.add(new TimeZone(-9, activity.getString(R.string.time_zone_9)));
        l.add(new TimeZone(-10, activity.getString(R.string.time_zone_10)));
        l.add(new TimeZone(-11, activity.getString(R.string.time_zone_11)));
        l.add(new TimeZone(0, ""));
        l.add(new TimeZone(0, ""));
        return l;
    }
    
    WheelView.OnWheelViewListener listener;
    
    /**
     * The same listener serves both OK and Cancel, so the caller tells them apart by the which
     * argument and reads the choice through getTimeZone.
     */
    public void show(DialogInterface.OnClickListener listener)
    {
        View outerView = LayoutInflater.from(activity).inflate(R.layout.wheel_view, null);
        WheelView wv = (WheelView)outerView.findViewById(R.id.wheel_view_wv);
        
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener()
            {
                @Override
                public void onSelected(int selectedIndex, TimeZone timeZone)
                {
                    // This is overwritten on every selection and is not restored when Cancel is
                    // pressed.
                    mTimeZone = timeZone;
                }
            });
        wv.setOffset(2);
        wv.setItems(getTimeZoneList());
        wv.setSeletion(1);
        
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.time_zone_select)).setView(outerView)
          .setPositiveButton(activity.getString(R.string.util_notice_alert_button_ok_str), listener)
          .setNeutralButton(activity.getString(R.string.cancel_str), listener).show();
    }
    
}
