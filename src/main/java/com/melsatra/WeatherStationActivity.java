package com.melsatra;

import android.app.Activity;
import android.os.Bundle;

import com.qkeeper.R;

/** the weather station (serial 2001...): the current device's name and state, and its settings */
public class WeatherStationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PIRActivity.create(this, R.string.scr_smart_weather);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PIRActivity.show(this);
    }
}
