/*
 * Shows add-camera help as swipeable pages in a ViewPager, each page a CamHelpFragment built from
 * a layout, an image and two text resources, and the back button closes the screen. Other screens
 * open it through start, which puts the mode under KEY_MODE.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melsatra.adapter.MyFragmentAdapter;
import com.melsatra.fragment.CamHelpFragment;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

/** help pages (CamHelpFragment) of the add-camera steps */
public class CamHelpActivity extends FragmentActivity {
    public static final String KEY_MODE = "help mode";
    public static final int MODE_ADD_CAMERA_HELP1 = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cam_help_layout);
        ((TextView) findViewById(R.id.navbar_label_tv)).setText(R.string.config_smartdevice_need_help);
        findViewById(R.id.navbar_back_button_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // List order is swipe order; a new page goes in by adding another fragment to this list.
        List<Fragment> pages = new ArrayList<Fragment>();
        // MODE_ADD_CAMERA_HELP1: where the serial number is, and how to connect the camera
        pages.add(new CamHelpFragment(R.layout.appcore_cam_help_page, R.drawable.qr_image_guide, 0,
                R.string.cam_help1_page1, R.string.cam_help1_page1_more));
        pages.add(new CamHelpFragment(R.layout.appcore_cam_help_page, R.drawable.p1, 0,
                R.string.cam_help1_page2, R.string.cam_help1_page2_more));
        ViewPager pager = (ViewPager) findViewById(R.id.cam_help_pager);
        // MyFragmentAdapter serves this list to the pager, one fragment per page.
        pager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), pages));
    }

    /**
     * activity is the screen that opens this one; mode travels as an int extra under KEY_MODE.
     */
    public static void start(Activity activity, int mode) {
        Intent it = new Intent(activity, CamHelpActivity.class);
        it.putExtra(KEY_MODE, mode);
        activity.startActivity(it);
    }
}
