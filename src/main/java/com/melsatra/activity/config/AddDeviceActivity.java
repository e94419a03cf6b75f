/*
 * Lets the user pick one of three ways to add a camera and hands off to the matching set-up flow.
 * The add mode from the launching intent is passed on to the QR code and wired flows. The
 * serial-number path ignores that mode and always starts with KEY_MODE_NETVIEW_2.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.app.NetViewApp;
import com.qkeeper.R;

/** how to add the camera: QR code Wi-Fi set-up, network cable, or its serial number */
public class AddDeviceActivity extends Activity implements View.OnClickListener {
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_layout);
        // Registered with the app object through addBackGroundActivity, like the other set-up
        // screens.
        NetViewApp.getInstanc().addBackGroundActivity(this);
        // Falls back to KEY_MODE_NETVIEW_3 when the caller put no add-mode extra.
        mode = getIntent().getIntExtra(AddCameraStep1Activity.KEY_ADD_MODE, AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.add_by_qrcode_btn).setOnClickListener(this);
        findViewById(R.id.add_by_wired_btn).setOnClickListener(this);
        findViewById(R.id.add_by_serial_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navbar_back_button_tv:
                finish();
                break;
            case R.id.add_by_qrcode_btn:
                QRCodeWifiConfig1Activity.gotoQRCodeWifiConfig1Activity(this, mode);
                break;
            case R.id.add_by_wired_btn:
                WiredConfig1Activity.gotWiredConfig1Activity(this, mode);
                break;
            case R.id.add_by_serial_btn:
                // The mode field is not used here; the serial-number screen always gets the
                // NETVIEW_2 mode and false.
                AddCameraStep1Activity.addNetViewIICamera(AddCameraStep1Activity.KEY_MODE_NETVIEW_2, this, false);
                break;
        }
    }
}
