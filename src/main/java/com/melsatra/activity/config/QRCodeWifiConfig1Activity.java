/*
 * Shows one step of the QR-code WiFi camera setup with a picture chosen by the add mode from the
 * intent. The screen moves on to QRCodeWifiList2Activity after a 10-step countdown or when any of
 * three next buttons is tapped, whichever comes first. It registers itself as a background
 * activity, so the app-wide closeAllBackGroundActivity (called when ConfigLoadingActivity times
 * out) can also close it. The countdown is cancelled on every exit path.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.app.NetViewApp;
import com.melsatra.view.NumChanageTextView;
import com.qkeeper.R;

public class QRCodeWifiConfig1Activity extends BaseConfigActivity implements View.OnClickListener {
    ImageView image;
    TextView text_info;
    TextView navbar_label_tv;
    NumChanageTextView num_chanage_tv;
    private Activity mainActivity;
    private ProgressDialog pd;
    private int mode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_wifi_activity1);
        mainActivity = this;
        NetViewApp.getInstanc().addBackGroundActivity(mainActivity);
        // If the intent has no mode extra, it falls back to KEY_MODE_NETVIEW_3.
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        findView();
        setImage();
        setConfig();
    }

    private void setImage() {
        image = (ImageView) findViewById(R.id.h_image);
        // Each known mode gets its own picture; any other mode shows the same p3 picture as
        // NETVIEW_3.
        if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3) {
            image.setImageResource(R.drawable.p3);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT) {
            image.setImageResource(R.drawable.t3);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_E) {
            image.setImageResource(R.drawable.e3);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
            image.setImageResource(R.drawable.r3);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_VP_W) {
            image.setImageResource(R.drawable.v3);
        } else {
            image.setImageResource(R.drawable.p3);
        }
    }

    private void changeText() {
    }

    private void findView() {
        navbar_label_tv = (TextView) findViewById(R.id.navbar_label_tv);
        navbar_label_tv.setText(this.getString(R.string.navbar_label_addcamera_str));
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        findViewById(R.id.next_btn1).setOnClickListener(this);
        findViewById(R.id.next_btn2).setOnClickListener(this);
        findViewById(R.id.next_btn3).setOnClickListener(this);
        text_info = (TextView) findViewById(R.id.text_info);
        text_info.setText(R.string.wifi_config_str1);

        num_chanage_tv = (NumChanageTextView) findViewById(R.id.num_chanage_tv);
        // When the countdown ends it advances exactly as a next button would, so the step moves on
        // even without a tap.
        num_chanage_tv.setOnNumChanageListener(new NumChanageTextView.onNumChanageListener() {

            @Override
            public void onChangeStop() {
                toNext();
            }

            @Override
            public void onChangeStart() {

            }

            @Override
            public void onChangeing(int num) {

            }
        });
        // Counts down from 10 to 0 in MODE_DES; only the stop event is acted on.
        num_chanage_tv.startTextNumChange(10, 0, NumChanageTextView.MODE_DES);
    }

    @Override
    public void onClick(View v) {
        // Back cancels the countdown before finishing, so the stop callback cannot open the next
        // step after the user has left.
        switch (v.getId()) {
            case R.id.navbar_back_button_tv:
                num_chanage_tv.cancel();
                finish();
                break;
            case R.id.next_btn1:
            case R.id.next_btn2:
            case R.id.next_btn3:
                toNext();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        num_chanage_tv.cancel();
    }

    /**
     * Opens the next step with the same mode and false, then cancels the countdown so a later stop
     * event cannot call toNext again, and closes this step.
     */
    private void toNext() {
        QRCodeWifiList2Activity.start(mainActivity, mode,false);
        num_chanage_tv.cancel();
        finish();
    }

    /**
     * 二维码配置第一部
     * @param activity
     * @param mode
     */
    public static void gotoQRCodeWifiConfig1Activity(Activity activity, int mode) {
        // Unlike the later steps' start methods, this launcher also applies the right-to-left
        // slide transition.
        Intent it = new Intent(activity, QRCodeWifiConfig1Activity.class);
        it.putExtra("key add mode", mode);
        activity.startActivity(it);
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
    }
}
