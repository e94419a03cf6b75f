/*
 * An AlertDialog with two 24-hour TimePickers that start at 00:00 and 23:59. OK formats both as
 * zero-padded HH:mm and gives them to the listener twice: once as two strings and once joined with
 * a dash, e.g. "08:00-18:30". Cancel just closes.
 */
package com.melsatra.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.qkeeper.R;

/** picks a period "HH:mm-HH:mm" (start and end time of a day) */
public class TimeSelectDialog extends AlertDialog {
    public interface onCheckTimeLister {
        void onCheckTimeChanage(String startTime, String endTime);

        void onCheckTimePeriod(String period);
    }

    onCheckTimeLister lister;
    TimePicker        start;
    TimePicker        end;

    public TimeSelectDialog(Context context) {
        super(context);
        setTitle(R.string.scr_time_period);
        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.VERTICAL);
        start = new TimePicker(context);
        end = new TimePicker(context);
        for (TimePicker tp : new TimePicker[] {start, end}) {
            tp.setIs24HourView(true);
            ll.addView(tp);
        }
        setTime(start, "00:00");
        setTime(end, "23:59");
        setView(ll);
        setButton(BUTTON_POSITIVE, context.getString(R.string.ok_str), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String startTime = getTime(start), endTime = getTime(end);
                if (lister != null) {
                    lister.onCheckTimeChanage(startTime, endTime);
                    lister.onCheckTimePeriod(startTime + "-" + endTime);
                }
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel_str), (OnClickListener)null);
    }

    public void setOnCheckTimeLister(onCheckTimeLister l) {
        lister = l;
    }

    /**
     * Parses "HH:mm"; an hour of 24 is capped, so "24:00" shows as 23:00. A string without a
     * colon, or with non-digits, throws.
     */
    static void setTime(TimePicker tp, String hhmm) {
        String[] t = hhmm.split(":");
        tp.setHour(Math.min(23, Integer.parseInt(t[0].trim())));
        tp.setMinute(Integer.parseInt(t[1].trim()));
    }

    static String getTime(TimePicker tp) {
        // E.g. hour 7 and minute 5 give "07:05".
        return String.format("%02d:%02d", tp.getHour(), tp.getMinute());
    }
}
