/*
 * Shows a static help page without a title bar. Its back button closes it, and start launches it
 * from another activity.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.melsatra.activity.config.BaseConfigActivity;
import com.qkeeper.R;

public class AlarmHelpActivity extends BaseConfigActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be called before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_alarm_help);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
	}
	
	public static void start(Activity activity) {
		Intent i = new Intent(activity, AlarmHelpActivity.class);
		activity.startActivity(i);
	}
	
	@Override
    protected void onResume() {
        Log.d("MyLOG", "onResume " + this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("MyLOG", "onPause " + this);
        super.onPause();
    }
    

}
