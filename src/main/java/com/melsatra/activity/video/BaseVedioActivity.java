/*
 * Shared base for the phone and tablet video screens. It finds the player fragment and the control
 * bar, wires them to each other, and offers live view, replay from a picked time, settings and
 * sizing. onCreate reads the device and ownership from NVAppManager, and in mode 14 also the door
 * bell. Subclasses then call initVideoView, which looks up fragments and so needs the layout
 * already set. With mode 0 nothing is read and the device fields stay empty.
 */
package com.melsatra.activity.video;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.melsatra.app.NetViewApp;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.fragment.CamraSettingFragment;
import com.melsatra.fragment.VideoControlFragment;
import com.melsatra.manager.NVAppManager;
import com.qkeeper.R;

import java.util.Calendar;

/**
 * 视频界面(手机 PhoneVideoActivity, 平板 PadVideoActivity)的公共部分: 画面(CamPlayFragment), 控制按钮,
 * 直播/回放, 设置.
 * Intent 参数 "key_mode": 12 普通播放/回放, 14 门铃呼叫 (门铃取自 NVAppManager); 没有时(平板)等选择设备.
 */
public class BaseVedioActivity extends FragmentActivity {
    protected CamPlayFragment video;
    protected NVDeviceNode cameraNode;
    /**
     * Set only in mode 14; while it is non-null, initVideoView does not start live play.
     */
    protected Object bell;
    protected int mode;
    /**
     * Firmware version number parsed from the device's currentFirmware; stays 0 when there is no
     * device.
     */
    protected int romVer;
    protected TextView wif_rate;
    protected boolean myDevice;
    private VideoControlFragment controlFragment;
    private View controlRoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 0 means the intent had no mode extra, and then no device data is read.
        mode = getIntent().getIntExtra("key_mode", 0);
        if (mode != 0) {
            NVAppManager manager = NVAppManager.getInstance();
            cameraNode = manager.getCurrentDeviceNode();
            myDevice = manager.isCurrentMyDevice();
            if (mode == 14) bell = manager.getCurrentDoorBell();
            if (cameraNode != null) romVer = NVBusinessUtil.getCameraRomVerNum(cameraNode.currentFirmware);
        }
    }

    /** 找到画面与控制条; 普通播放(没有门铃和回放时间)时开始直播 */
    protected void initVideoView() {
        video = (CamPlayFragment) getSupportFragmentManager().findFragmentById(R.id.cam_play_fragment);
        wif_rate = (TextView) findViewById(R.id.wif_rate);
        // The player writes its rate into this text view.
        video.setRateTextView(wif_rate);
        video.setOnPlayerStatusListener(new CamPlayFragment.OnPlayerStatusListener() {
            @Override
            public void onPlayerStatus(int status, Object info) {
                // Every player status change redraws the controls from the player's current state.
                VideoControlFragment.updateControls(controlRoot, video);
            }
        });
        // A tap on the picture is reported to the control bar through touched(). The fragment's
        // view exists only after the fragment has created it, hence the check.
        if (video.getView() != null) {
            video.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (controlFragment != null) controlFragment.touched();
                }
            });
        }
        VideoControlFragment control = (VideoControlFragment) getSupportFragmentManager().findFragmentById(R.id.video_control_fragment);
        if (control != null) {
            controlFragment = control;
            findControlButtonView(control);
        }
        // The player is registered as the background video only when nvApp exists.
        if (NetViewApp.nvApp != null) NetViewApp.nvApp.setBackgroundVideo(video);
        if (cameraNode != null) {
            video.setDeviceNode(cameraNode);
            // Live play starts only with no bell and a "time" extra that is missing or 0.
            if (bell == null && getIntent().getLongExtra("time", 0) == 0) video.play();
        }
    }

    public void setVideoControlFragment(VideoControlFragment fragment) {
        controlFragment = fragment;
    }

    /**
     * 控制按钮: 控制条 fragment 的按钮. 竖屏(null)时控制条一直显示在画面下面; 横屏时传入控制条, 它浮在画面上,
     * 由 startHiddenTask 在不操作时隐藏.
     */
    public void findControlButtonView(VideoControlFragment fragment) {
        // With a null argument, the bar remembered earlier is bound again; with none remembered,
        // nothing happens.
        if (fragment == null) fragment = controlFragment;
        if (fragment == null) return;
        controlFragment = fragment;
        // Each bind stops the hide task and shows the bar, so a bar that had been hidden appears
        // again.
        fragment.stopHiddenTask();
        fragment.setVisibility(View.VISIBLE);
        controlRoot = fragment.getView();
        // Before initVideoView has set the player, the bar is remembered but its buttons are not
        // bound.
        if (video != null) VideoControlFragment.bindControls(controlRoot, video, fragment);
    }

    /** 别人分享的设备不能对讲和录像 */
    public void setShieldingFunction(NVDeviceNode node, boolean isMyDevice) {
        // Talk and record are enabled only for a known device that the user owns.
        VideoControlFragment.setShielding(controlRoot, node != null && isMyDevice);
    }

    /** 平板上选择了设备 */
    protected void setStateView(NVDeviceNode device, boolean isMyDevice) {
        myDevice = isMyDevice;
        setShieldingFunction(device, isMyDevice);
        VideoControlFragment.updateControls(controlRoot, video);
    }

    public boolean isMyDevice() {
        // An owner flag without a device counts as not owned.
        return cameraNode != null && myDevice;
    }

    /** 回到直播 */
    protected void resetLive() {
        if (video != null) video.resetLive();
    }

    /** 直播时才能对讲 */
    protected void setLiveOrReplayChanageView(boolean live) {
        if (controlRoot == null) return;
        View talk = controlRoot.findViewById(R.id.player_talk_cb);
        // The talk button shows only in live view and on the user's own device; replay hides it.
        if (talk != null) talk.setVisibility(live && isMyDevice() ? View.VISIBLE : View.GONE);
    }

    /** 选择回放的开始时间 (最近 24 小时内), 然后回放; 取消时回到直播 */
    protected void gotoReplayActivity() {
        Calendar now = Calendar.getInstance();
        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                Calendar t = Calendar.getInstance();
                t.set(Calendar.HOUR_OF_DAY, hourOfDay);
                t.set(Calendar.MINUTE, minute);
                t.set(Calendar.SECOND, 0);
                t.set(Calendar.MILLISECOND, 0);
                // Example: at 09:30, picking 10:00 gives today's 10:00, which lies in the future,
                // so yesterday's 10:00 is replayed. Picking 09:00 replays today's 09:00. This
                // keeps the start within the last 24 hours.
                if (t.getTimeInMillis() > System.currentTimeMillis()) t.add(Calendar.DAY_OF_MONTH, -1);
                video.replay(t.getTimeInMillis());
            }
        }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
        dialog.setTitle(R.string.player_pick_replay);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Cancelling shows the talk button again where allowed and calls the static
                // restLiveView of both the phone and the tablet screen.
                setLiveOrReplayChanageView(true);
                PhoneVideoActivity.restLiveView();
                PadVideoActivity.restLiveView();
            }
        });
        dialog.show();
    }

    /** 设备设置: 摄像机设置 (CamraSettingFragment) 盖在画面上, 返回键关闭 */
    protected void gotoSettingActivity() {
        if (cameraNode == null) return;
        // The device and its ownership are set again in NVAppManager before the settings fragment
        // is added. It goes on the back stack, so Back removes it.
        NVAppManager.getInstance().setCurrentDeviceNode(cameraNode, isMyDevice());
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CamraSettingFragment()).addToBackStack(null).commit();
    }

    /** 画面大小: 横屏时全屏, 竖屏时宽为屏宽, 16:9 */
    protected void setVedioSize(int screenHeight, int screenWidth) {
        View v = video == null ? null : video.getView();
        if (v == null || v.getLayoutParams() == null) return;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        lp.width = screenWidth;
        // Example: a portrait screen 1080 wide gives a picture 1080 by 607 (1080*9/16 with integer
        // division). In landscape the picture takes the full given height.
        lp.height = land ? screenHeight : screenWidth * 9 / 16;
        v.setLayoutParams(lp);
    }
}
