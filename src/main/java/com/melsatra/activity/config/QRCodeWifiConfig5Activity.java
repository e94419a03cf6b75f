/*
 * Fifth step of QR set-up: an instruction screen whose next button opens step 6 with the same add
 * mode. Any click, next or back, finishes this screen, so it does not stay under step 6.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.app.NetViewApp;
import com.qkeeper.R;

/** QR set-up, step 5: hold the phone's screen in front of the camera lens */
public class QRCodeWifiConfig5Activity extends BaseConfigActivity implements View.OnClickListener {
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_wifi_config5_layout);
        // Registered with the app so that the end of the add flow can close it.
        NetViewApp.getInstanc().addBackGroundActivity(this);
        // The add mode passes through each step under the "key add mode" extra; without it,
        // KEY_MODE_NETVIEW_3 is used.
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        setConfig();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn) {
            QRCodeWifiImage6Activity.start(this, mode);
        }
        finish();
    }

    public static void start(Activity activity, int mode) {
        Intent it = new Intent(activity, QRCodeWifiConfig5Activity.class);
        it.putExtra("key add mode", mode);
        activity.startActivity(it);
    }
}
