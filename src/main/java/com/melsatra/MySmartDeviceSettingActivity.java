/*
 * Shows the settings page for the device that NVAppManager reports as current, and closes at once
 * when there is none. Rows open the wifi configuration screen and the RevokeActivity screen, and a
 * third row renames the device. A rename goes from a text dialog through
 * NVBusinessUtil.validateCameraName to an AsyncTask on the app's shared pool, which calls
 * updateDevice and on success writes the new name into the node and the label. One Timer toggles
 * the soft keyboard 500 ms after the rename dialog opens, and onDestroy cancels that Timer.
 */
package com.melsatra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.application.NVApp;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.clientj.webapi.exception.NVAPIException;
import com.melsatra.common.webapi.api.pojo.request.NVRestAPIUpdateDeviceRequest;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.NVAppManager;
import com.qkeeper.R;

import java.util.Timer;
import java.util.TimerTask;

public class MySmartDeviceSettingActivity extends Activity {
    private static final String TAG =  MySmartDeviceSettingActivity.class.getSimpleName();
    public static boolean invokeFromMycameraList = true;
    /**
     * Holds this activity so the anonymous listeners and the task can use it as a Context, where a
     * bare this would refer to the listener itself.
     */
    private MySmartDeviceSettingActivity mainActivity = null;
    /**
     * Keeps the most recent rename task so that starting a new rename can cancel one still
     * running.
     */
    private AsyncTask<String, Void, Boolean> changeCamNameTask;
    
    /**
     * The device being edited, read once in onCreate; a successful rename changes its deviceName
     * field in place.
     */
    private NVDeviceNode node;
    private TextView deviceName;
    
