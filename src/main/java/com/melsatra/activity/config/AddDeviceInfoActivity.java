package com.melsatra.activity.config;

import android.app.Activity;

import com.melsatra.AddCameraStep3Activity;

/** end of the Wi-Fi/wired set-up: registers the camera found (login mode) or shows it (look mode) */
public class AddDeviceInfoActivity extends AddCameraStep3Activity {

    public static void goToAddDeviceInfoActivity(Activity a, String deviceId, String cameraName, String serialNumber,
                                                 String firmware) {
        start(a, AddDeviceInfoActivity.class, deviceId, cameraName, serialNumber, firmware);
    }
}
