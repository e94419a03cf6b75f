/*
 * Fourth step of the QR-code WiFi camera setup. It plays a looping frame animation chosen by add
 * mode and, for E and BELL, relabels the second next button. A 10-step countdown or any of three
 * next buttons opens QRCodeWifiConfig5Activity with the same mode and finishes this screen. It
 * registers itself as a background activity and stops the animation and countdown in onDestroy.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.app.NetViewApp;
import com.melsatra.view.NumChanageTextView;
import com.qkeeper.R;

public class QRCodeWifiConfig4Activity extends BaseConfigActivity implements View.OnClickListener {
    ImageView            imageView1;
    TextView navbar_labelew_tv;
    TextView next_btn2;
    private Activity     mainActivity;
    AnimationDrawable    animationDrawable;
    private ProgressDialog pd;
    private int            mode;
    NumChanageTextView num_chanage_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_wifi_activity4);
        mainActivity = this;
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        NetViewApp.getInstanc().addBackGroundActivity(mainActivity);
        findViewById(R.id.next_btn1).setOnClickListener(this);
        findViewById(R.id.next_btn2).setOnClickListener(this);
        findViewById(R.id.next_btn3).setOnClickListener(this);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        navbar_labelew_tv = (TextView) findViewById(R.id.navbar_label_tv);
        next_btn2 = (TextView) findViewById(R.id.next_btn2);
        navbar_labelew_tv.setText(this.getString(R.string.navbar_label_addcamera_str));
        num_chanage_tv = (NumChanageTextView) findViewById(R.id.num_chanage_tv);
        // When the countdown reaches its end, it advances automatically through toNext.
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
        // Starts counting 10 down to 0 before the animation is set up.
        num_chanage_tv.startTextNumChange(10, 0, NumChanageTextView.MODE_DES);
        imageView1 = (ImageView) findViewById(R.id.imageView1);
        // setImage must run before the cast below: it installs the frame-animation resource that
        // getDrawable then returns as an AnimationDrawable.
        setImage();
        animationDrawable = (AnimationDrawable) imageView1.getDrawable();
        // Not one-shot, so the frames repeat until onDestroy stops them.
        animationDrawable.setOneShot(false);
        animationDrawable.start();
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        setConfig();
    }

    private void setImage() {
        // Each mode maps to its own frame animation; any mode not listed falls back to frame_bell.
        // E and BELL also change the second button's label.
        if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3) {
            imageView1.setImageResource(R.anim.frame);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT) {
            imageView1.setImageResource(R.anim.frame_pt);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_E) {
            imageView1.setImageResource(R.anim.frame_e);
            next_btn2.setText(getString(R.string.wired_config_str6_bell));
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
            next_btn2.setText(getString(R.string.wired_config_str6_bell));
            imageView1.setImageResource(R.anim.frame_bell);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_VP_W) {
            imageView1.setImageResource(R.anim.frame_vp_w);
        } else {
            imageView1.setImageResource(R.anim.frame_bell);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the looping frames along with the countdown, since onDestroy is the only place
        // either is stopped when the screen closes another way.
        animationDrawable.stop();
        num_chanage_tv.cancel();
    }

    /**
     * Opens step five with the same mode, cancels the countdown so it cannot fire toNext again,
     * then finishes.
     */
    private void toNext() {
        QRCodeWifiConfig5Activity.start(mainActivity, mode);
        num_chanage_tv.cancel();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back cancels the countdown first so it cannot advance to step five after the screen
            // is left.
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

    /**
     * 二维码配置第四步
     * @param activity
     * @param mode
     */
    public static void start(Activity activity, int mode) {
        // Launches with only the add mode extra and the default transition.
        Intent it = new Intent(activity, QRCodeWifiConfig4Activity.class);
        it.putExtra("key add mode", mode);
        activity.startActivity(it);
    }
}
