/*
 * Presents the first add-camera screen, where the user picks a device type. Each of the two
 * entries opens AddCameraStep1Activity with its own mode constant, and the back label just
 * finishes. The activity registers itself with NetViewApp, whose closeAllBackGroundActivity the
 * later steps call. Two helpers launch either ConfigSmartDevicesActivity with bind_flag set or the
 * step-one screen with a given mode, and each finishes the caller when asked.
 */
package com.melsatra;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.melsatra.app.NetViewApp;
import com.qkeeper.R;

public class AddCameraStep0Activity extends NVBaseActivity {

    private Activity mainActivity;

    private ProgressDialog pd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // Registered before the layout is built, so this screen is already on NetViewApp's list by
        // the time any later step can be opened.
        NetViewApp.getInstanc().addBackGroundActivity(mainActivity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_camera_step0_layout);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(
                new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mainActivity.finish();
                    }
                });

        findViewById(R.id.add_vp_w).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 18 (KEY_MODE_VP_W) makes step one show its v1 guide image and the bell
                // text.
                AddCameraStep1Activity.start(AddCameraStep0Activity.this, AddCameraStep1Activity.KEY_MODE_VP_W, true);
            }
        });
        findViewById(R.id.add_doorbell).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mode 19 (KEY_MODE_NETVIEW_BELL) makes step one show the r1 image with the same
                // bell text.
                AddCameraStep1Activity.start(AddCameraStep0Activity.this, AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL, true);
            }
        });
    }

    /**
     * Builds the intent with this activity as its context but starts it from the given activity;
     * that activity is finished only when needFinish is true.
     */
    private void startConfigWifi(Activity activity, boolean needFinish) {
        Intent netvueCamera = new Intent(this, ConfigSmartDevicesActivity.class);
        netvueCamera.putExtra("bind_flag", true);
        activity.startActivity(netvueCamera);
        if (needFinish) {
            activity.finish();
        }
    }

    /**
     * Static, so other screens can jump straight to step one. Unlike AddCameraStep1Activity.start,
     * it finishes the caller when needFinish is true, after setting the right-to-left slide
     * transition.
     */
    public static void addNetViewCameraHelp(int mode, Activity activity, boolean needFinish) {
        Intent netvueCamera = new Intent(activity, AddCameraStep1Activity.class);
        netvueCamera.putExtra(AddCameraStep1Activity.KEY_ADD_MODE, mode);
        activity.startActivity(netvueCamera);
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
        if (needFinish) {
            activity.finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