    /**
     * One Timer thread serves only the delayed keyboard toggle; once cancelled in onDestroy, a
     * later schedule call would throw IllegalStateException.
     */
    Timer mTimer = new Timer();
    private MyTimerTask mTimerTask;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        setContentView(R.layout.my_smartdevice_setting_main_layout);
        node = NVAppManager.getInstance().getCurrentDeviceNode();
        // The return stops initViews from running, because it reads node.deviceID and
        // node.deviceName without checking for null.
        if(node == null){
            finish();
            return;
        }
        initViews();
    }

    // init all the views and register listeners
    private void initViews() {
        //setup wifi button 
        findViewById(R.id.my_smartdevice_setting_wifi_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(mainActivity, ConfigSmartDevicesActivity.class));
            }
        });
        
        TextView doneView = (TextView) findViewById(R.id.navbar_next_button_tv);
        TextView backView = (TextView) findViewById(R.id.navbar_back_button_tv);
        TextView labelView = (TextView) findViewById(R.id.navbar_label_tv);
        
        // The next button is hidden and disabled because nothing on this page waits for a save; a
        // rename is sent as soon as it is confirmed.
        doneView.setVisibility(View.INVISIBLE);
        doneView.setEnabled(false);
        labelView.setText(R.string.navbar_label_setting);
        
        //setup back button
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        TextView deviceID = (TextView) findViewById(R.id.my_smartdevice_setting_deviceid);
        // The prefix string is joined directly to the numeric ID, so a prefix of "ID:" and
        // deviceID 42 would show "ID:42".
        deviceID.setText(this.getResources().getString(R.string.setting_caminfo_id_pre)+node.deviceID);
        
        deviceName = (TextView) findViewById(R.id.my_smartdevice_setting_devicename_tv);
        
        // The name label puts a space between prefix and name, and onPostExecute rebuilds it in
        // the same format after a rename.
        deviceName.setText(this.getResources().getString(R.string.setting_caminfo_name_pre)+" "+node.deviceName);
        findViewById(R.id.my_smartdevice_setting_devicename_rl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDeviceName();
            }
        });
        
        findViewById(R.id.my_smartdevice_setting_share_rl).setOnClickListener(new View.OnClickListener() {
            @Override     
            public void onClick(View v) {

                
                Intent intent3 = new Intent(mainActivity,RevokeActivity.class);
                mainActivity.startActivity(intent3);
                
                
            }
        });
       
    }

    /**
     * Asks for a new device name and renames the device if it is valid.
     */
    protected void changeDeviceName() {
        // Declared final so the positive-button listener can read its text after the dialog has
        // been dismissed.
        final EditText cameditText = new EditText(mainActivity);
        cameditText.setSingleLine(true);
        new AlertDialog.Builder(mainActivity)
        .setMessage(R.string.changeCamName_title_str)
        .setView(cameditText)
        .setPositiveButton(R.string.ok_str, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                String newDeviceName = cameditText.getText().toString();
                // Any code other than CODE_OK is turned into a localized message, shown in an
                // error dialog, and no request is sent.
                int validateCameraNamecode = NVBusinessUtil.validateCameraName(newDeviceName);
                if(validateCameraNamecode != NVBusinessUtil.CODE_OK){
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(NVBusinessUtilA.getMessageByUtilCode(validateCameraNamecode, mainActivity), mainActivity);
                    return;
                }else{
                    startChangeDeviceNameTask(newDeviceName);
                }
                
            }
            
        }).setNegativeButton(R.string.cancel_str, null).show();
        // Called straight after show(); the 500 ms delay in showInput gives the dialog time to
        // appear before the keyboard is toggled.
        showInput();
    }
    
    protected void startChangeDeviceNameTask(final String newDeviceName){
        // cancel(true) may interrupt the earlier request, and a cancelled AsyncTask skips
        // onPostExecute, so only the newest rename updates the label.
        if(changeCamNameTask != null){
            try {
                changeCamNameTask.cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        changeCamNameTask = new AsyncTask<String, Void, Boolean>(){
            ProgressDialog pd;
            // The device ID is captured when the task is built, not when it runs.
            private Long camID = node.deviceID;
            // Set only when updateDevice fails; onPostExecute reads it to build the failure
            // message.
            NVAPIException nVAPIException;
            @Override
            protected void onPreExecute() {
                pd = new ProgressDialog(mainActivity);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage(mainActivity.getResources().getString(R.string.pd_message_loading_str));
                pd.show();
                super.onPreExecute();
            }
            @Override
            protected Boolean doInBackground(String... params) {
            	String newDeviceName = params[0];
                NVRestAPIUpdateDeviceRequest request = new NVRestAPIUpdateDeviceRequest(newDeviceName, camID);
                try {
                    // Returns true only when updateDevice throws no NVAPIException; any other
                    // exception is not caught here.
                    NVRestFactory.getRestClient().updateDevice(request); 
                    return true;
                } catch (NVAPIException e) {
                    nVAPIException = e;
                }
                return false;
            }
            @Override
            protected void onPostExecute(Boolean result) {
                if(pd != null && pd.isShowing()){
                    pd.dismiss();
                }
                if(result){
                    // The node and the label change only after the server call has returned
                    // without error; newDeviceName is the enclosing method's final parameter,
                    // which is the same value passed in params.
                    node.deviceName = newDeviceName;
                    Toast.makeText(mainActivity, getResources().getString(R.string.succ_str), Toast.LENGTH_SHORT).show();
                    deviceName.setText(getResources().getString(R.string.setting_caminfo_name_pre) + " "+newDeviceName);
                }else{
                    Toast.makeText(mainActivity, NVBusinessUtilA.getAPIReturnMessage(nVAPIException, mainActivity), Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
        };
        // Runs on the app's shared thread pool instead of AsyncTask's default serial executor.
        changeCamNameTask.executeOnExecutor(NVApp.getTaskThreadPool(),newDeviceName);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling discards any keyboard toggle that has not yet run, so it cannot fire after
        // the activity is gone.
        mTimer.cancel();
    }

    private void showInput(){
        // Cancels a pending toggle first, so opening the dialog again leaves only one scheduled
        // toggle.
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mTimerTask = new MyTimerTask();
        mTimer.schedule(mTimerTask, 500);
    }
    
    class MyTimerTask extends TimerTask{
        
        @Override
        public void run() {
            InputMethodManager inputMethodManager  = (InputMethodManager)MySmartDeviceSettingActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flips the keyboard's visibility: it is shown if hidden, and HIDE_NOT_ALWAYS lets it
            // be hidden only if it was not shown explicitly.
            inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
