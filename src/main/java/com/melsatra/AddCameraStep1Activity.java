/*
 * Shows a guide image and text for the chosen camera type, then forwards to the next configuration
 * step. That happens when the user taps either next button or when a ten-second countdown on
 * NumChanageTextView stops. The mode arrives as the KEY_ADD_MODE extra, defaults to
 * KEY_MODE_NETVIEW_3, and is kept in a static field. toNext sends mode 12 to
 * AddCameraStep2Activity and every other mode to AddDeviceActivity, finishing this screen each
 * time. onDestroy calls cancel on the countdown view.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.activity.config.AddDeviceActivity;
import com.melsatra.activity.config.BaseConfigActivity;
import com.melsatra.app.NetViewApp;
import com.melsatra.view.NumChanageTextView;
import com.qkeeper.R;

public class AddCameraStep1Activity extends BaseConfigActivity implements View.OnClickListener {

    private Activity mainActivity;
    private ProgressDialog pd;
    ImageView h_image;

    TextView title;
    NumChanageTextView num_chanage_tv;

    /**
     * Extra key read by every add-camera step; AddCameraStep2Activity declares the same string.
     */
    public static final String KEY_ADD_MODE = "key add mode";
    public static final int KEY_MODE_NETVIEW_2 = 12;
    public static final int KEY_MODE_NETVIEW_3 = 13;
    public static final int KEY_MODE_NETVIEW_PT = 14;
    public static final int KEY_MODE_NETVIEW_E = 15;
    public static final int KEY_MODE_NETVIEW_CONFIG_WIFI = 17;
    public static final int KEY_MODE_VP_W = 18;
    public static final int KEY_MODE_NETVIEW_BELL = 19;
    /**
     * Static, so the last mode read by any instance outlives this activity and is visible to other
     * classes. It is set in onCreate and again in initData from the same extra.
     */
    public static int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_wifi_activity1);
        mainActivity = this;
        NetViewApp.getInstanc().addBackGroundActivity(mainActivity);
        mode = getIntent().getIntExtra(KEY_ADD_MODE, KEY_MODE_NETVIEW_3);
        findView();
        // Must follow findView, because chanageView writes into h_image, which findView assigns.
        initData();
        setConfig();
    }

    private void initData() {
        mode = getIntent().getIntExtra(KEY_ADD_MODE, KEY_MODE_NETVIEW_3);
        chanageView(mode);
    }

    /**
     * Picks the guide image by mode, e.g. 14 gives t1 and 15 gives e1. The bell and VP_W modes
     * also replace the info text with the same bell string. Mode 17 and any unknown value leave
     * the layout's defaults untouched.
     */
    private void chanageView(int mode) {
        if (mode == KEY_MODE_NETVIEW_2) {
            h_image.setImageResource(R.drawable.qr_image_guide);
        } else if (mode == KEY_MODE_NETVIEW_3) {
            h_image.setImageResource(R.drawable.p1);
        } else if (mode == KEY_MODE_NETVIEW_PT) {
            h_image.setImageResource(R.drawable.t1);
        } else if (mode == KEY_MODE_NETVIEW_E) {
            h_image.setImageResource(R.drawable.e1);
        } else if (mode == KEY_MODE_NETVIEW_BELL) {
            h_image.setImageResource(R.drawable.r1);
            TextView text_info = (TextView) findViewById(R.id.text_info);
            text_info.setText(R.string.addcams_2_bell);
        } else if (mode == KEY_MODE_VP_W) {
            h_image.setImageResource(R.drawable.v1);
            TextView text_info = (TextView) findViewById(R.id.text_info);
            text_info.setText(R.string.addcams_2_bell);
        }
    }

    /**
     * Opens AddCameraStep2Activity, the camera-ID entry screen, passing the mode on with the slide
     * transition.
     */
    public static void addNetViewIICamera(int mode, Activity activity, boolean needFinish) {
        Intent netvueCamera = new Intent(activity, AddCameraStep2Activity.class);
        netvueCamera.putExtra(AddCameraStep1Activity.KEY_ADD_MODE, mode);
        activity.startActivity(netvueCamera);
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
        if (needFinish) {
            activity.finish();
        }
    }

    /**
     * Same as addNetViewIICamera but targets AddDeviceActivity.
     */
    public static void addNetViewIIICamera(int mode, Activity activity, boolean needFinish) {
        Intent netvueCamera = new Intent(activity, AddDeviceActivity.class);
        netvueCamera.putExtra(AddCameraStep1Activity.KEY_ADD_MODE, mode);
        activity.startActivity(netvueCamera);
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
        if (needFinish) {
            activity.finish();
        }
    }

    private void findView() {
        findViewById(R.id.next_btn1).setOnClickListener(this);
        findViewById(R.id.next_btn2).setOnClickListener(this);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        // The forward label is hidden because the two next buttons and the countdown drive
        // navigation on this screen.
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        h_image = (ImageView) findViewById(R.id.h_image);

        title = (TextView) findViewById(R.id.navbar_label_tv);
        title.setText(getText(R.string.navbar_label_addcamera_str));

        num_chanage_tv = (NumChanageTextView) findViewById(R.id.num_chanage_tv);
        // Only the stop event acts. When the countdown ends, the screen advances exactly as the
        // next buttons do.
        num_chanage_tv.setOnNumChanageListener(new NumChanageTextView.onNumChanageListener() {
            @Override
            public void onChangeStart() {

            }

            @Override
            public void onChangeing(int num) {

            }

            @Override
            public void onChangeStop() {
                toNext();
                finish();
            }
        });
        // count down from 10 to 0, then move on automatically
        num_chanage_tv.startTextNumChange(10, 0, NumChanageTextView.MODE_DES);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.navbar_back_button_tv:
                finish();
                break;
            case R.id.next_btn1:
            case R.id.next_btn2:
                // Advances at once without waiting for the countdown; onDestroy then cancels it
                // when the finish takes effect.
                toNext();
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because num_chanage_tv is assigned only in findView.
        if (num_chanage_tv != null) {
            num_chanage_tv.cancel();
        }
    }

    private void toNext() {
        // Example: mode 12 goes to AddCameraStep2Activity; modes 13, 14, 15, 18 and 19 go to
        // AddDeviceActivity. Both helpers finish this screen.
        if (mode == KEY_MODE_NETVIEW_2) {
            addNetViewIICamera(mode, mainActivity, true);
        } else {
            addNetViewIIICamera(mode, mainActivity, true);
        }
    }

    /**
     * Starts step one with the slide transition; the calling activity is left open.
     */
    public static void start(Activity activity, int mode, boolean needFinish) {
        Intent netvueCamera = new Intent(activity, AddCameraStep1Activity.class);
        netvueCamera.putExtra(AddCameraStep1Activity.KEY_ADD_MODE, mode);
        activity.startActivity(netvueCamera);
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
    }
}
