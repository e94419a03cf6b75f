/*
 * Offers three ways to put a device on the network and forwards the chosen one along with a mode
 * worked out once from the bind_flag extra. The QR code and sound options share one target
 * activity and differ only in its boolean argument.
 */
package com.melsatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.activity.config.WiredConfig1Activity;
import com.qkeeper.R;

/** sets up a device's Wi-Fi (by QR code or sound) or its cable; "bind_flag": the device is then added to the user */
public class ConfigSmartDevicesActivity extends Activity implements View.OnClickListener {
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_smart_devices_layout);
        // bind_flag true selects KEY_MODE_NETVIEW_3; an absent or false flag selects the
        // Wi-Fi-only mode.
        mode = getIntent().getBooleanExtra("bind_flag", false) ? AddCameraStep1Activity.KEY_MODE_NETVIEW_3
                : AddCameraStep1Activity.KEY_MODE_NETVIEW_CONFIG_WIFI;
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.wifi_config);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.config_qrcode_btn).setOnClickListener(this);
        findViewById(R.id.config_music_btn).setOnClickListener(this);
        findViewById(R.id.config_wired_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.config_qrcode_btn:
                // false picks the QR code way, and true below picks the sound way.
                QRCodeWifiList2Activity.start(this, mode, false);
                break;
            case R.id.config_music_btn:
                QRCodeWifiList2Activity.start(this, mode, true);
                break;
            case R.id.config_wired_btn:
                WiredConfig1Activity.gotWiredConfig1Activity(this, mode);
                break;
            // The only other view given this listener is the back button.
            default:
                finish();
                break;
        }
    }
}
