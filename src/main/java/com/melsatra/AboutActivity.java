/*
 * Shows a static about screen whose only action is the navigation bar's back label, which closes
 * it; the forward label is hidden. Each lifecycle callback logs its name and the instance under
 * the tag MyLOG and then passes on to the superclass.
 */
package com.melsatra;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.qkeeper.R;

public class AboutActivity extends NVBaseActivity  {
    /**
     * Holds this activity once onCreate runs, so the anonymous click listener can finish it; it is
     * null before then.
     */
    private AboutActivity mainActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // Android requires window features to be requested before content is added, so this must
        // precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.about_main_layout);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        setEvents();
    }
    
    /**
     * Called from onCreate after the layout is set. The back label is looked up twice: once to
     * force it visible and once to attach the listener that finishes the screen.
     */
    public void setEvents() {
    	TextView back =(TextView)findViewById(R.id.navbar_back_button_tv);
        findViewById(R.id.navbar_back_button_tv).setVisibility(View.VISIBLE);
        back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mainActivity.finish();
			}
		});
    }

    @Override
    protected void onStart() {
    	Log.d("MyLOG", "onStart " + this);
    	super.onStart();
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
    
    @Override
    protected void onStop() {
    	Log.d("MyLOG", "onStop " + this);
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	Log.d("MyLOG", "onDestroy " + this);
    	super.onDestroy();
    }
    
}
