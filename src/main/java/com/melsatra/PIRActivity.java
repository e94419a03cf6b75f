/*
 * Shared setup for the smart-device screens. create finishes the activity when NVAppManager has no
 * current device; otherwise it sets the layout, the title and a settings button. show, called from
 * onResume, fills in the name, serial number and online state of the current device.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.qkeeper.R;

/** the motion sensor socket (serial 2003...): the current device's name and state, and its settings */
public class PIRActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        create(this, R.string.scr_smart_pir);
    }

    @Override
    protected void onResume() {
        super.onResume();
        show(this);
    }

    /** sets up the smart-device screen of activity for NVAppManager's current device */
    static void create(final Activity activity, int titleRes) {
        // Finishing before setContentView leaves the screen with no views, so show must not touch
        // them afterwards.
        if (NVAppManager.getInstance().getCurrentDeviceNode() == null) {
            activity.finish();
            return;
        }
        activity.setContentView(R.layout.smart_device_layout);
        ((TextView)activity.findViewById(R.id.navbar_label_tv)).setText(titleRes);
        TextView next = (TextView)activity.findViewById(R.id.navbar_next_button_tv);
        next.setText(R.string.navbar_label_setting);
        // One listener serves both buttons: any view other than back opens the settings screen.
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.navbar_back_button_tv) {
                    activity.finish();
                } else {
                    MySmartDeviceSettingActivity.invokeFromMycameraList = true;
                    activity.startActivity(new Intent(activity, MySmartDeviceSettingActivity.class));
                }
            }
        };
        activity.findViewById(R.id.navbar_back_button_tv).setOnClickListener(l);
        next.setOnClickListener(l);
    }

    /** name, serial number and state of the current device */
    static void show(Activity activity) {
        NVDeviceNode node = NVAppManager.getInstance().getCurrentDeviceNode();
        // isFinishing covers the case where create has finished, when the layout was never set and
        // findViewById would return null; a device removed since create also skips the update.
        if (node == null || activity.isFinishing())
            return;
        ((TextView)activity.findViewById(R.id.scr_smart_name_tv)).setText(node.deviceName);
        ((TextView)activity.findViewById(R.id.scr_smart_serial_tv)).setText(node.serialNumber);
        ((TextView)activity.findViewById(R.id.scr_smart_state_tv)).setText(node.online ? R.string.scr_online : R.string.scr_offline);
    }
}
