/*
 * Drives the player control buttons for a CamPlayFragment and can auto-hide its own control view.
 * startHiddenTask shows the view and posts hideTask on the main looper; touched restarts the
 * countdown while one is running and stopHiddenTask ends it. The static bindControls and
 * updateControls work on any root holding the control ids, routing each check change to the player
 * and setting the checks from the player state; setShielding hides talk and record.
 */
package com.melsatra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.melsatra.android.media.player.fragment.CamPlayFragment;
import com.qkeeper.R;

/**
 * 播放控制条: 播放/停止, 静音, 对讲, 录像, 清晰度. 横屏时浮在画面上, 一段时间不操作后隐藏.
 * bindControls/updateControls 也用于界面上(竖屏)的同样一组按钮.
 */
public class VideoControlFragment extends Fragment {
    /**
     * The order here must match the states array in updateControls, which is indexed by position.
     */
    private static final int[] CONTROL_IDS = {R.id.player_play_cb, R.id.player_mute_cb, R.id.player_talk_cb,
            R.id.player_record_cb, R.id.player_quality_cb};

    private View controlView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The running hide delay; 0 means no countdown, which touched checks.
     */
    private long hiddenDelay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        controlView = inflater.inflate(R.layout.video_control_fragment, container, false);
        return controlView;
    }

    public void setVisibility(int visibility) {
        if (controlView != null) controlView.setVisibility(visibility);
    }

    private final Runnable hideTask = new Runnable() {
        public void run() {
            setVisibility(View.GONE);
        }
    };

    /** 显示控制条, delayMs 后隐藏; 操作控制条会重新计时 */
    public void startHiddenTask(Context context, long delayMs) {
        hiddenDelay = delayMs;
        setVisibility(View.VISIBLE);
        // Removing first keeps at most one hide pending, so a new call replaces the old deadline
        // instead of adding a second.
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, delayMs);
    }

    public void stopHiddenTask() {
        // Zeroing the delay stops touched from restarting the countdown.
        hiddenDelay = 0;
        handler.removeCallbacks(hideTask);
    }

    /** 操作了控制条: 正在计时隐藏时重新计时 */
    public void touched() {
        if (hiddenDelay > 0) startHiddenTask(getActivity(), hiddenDelay);
    }

    @Override
    public void onDestroyView() {
        // Drops a pending hide so it cannot run once the view is torn down.
        handler.removeCallbacks(hideTask);
        super.onDestroyView();
    }

    /** 让 root 下的控制按钮操作 video; fragment 不为 null 时操作会重新计时隐藏 */
    public static void bindControls(View root, final CamPlayFragment video, final VideoControlFragment fragment) {
        if (root == null) return;
        View.OnClickListener l = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A CompoundButton has already toggled when onClick runs, so on is the new state:
                // checked means play, mute, talk or record.
                boolean on = ((CompoundButton) v).isChecked();
                int id = v.getId();
                if (id == R.id.player_play_cb) {
                    if (on) video.resetLive(); else video.releaseVideo();
                } else if (id == R.id.player_mute_cb) {
                    if (on) video.mute(); else video.unmute();
                } else if (id == R.id.player_talk_cb) {
                    if (on) video.startTalk(); else video.stopTalk();
                } else if (id == R.id.player_record_cb) {
                    if (on) video.startVideoRecord(); else video.stopVideoRecord();
                } else if (id == R.id.player_quality_cb) {
                    // Checked quality gives level 0, unchecked level 1; updateControls reads it
                    // back the same way.
                    video.setQualityLevel(on ? 0 : 1);
                }
                if (fragment != null) fragment.touched();
            }
        };
        for (int id : CONTROL_IDS) {
            View v = root.findViewById(id);
            if (v != null) v.setOnClickListener(l);
        }
        // Syncs the checks with the player at once, since freshly bound buttons may show stale
        // states.
        updateControls(root, video);
    }

    /** 按钮的选中状态跟随播放器的状态 */
    public static void updateControls(View root, CamPlayFragment video) {
        if (root == null || video == null) return;
        boolean[] states = {video.isPlaying(), video.isMute(), video.isTalking(), video.isRecording(), video.getQualityLevel() == 0};
        for (int i = 0; i < CONTROL_IDS.length; i++) {
            View v = root.findViewById(CONTROL_IDS[i]);
            // Views that are missing or are not CompoundButtons are skipped.
            if (v instanceof CompoundButton) ((CompoundButton) v).setChecked(states[i]);
        }
    }

    /** 只有自己的设备可以对讲和录像 */
    public static void setShielding(View root, boolean myDevice) {
        if (root == null) return;
        for (int id : new int[]{R.id.player_talk_cb, R.id.player_record_cb}) {
            View v = root.findViewById(id);
            if (v != null) v.setVisibility(myDevice ? View.VISIBLE : View.GONE);
        }
    }
}
