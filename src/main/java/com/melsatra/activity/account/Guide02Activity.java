package com.melsatra.activity.account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.qkeeper.R;

/** first-use guide; the flags say whether it was seen in this session (reset on logout) */
public class Guide02Activity extends Activity {
    public static boolean isFirestLocal = true;
    public static boolean isFirstAccount = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide02_layout);
        isFirestLocal = false;
        isFirstAccount = false;
        findViewById(R.id.guide_ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
