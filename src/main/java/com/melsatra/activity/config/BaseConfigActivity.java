package com.melsatra.activity.config;

import android.app.Activity;
import android.view.WindowManager;

/** base of the set-up screens */
public class BaseConfigActivity extends Activity {

    /** keeps the screen on while the user follows the set-up steps */
    protected void setConfig() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
