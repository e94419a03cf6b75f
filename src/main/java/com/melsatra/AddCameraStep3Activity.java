/*
 * Last screen of adding a camera, launched with the camera's name, serial number and firmware as
 * intent extras. In login mode the user can edit the name, which is validated and then passed to
 * registManager to register the camera to the user. The manager's callbacks disable the OK button
 * while the request runs, re-enable it with a warning on error, and on success close the whole add
 * flow. Outside login mode the name field is hidden and OK just closes the flow. start is shared
 * with subclasses so each can launch its own class with the same extras.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.activity.video.PadVideoActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.response.NVRestAPIGetDeviceOpenInfoResponse;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceRegistManager;
import com.melsatra.misc.WarningDialog;
import com.qkeeper.R;

/** last step of adding a camera: name it and register it to the user (look mode: shows the camera found) */
public class AddCameraStep3Activity extends Activity implements View.OnClickListener {
    protected String cameraName, serialNumber, firmware;
    protected EditText nameEt;
    private boolean loginMode;

    /**
     * Its callbacks drive this screen's UI; the device-info callback does nothing here, because
     * this screen only registers.
     */
    protected final NVDeviceRegistManager registManager = new NVDeviceRegistManager() {
        @Override
        public void onUIStartRquets() {
            findViewById(R.id.add_device_ok_btn).setEnabled(false);
        }

        @Override
        public void onUIGetDeviceInfoScuess(NVRestAPIGetDeviceOpenInfoResponse resInfo, String deviceID) {
        }

        @Override
        public void onUIRegistDeviceToUserScuess() {
            Toast.makeText(AddCameraStep3Activity.this, R.string.succ_str, Toast.LENGTH_SHORT).show();
            closeAddFlow();
        }

        @Override
        public void onUIRqeustError(NVAPIException e) {
            findViewById(R.id.add_device_ok_btn).setEnabled(true);
            new WarningDialog(AddCameraStep3Activity.this, e).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_device_info_layout);
        Intent it = getIntent();
        cameraName = it.getStringExtra("cameraName");
        serialNumber = it.getStringExtra("serialNumber");
        firmware = it.getStringExtra("firmware");
        // Read once at creation; both the layout and the OK button's action depend on it.
        loginMode = NVAppManager.getInstance().isLoginMode(this);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.navbar_label_addcamera_str);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        ((TextView) findViewById(R.id.device_serial_tv)).setText(serialNumber);
        ((TextView) findViewById(R.id.device_firmware_tv)).setText(firmware);
        nameEt = (EditText) findViewById(R.id.device_name_et);
        nameEt.setText(cameraName);
        Button ok = (Button) findViewById(R.id.add_device_ok_btn);
        ok.setOnClickListener(this);
        TextView found = (TextView) findViewById(R.id.device_found_tv);
        if (loginMode) {
            found.setText(R.string.add_device_name_label);
            ok.setText(R.string.add);
        } else {
            found.setText(getString(R.string.add_device_found, serialNumber));
            // In this mode only the found serial is shown, so the name field is never read.
            nameEt.setVisibility(View.GONE);
            ok.setText(R.string.ok_str);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navbar_back_button_tv:
                finish();
                break;
            case R.id.add_device_ok_btn:
                // Outside login mode there is nothing to register, so OK leaves the flow at once.
                if (!loginMode) {
                    closeAddFlow();
                    break;
                }
                String name = nameEt.getText().toString().trim();
                // Validation runs on the trimmed name; a failing code shows an error dialog and
                // sends no request.
                int code = NVBusinessUtil.validateCameraName(name);
                if (code != NVBusinessUtil.CODE_OK) {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(code, this), this);
                } else {
                    // The result comes back through registManager's callbacks: the button is
                    // disabled when the request starts and re-enabled only if it fails.
                    registManager.asyncRegistDeviceToUser(serialNumber, name);
                }
                break;
        }
    }

    /** back to the list, which refreshes and shows the camera */
    protected void closeAddFlow() {
        // The flag tells the camera list to reload the next time it is shown, so the new camera
        // appears.
        MyCamFragment.needRefresh = true;
        // Closes the set-up screens registered along the way with addBackGroundActivity.
        NetViewApp.getInstanc().closeAllBackGroundActivity();
        Intent main = new Intent(this, NVAppManager.getInstance().isPad() ? PadVideoActivity.class : NetViewActivity.class);
        // CLEAR_TOP with SINGLE_TOP returns to an existing main screen and removes the screens
        // above it, instead of stacking a new one.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        finish();
    }

    /**
     * cls lets subclasses reuse this launch; the extra keys must match the ones onCreate reads.
     */
    protected static void start(Activity a, Class<?> cls, String deviceId, String cameraName, String serialNumber,
                                String firmware) {
        Intent it = new Intent(a, cls);
        it.putExtra("deviceId", deviceId);
        it.putExtra("cameraName", cameraName);
        it.putExtra("serialNumber", serialNumber);
        it.putExtra("firmware", firmware);
        a.startActivity(it);
        a.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
    }

    public static void goToAddCameraStep3Activity(Activity a, String deviceId, String cameraName, String serialNumber,
                                                  String romVersions) {
        // romVersions becomes the "firmware" extra shown on the screen.
        start(a, AddCameraStep3Activity.class, deviceId, cameraName, serialNumber, romVersions);
    }
}
