/*
 * Shows an alarm snapshot screen and, when the intent carries a known device, wires the
 * capture_opt_mail_id view to replay that device's video starting one minute before the alarm.
 * goToAlarmShowActivity packs the device id, alarm time and image details into the intent, and
 * onCreate reads the id and time back.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melsatra.activity.video.PhoneVideoActivity;
import com.melsatra.app.DeviceType;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.qkeeper.R;

import java.io.Serializable;
import java.util.List;

public class AlarmShowActivity extends CaptureShareActivity
{
    Long           deviceId;
    NVDeviceNode node;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_show);
        init();
        // A missing extra yields 0, which the branch below treats as "no device", so the view is
        // hidden at the else branch.
        deviceId=getIntent().getLongExtra("deviceId",0);
        isFromLocalCamera=false;
        if(deviceId!=0)
        {
            // An id unknown to NVDeviceNodeManager also hides the view, so the click listener is
            // only attached when a node exists.
            node= NVDeviceNodeManager.getNVDevice(deviceId);
            if(node==null)
                findViewById(R.id.capture_opt_mail_id).setVisibility(View.GONE);
            else
            {
                final long time =this.getIntent().getLongExtra("time",0);
                findViewById(R.id.capture_opt_mail_id).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        NVAppManager.getInstance().setCurrentDeviceNode(node,true);
                        // Playback starts 60,000 ms before the alarm: a time of 1,000,000 starts
                        // replay at 940,000. The node is made current before the replay activity
                        // opens.
                        PhoneVideoActivity.startActivityForReplay(AlarmShowActivity.this, time-60*1000);
                    }
                });
                // Door-bell firmware hides the view even though its listener was already set.
                if(DeviceType.isDoorBell(node.currentFirmware))

                    findViewById(R.id.capture_opt_mail_id).setVisibility(View.GONE);
            }
        }else
        {
            findViewById(R.id.capture_opt_mail_id).setVisibility(View.GONE);
        }

    }

    public static void goToAlarmShowActivity(long time,long deviceId,Activity activity, String currPath, String name,List<String> pathList)
    {
        Intent intent=new Intent(activity,AlarmShowActivity.class);
        intent.putExtra("deviceId",deviceId);
        intent.putExtra("time",time);
        intent.putExtra("imagepath", currPath);
        intent.putExtra("imagename",name);
        // The cast throws ClassCastException if the list implementation is not Serializable
        // (ArrayList is).
        intent.putExtra("imagepath_list", (Serializable)pathList);
        activity.startActivity(intent);
    }

}
