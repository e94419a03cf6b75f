package com.melsatra;

import android.app.Activity;
import android.os.Bundle;

import com.qkeeper.R;

/** the air quality monitor (serial 2002...): the current device's name and state, and its settings */
public class AirQualityActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PIRActivity.create(this, R.string.scr_smart_air);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PIRActivity.show(this);
    }
}
