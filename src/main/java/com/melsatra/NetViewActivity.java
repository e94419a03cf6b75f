/*
 * Main screen that pages between fragment tabs and keeps a RadioGroup and a ViewPager in step in
 * both directions. A static reference holds the live instance; a newer instance finishes the older
 * one and drops the shared node managers, and finish detaches those managers first. On resume it
 * clears notifications when the intent asks for it, on pause it rebinds push, and
 * checkClientUpdate reuses one update manager.
 */
package com.melsatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melsatra.activity.account.AccountActivity;
import com.melsatra.adapter.MyFragmentAdapter;
import com.melsatra.fragment.AlarmFragment;
import com.melsatra.fragment.FriendCamFragment;
import com.melsatra.fragment.MyCamFragment;
import com.melsatra.manager.NVAppManager;
import com.melsatra.manager.NVDeviceNodeManager;
import com.melsatra.manager.NVClientUpdateManager;
import com.melsatra.push.NVPushManager;
import com.melsatra.utils.NotificationUtils;
import com.qkeeper.R;

import java.util.ArrayList;
import java.util.List;

/** phone main screen: my cameras, shared cameras and alarms when logged in; my cameras alone in look mode */
public class NetViewActivity extends FragmentActivity {
    /**
     * Set in onCreate and cleared in onDestroy only when it still points here, so destroying an
     * old screen cannot erase the newer one.
     */
    public static NetViewActivity nvActivity;

    private ViewPager viewPager;
    private RadioGroup group;
    private final List<Fragment> fragmentList = new ArrayList<Fragment>();
    private NVClientUpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (nvActivity != null && nvActivity != this) {
            // a new main screen (e.g. after logging in): the lists start again with this activity
            if (!nvActivity.isFinishing()) nvActivity.finish();
            // Nulled after the older screen's finish has stopped these managers and removed their
            // listeners.
            MyCamFragment.nodeManager = null;
            FriendCamFragment.deviceNodeManager = null;
        }
        nvActivity = this;
        setContentView(R.layout.netview_main_layout);
        boolean isLogin = NVAppManager.getInstance().isLoginMode(this);
        // List order is page order, and tabId maps each page back to its radio button.
        fragmentList.add(new MyCamFragment());
        if (isLogin) {
            fragmentList.add(new FriendCamFragment());
            fragmentList.add(new AlarmFragment());
        }
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // With at most three pages, a limit of 2 keeps every page loaded while another one is
        // shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(new MyFragmentAdapter(getSupportFragmentManager(), fragmentList));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The listener is detached while checking, so this programmatic check does not
                // call back into setCurrentItem.
                group.setOnCheckedChangeListener(null);
                group.check(tabId(fragmentList.get(position)));
                group.setOnCheckedChangeListener(tabListener);
            }
        });
        group = (RadioGroup) findViewById(R.id.radio_group);
        RadioButton myCam = (RadioButton) findViewById(R.id.mycam_list);
        myCam.setText(isLogin ? R.string.mycam_str : R.string.nearby_devices);
        findViewById(R.id.friendcam_list).setVisibility(isLogin ? View.VISIBLE : View.GONE);
        findViewById(R.id.alarm_rb).setVisibility(isLogin ? View.VISIBLE : View.GONE);
        // Checked before the listener is attached, so this first check does not move the pager.
        myCam.setChecked(true);
        group.setOnCheckedChangeListener(tabListener);
    }

    private int tabId(Fragment f) {
        // Any fragment that is neither the shared-cameras page nor the alarms page maps to the
        // my-cameras button.
        return f instanceof FriendCamFragment ? R.id.friendcam_list
                : f instanceof AlarmFragment ? R.id.alarm_rb : R.id.mycam_list;
    }

    private final RadioGroup.OnCheckedChangeListener tabListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup g, int checkedId) {
            // Tabs that are hidden without a login have no fragment in the list, so the loop finds
            // no match for them.
            for (int i = 0; i < fragmentList.size(); i++) {
                if (tabId(fragmentList.get(i)) == checkedId) {
                    viewPager.setCurrentItem(i);
                }
            }
        }
    };

    /** opens the login screen in place of the main screen */
    public static void gotoLogin(Activity activity) {
        activity.startActivity(new Intent(activity, AccountActivity.class));
        activity.overridePendingTransition(R.anim.in_right2left, R.anim.out_right2left);
        activity.finish();
    }

    /** clears the notifications when opened from one that asks for it */
    public static void clearNotification(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getBooleanExtra(NotificationUtils.CLEAR_NOTIFICATION_TAG, false)) {
            NotificationUtils.clearAllNotification(activity);
            // The extra is removed so that a later resume with the same intent does not clear the
            // notifications again.
            intent.removeExtra(NotificationUtils.CLEAR_NOTIFICATION_TAG);
        }
    }

    public void checkClientUpdate() {
        // The first call creates the manager and runs checkUpdateTask with false; later calls
        // reuse it through checkUpdate.
        if (updateManager != null) {
            updateManager.checkUpdate(this, getString(R.string.more_app_down_url));
        } else {
            updateManager = new NVClientUpdateManager();
            updateManager.checkUpdateTask(this, false, getString(R.string.more_app_down_url));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would still return the first intent and miss
        // the new one's clear flag.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        clearNotification(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Rebinding happens on every pause.
        NVPushManager.repeatPushBind(this);
    }

    @Override
    public void finish() {
        // the lists stop answering this screen before their managers are dropped (log out, a new main screen)
        for (NVDeviceNodeManager m : new NVDeviceNodeManager[]{MyCamFragment.nodeManager, FriendCamFragment.deviceNodeManager}) {
            // Either manager may be null when it was never created or a newer screen has already
            // dropped it.
            if (m != null) {
                m.stopRefresh();
                m.setOnRequestListener(null);
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (nvActivity == this) {
            nvActivity = null;
        }
    }
}
