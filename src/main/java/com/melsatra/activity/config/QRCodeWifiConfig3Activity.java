/*
 * Third step of the QR-code WiFi camera setup. It shows two mode-specific pictures in a
 * ViewFlipper that switches automatically, and for some modes relabels the second next button. As
 * in the other steps, a 10-step countdown or any of three next buttons opens
 * QRCodeWifiConfig4Activity with the same mode and finishes this one. The activity registers as a
 * background activity so the app can close it in bulk.
 */
package com.melsatra.activity.config;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melsatra.AddCameraStep1Activity;
import com.melsatra.app.NetViewApp;
import com.melsatra.view.NumChanageTextView;
import com.qkeeper.R;

public class QRCodeWifiConfig3Activity extends BaseConfigActivity implements View.OnClickListener {
    ImageView            imageView1;
    ImageView            imageView2;
     TextView  navbar_label_tv;
     TextView  next_btn2;
    private Activity     mainActivity;
    private ProgressDialog pd;
    private int            mode;
    NumChanageTextView num_chanage_tv;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_wifi_activity5);
        mainActivity = this;
        NetViewApp.getInstanc().addBackGroundActivity(mainActivity);
        mode = getIntent().getIntExtra("key add mode", AddCameraStep1Activity.KEY_MODE_NETVIEW_3);
        // next_btn2 must be looked up before setImage, because the E, BELL and VP_W branches set
        // its text.
        next_btn2 = (TextView) findViewById(R.id.next_btn2);
        setImage();
        findViewById(R.id.next_btn1).setOnClickListener(this);
        findViewById(R.id.next_btn2).setOnClickListener(this);
        findViewById(R.id.next_btn3).setOnClickListener(this);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(this);
        findViewById(R.id.navbar_next_button_tv).setVisibility(View.INVISIBLE);
        navbar_label_tv = (TextView) findViewById(R.id.navbar_label_tv);
        navbar_label_tv.setText(this.getString(R.string.navbar_label_addcamera_str));
        // Alternates the two pictures with push animations, flipping on its own every 5000 ms.
        ViewFlipper viewFilpper = (ViewFlipper) findViewById(R.id.flipper);
        viewFilpper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.push_in));
        viewFilpper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.push_out));
        viewFilpper.setFlipInterval(5000);
        viewFilpper.startFlipping();
        num_chanage_tv = (NumChanageTextView) findViewById(R.id.num_chanage_tv);
        // The countdown's end advances the step just as a next button tap does.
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
        // Counts from 10 to 0; a manual tap before then cancels it inside toNext.
        num_chanage_tv.startTextNumChange(10, 0, NumChanageTextView.MODE_DES);
        setConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        num_chanage_tv.cancel();
    }

    /**
     * Passes the current mode on, then cancels the countdown so its stop event cannot launch step
     * four a second time.
     */
    private void toNext() {
        QRCodeWifiConfig4Activity.start(mainActivity, mode);
        num_chanage_tv.cancel();
        finish();
    }

    private void setImage() {
        imageView1 = (ImageView) findViewById(R.id.image_1);
        imageView2 = (ImageView) findViewById(R.id.image_2);
        // Chooses the image pair and, for E, BELL and VP_W, the second button's label by add mode.
        // Any other mode reuses the BELL pictures but keeps the default label.
        if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_3) {
            imageView1.setImageResource(R.drawable.p1);
            imageView2.setImageResource(R.drawable.p5);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_PT) {
            imageView1.setImageResource(R.drawable.t4);
            imageView2.setImageResource(R.drawable.t5);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_E) {
            next_btn2.setText(getString(R.string.wired_config_str6));
            imageView1.setImageResource(R.drawable.e2);
            imageView2.setImageResource(R.drawable.e5);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_NETVIEW_BELL) {
            next_btn2.setText(getString(R.string.wired_config_str6_bell));
            imageView1.setImageResource(R.drawable.r5);
            imageView2.setImageResource(R.drawable.r2);
        } else if (mode == AddCameraStep1Activity.KEY_MODE_VP_W) {
            next_btn2.setText(getString(R.string.wired_config_str6_bell));
            imageView1.setImageResource(R.drawable.v5);
            imageView2.setImageResource(R.drawable.v2);
        } else {
            imageView1.setImageResource(R.drawable.r5);
            imageView2.setImageResource(R.drawable.r2);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancelling the countdown before finishing keeps it from opening the next step after
            // a back press.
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
     * 二维码配置第三步
     * @param activity
     * @param mode
     */
    public static void start(Activity activity, int mode) {
        // Launches without a custom transition, carrying only the add mode.
        Intent it = new Intent(activity, QRCodeWifiConfig3Activity.class);
        it.putExtra("key add mode", mode);
        activity.startActivity(it);
    }
}
