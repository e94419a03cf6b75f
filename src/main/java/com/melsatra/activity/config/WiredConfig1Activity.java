/*
 * First step of wired set-up: an instruction screen whose next button opens step 2 with the same
 * add mode. Unlike the QR steps, next leaves this screen in place so back returns to it; only the
 * back button finishes it.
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

/** wired set-up, step 1: connect the camera to the router with a cable */
public class WiredConfig1Activity extends BaseConfigActivity implements View.OnClickListener {
    private int mode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wired_config1_layout);
        NetViewApp.getInstanc().addBackGroundActivity(this);
        // The add mode is passed on under "key add mode" and defaults to KEY_MODE_NETVIEW_3.
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        setConfig();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.next_btn) {
            WiredConfig2Activity.gotWiredConfig2Activity(this, mode);
        } else {
            finish();
        }
    }

    public static void gotWiredConfig1Activity(Activity activity, int mode) {
        Intent it = new Intent(activity, WiredConfig1Activity.class);
        it.putExtra("key add mode", mode);
        activity.startActivity(it);
        // Slides the new screen in from the right.
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
    }
}
