/*
 * Second step of wired set-up: the user enters or confirms the camera's serial number, which is
 * validated and then passed with the add mode to ConfigLoadingActivity for the search. The field
 * is prefilled from AddCameraStep2Activity.serialNumber when that is set. Any click other than
 * next finishes the screen; next leaves it open so the user can come back to it.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.AddCameraStep2Activity;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.app.NetViewApp;
import com.qkeeper.R;

/** wired set-up, step 2: the camera's serial number, then the search on the local network */
public class WiredConfig2Activity extends BaseConfigActivity implements View.OnClickListener {
    private int mode;
    private EditText serialEt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wired_config2_layout);
        NetViewApp.getInstanc().addBackGroundActivity(this);
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.next_btn).setOnClickListener(this);
        serialEt = (EditText) findViewById(R.id.camera_id_et);
        // The shared serial is trimmed for display, matching the trim applied on submit.
        if (AddCameraStep2Activity.serialNumber != null) {
            serialEt.setText(AddCameraStep2Activity.serialNumber.trim());
        }
        setConfig();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.next_btn) {
            finish();
            return;
        }
        String serial = serialEt.getText().toString().trim();
        // 0 means valid; any other code is mapped to the message shown in the error dialog, and
        // the flow stops here.
        int code = NVBusinessUtilA.validateCameraID(serial);
        if (code != 0) {
            NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(code, this), this);
        } else {
            // The trimmed serial is the one searched for.
            ConfigLoadingActivity.gotConfigLoadingActivity(this, serial, mode);
        }
    }

    public static void gotWiredConfig2Activity(Activity activity, int mode) {
        Intent it = new Intent(activity, WiredConfig2Activity.class);
        it.putExtra("key add mode", mode);
        activity.startActivity(it);
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
    }
}
