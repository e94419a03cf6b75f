/*
 * Controls a socket with two switchable outlets through HTTP command URIs sent with
 * NVUtils.sendHttpCommand. On creation GetStateTask queries both outlets and sets the local
 * toggles and images from the replies. Tapping a switch sends the off or on command, chosen from
 * the current toggle, and SwitchTask or SwitchTask2 flips that toggle only when the call returns
 * 1. Each task hides its switch image and shows a progress bar while it runs, then restores them.
 * The setting button stores a config type in the key-value store and then opens the QR wifi
 * configuration screen.
 */
package com.melsatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.activity.config.QRCodeWifiList2Activity;
import com.melsatra.android.common.NVUtils;
import com.melsatra.application.NVApp;
import com.melsatra.manager.NVAppManager;
import com.qkeeper.R;

import java.util.ArrayList;

import org.json.JSONException;

public class MySocketActivity extends NVBaseActivity {

	private static final String TAG = "MySocketActivity";
	private Activity mainActivity;
	/**
	 * The local view of each outlet's state; the initial values are shown only until GetStateTask
	 * overwrites them, and they decide which command URI the next tap sends.
	 */
	private boolean toggle1 = true;
	private boolean toggle2 = false;
	private ImageView switch1;
	private ImageView switch2;
	private View progressBar1;
	private View progressBar2;
	/**
	 * The six URIs differ only in the channel segment, ss0 or ss1, and the final command digit: 0
	 * is sent to switch off, 1 to switch on, and 2 to read state.
	 */
	private String offUri  = "http://socket-relay.example:8182/device/ss0/cmd/0";
	private String onUri   = "http://socket-relay.example:8182/device/ss0/cmd/1";
	private String offUri2 = "http://socket-relay.example:8182/device/ss1/cmd/0";
	private String onUri2  = "http://socket-relay.example:8182/device/ss1/cmd/1";
	private String getStateUri  = "http://socket-relay.example:8182/device/ss0/cmd/2";
	private String getStateUri2 = "http://socket-relay.example:8182/device/ss1/cmd/2";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mysocket_layout);
		mainActivity = this;
		//setup center label
		TextView labelView = (TextView) findViewById(R.id.navbar_label_tv);
		labelView.setText("My Socket");
		
		//setup config button
		TextView setting = (TextView) findViewById(R.id.navbar_next_button_tv);
        setting.setText(getString(R.string.navbar_label_setting));
        setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The config type is stored before the configuration screen starts; a
					// JSONException is only printed, and the screen is opened anyway.
					NVAppManager.getInstance().getsKVDB().put("configtype", "intelsocket");
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
				//start setting activity
		        final Intent i = new Intent(mainActivity, QRCodeWifiList2Activity.class);
		        startActivity(i);
			}
        	
        });
        
        View back = findViewById(R.id.navbar_back_button_tv);
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
        });


		switch1 = (ImageView) findViewById(R.id.mysocket_switch1_iv);
		switch2 = (ImageView) findViewById(R.id.mysocket_switch2_iv);
		switch1.setImageResource(toggle1 ? R.drawable.switch_on : R.drawable.switch_off);
		switch2.setImageResource(toggle2 ? R.drawable.switch_on : R.drawable.switch_off);
		progressBar1 = findViewById(R.id.progressBar1);
		progressBar2 = findViewById(R.id.progressBar2);
		switch1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An outlet shown as on gets the off URI and one shown as off gets the on URI; the
				// invisible switch ignores taps until the task finishes, so only one command per
				// outlet is in flight.
				new SwitchTask().executeOnExecutor(NVApp.getTaskThreadPool(), toggle1 == true ? offUri : onUri);
			}
		});
		switch2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SwitchTask2().executeOnExecutor(NVApp.getTaskThreadPool(), toggle2 == true ? offUri2 : onUri2);
			}
		});
		// Fetches the real state of both outlets at start-up.
		new GetStateTask().executeOnExecutor(NVApp.getTaskThreadPool());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private final class SwitchTask2 extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			switch2.setVisibility(View.INVISIBLE);
			progressBar2.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
		    return NVUtils.sendHttpCommand(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
		    // A return value of 1 counts as success, and the toggle is flipped locally instead of
		    // being re-read from the device; any other value shows a network error dialog and
		    // leaves the toggle unchanged.
		    if(result == 1) {
		        toggle2 = !toggle2;
		        switch2.setImageResource(toggle2 ? R.drawable.switch_on : R.drawable.switch_off);
		    } else {
		        new AlertDialog.Builder(mainActivity)
                .setMessage(R.string.error_net_str)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
		    }
			switch2.setVisibility(View.VISIBLE);
			progressBar2.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}
	}
	
	private final class SwitchTask extends AsyncTask<String, Void, Integer> {
		
		@Override
		protected void onPreExecute() {
			switch1.setVisibility(View.INVISIBLE);
			progressBar1.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
            int rt = NVUtils.sendHttpCommand(params[0]);
            // Logs the raw return code of each switch command at error level.
            Log.e(TAG, "rt: " + rt);
            return rt;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
		    if(result == 1) {
		        toggle1 = !toggle1;
		        switch1.setImageResource(toggle1 ? R.drawable.switch_on : R.drawable.switch_off);
    		} else {
    		    new AlertDialog.Builder(mainActivity)
                .setMessage(R.string.error_net_str)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    		}
			switch1.setVisibility(View.VISIBLE);
			progressBar1.setVisibility(View.INVISIBLE);
			super.onPostExecute(result);
		}
	}
	private final class GetStateTask extends AsyncTask<Void, Void, ArrayList<Integer>> {
        private ProgressDialog dialog;
        
        @Override
        protected void onPreExecute() {
            switch1.setVisibility(View.INVISIBLE);
            progressBar1.setVisibility(View.VISIBLE);
            switch2.setVisibility(View.INVISIBLE);
            progressBar2.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        
        @Override
        protected ArrayList<Integer> doInBackground(Void... params) {
            // Both queries run one after the other on the same background thread; index 0 of the
            // list holds outlet 1's reply and index 1 holds outlet 2's.
            int rt = NVUtils.sendHttpCommand(getStateUri);
            int rt2 = NVUtils.sendHttpCommand(getStateUri2);
            ArrayList<Integer> l = new ArrayList<Integer>();
            l.add(rt);
            l.add(rt2);
            return l;
        }
        
        @Override
        protected void onPostExecute(ArrayList<Integer> result) {
            // Only a reply of 1 marks an outlet as on; any other return value sets the toggle and
            // image to off.
            if(result.get(0) == 1) {
                toggle1 = true;
                switch1.setImageResource(R.drawable.switch_on);
            } else {
                toggle1 = false;
                switch1.setImageResource(R.drawable.switch_off);
            }
            if(result.get(1) == 1) {
                toggle2 = true;
                switch2.setImageResource(R.drawable.switch_on);
            } else {
                toggle2 = false;
                switch2.setImageResource(R.drawable.switch_off);
            }
            // Both switches are shown again only after both replies have been applied.
            switch1.setVisibility(View.VISIBLE);
            progressBar1.setVisibility(View.INVISIBLE);
            switch2.setVisibility(View.VISIBLE);
            progressBar2.setVisibility(View.INVISIBLE);
            super.onPostExecute(result);
        }
    }
}
