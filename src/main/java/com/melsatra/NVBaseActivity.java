package com.melsatra;

import android.app.Activity;

/** base of the app's plain (non-fragment) screens */
public class NVBaseActivity extends Activity {
}
