/*
 * Shows one camera in an ImageView through a CameraPlayerV1. start builds a fresh player and
 * Session for each live, replay or door-bell run. The Session, a main-thread Handler, takes frames
 * and status messages and drops those of a player that has since been replaced. Player commands
 * run on one worker thread in call order, while the playing, talking and recording flags mostly
 * follow the statuses handled in onStatus. A once-a-second UI task shows the received-byte rate,
 * and an optional listener sees each status.
 */
package com.melsatra.android.media.player.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvenix.business.BusinessConstants;
import com.belvenix.business.NVBusinessUtil;
import com.belvenix.enums.TASK_TYPE;
import com.belvenix.net.packet.app.CT2A_ALLOC_TRANSFER_V2_REQPKT;
import com.melsatra.android.media.player.BaseCameraPlayer;
import com.melsatra.android.media.player.CameraPlayerV1;
import com.melsatra.android.media.player.VideoFrameCallbackInterf;
import com.melsatra.app.DeviceType;
import com.melsatra.application.NVAppConfig;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceEvent;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.qkeeper.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 摄像头画面: 用 CameraPlayerV1 连接摄像头, 把解码出的画面显示在 ImageView 中;
 * 播放/停止, 静音, 对讲, 录像, 清晰度, 直播/回放/门铃呼叫
 */
public class CamPlayFragment extends Fragment {

    /** 播放器状态的监听者 (在 UI 线程中回调) */
    public interface OnPlayerStatusListener {
        void onPlayerStatus(int status, Object info);
    }

    private ImageView imageView;
    private TextView statusTv, rateTv, modeTv, extraRateTv;
    private NVDeviceNode node;
    private CameraPlayerV1 player;
    /**
     * Identifies the current player's Session; Session compares itself against it to discard stale
     * messages and frames.
     */
    private Session session;
    private OnPlayerStatusListener statusListener;
    /**
     * A single thread, so commands such as setRecordPath, startRecording and a later close run in
     * queue order, away from the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Set from status messages in onStatus. muted is also set at once by mute and unmute, and
     * reapplied to each new player.
     */
    private boolean playing, muted, talking, recording, live = true, rateShown = true;
    private int qualityLevel;
    /**
     * Byte count at the previous rate tick; start resets it to 0 because each new player counts
     * from zero.
     */
    private long lastBytes;
    /**
     * Reason from the last login-error status, shown if the connection then fails (status 4).
     */
    private Object loginError;
    /**
     * Path of the current recording's mp4, checked when status 16 arrives.
     */
    private String recordPath;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.cam_play_fragment, container, false);
        imageView = (ImageView) view.findViewById(R.id.cam_play_image);
        statusTv = (TextView) view.findViewById(R.id.cam_play_status);
        rateTv = (TextView) view.findViewById(R.id.cam_play_rate);
        modeTv = (TextView) view.findViewById(R.id.cam_play_mode);
        return view;
    }

    @Override
    public void onDestroy() {
        releaseVideo();
        // shutdown still runs tasks already queued, so the close queued by releaseVideo goes
        // ahead.
        worker.shutdown();
        super.onDestroy();
    }

    public void setOnPlayerStatusListener(OnPlayerStatusListener listener) {
        statusListener = listener;
    }

    /** 另外一个显示码率的 TextView (界面上的 wif_rate) */
    public void setRateTextView(TextView tv) {
        extraRateTv = tv;
    }

    public void showVideoRateTextView(boolean show) {
        rateShown = show;
        // Only the fragment's own rate view is hidden; the view from setRateTextView keeps
        // updating.
        if (rateTv != null) rateTv.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setDeviceNode(NVDeviceNode node) {
        this.node = node;
    }

    /** 换一个设备并开始直播 */
    public void changeDeviceNode(NVDeviceNode node) {
        // A null node just stops the current player.
        releaseVideo();
        this.node = node;
        if (node != null) play();
    }

    public boolean hasDeviceNode() {
        return node != null;
    }

    /** 摄像头支持本地(SD卡)回放: 不是门铃, 固件版本够新 */
    public boolean canStartPickReplay() {
        return node != null && !DeviceType.isDoorBell(node.currentFirmware)
                && NVBusinessUtil.getCameraRomVerNum(node.currentFirmware) >= BusinessConstants.SUPPORT_LOCAL_PLAY_ROM_NUMBER;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isMute() {
        return muted;
    }

    public boolean isTalking() {
        return talking;
    }

    public boolean isRecording() {
        return recording;
    }

    public int getQualityLevel() {
        return qualityLevel;
    }

    /** 直播 */
    public void play() {
        start(TASK_TYPE.TASK_TYPE_LIVING.ordinal(), System.currentTimeMillis(), null);
    }

    /** 门铃呼叫 (bell 为 ParamDoorBell 或 ParamDoorBellV2), bell 为 null 时直播 */
    public void play(Object bell) {
        if (bell instanceof NVDeviceEvent.ParamDoorBellV2) {
            Object video = null;
            for (NVDeviceEvent.ParamDoorBell b : ((NVDeviceEvent.ParamDoorBellV2) bell).list) {
                // The first entry is kept unless a later entry has the VIDEO mode, and the last
                // VIDEO entry wins. For example, [audio, video] picks video and [audio, audio] the
                // first audio. An empty list leaves null, which starts plain live play.
                if (video == null || b.type == CT2A_ALLOC_TRANSFER_V2_REQPKT.TRANS_MODE.VIDEO.ordinal()) video = b;
            }
            bell = video;
        }
        start(TASK_TYPE.TASK_TYPE_LIVING.ordinal(), System.currentTimeMillis(), bell);
    }

    /** 从 startTimeMillis 开始回放 */
    public void replay(long startTimeMillis) {
        start(TASK_TYPE.TASK_TYPE_REPLAY.ordinal(), startTimeMillis, null);
    }

    /** 回到直播 */
    public void resetLive() {
        // Restarts only when replaying or stopped; a running live view is left as is.
        if (!live || !playing) play();
    }

    private void start(int taskType, long startTime, Object bell) {
        if (node == null) return;
        // Releases the old player first, which also clears the state flags.
        releaseVideo();
        live = taskType == TASK_TYPE.TASK_TYPE_LIVING.ordinal();
        if (modeTv != null) {
            modeTv.setText(live ? getString(R.string.player_live)
                    : getString(R.string.player_replay, new SimpleDateFormat("MM-dd HH:mm", Locale.US).format(new Date(startTime))));
        }
        loginError = null;
        player = new CameraPlayerV1(getActivity());
        // A new Session per player, so messages from the previous player no longer reach onStatus.
        session = new Session();
        player.bind(session, session);
        if (bell != null) {
            player.initBell(node, NVRestFactory.getKeyManager(), taskType, startTime, bell);
        } else {
            player.init(node, NVRestFactory.getKeyManager(), taskType, startTime);
        }
        // A mute chosen while stopped is carried into the new player before play.
        if (muted) player.getPlayerController().mute();
        player.getPlayerController().play();
        // Removes any pending tick before scheduling, so only one rate task runs.
        uiHandler.removeCallbacks(rateTask);
        lastBytes = 0;
        uiHandler.postDelayed(rateTask, 1000);
    }

    /** 停止并放掉播放器 */
    public void releaseVideo() {
        // Fields and flags are cleared at once on the UI thread; the slow stop and close run later
        // on the worker with the captured player.
        final CameraPlayerV1 p = player;
        player = null;
        session = null;
        playing = talking = recording = false;
        uiHandler.removeCallbacks(rateTask);
        if (p == null) return;
        worker.execute(new Runnable() {
            public void run() {
                // Recording is stopped before close; the status 16 that follows still passes
                // Session's filter.
                if (p.isRecording()) p.getPlayerController().stopRecording();
                p.close();
                p.releaseAudio();
            }
        });
    }

    public void mute() {
        final CameraPlayerV1 p = player;
        control(new Runnable() {
            public void run() {
                // p is the player at call time; control skips the task when there is none.
                p.getPlayerController().mute();
            }
        });
        // Set even without a player, so the next start mutes the new one.
        muted = true;
    }

    public void unmute() {
        final CameraPlayerV1 p = player;
        control(new Runnable() {
            public void run() {
                p.getPlayerController().unmute();
            }
        });
        muted = false;
    }

    public void startTalk() {
        // talking changes only when status 11 or 12 arrives from the player.
        if (talking) return;
        final CameraPlayerV1 p = player;
        control(new Runnable() {
            public void run() {
                p.getPlayerController().startTalking();
            }
        });
    }

    public void stopTalk() {
        if (!talking) return;
        final CameraPlayerV1 p = player;
        control(new Runnable() {
            public void run() {
                p.getPlayerController().stopTalking();
            }
        });
    }

    /** 录像: 原始码流写到 VIDEO_PATH, 停止时合成 VIDEO_MP4_PATH 下的 mp4 */
    public void startVideoRecord() {
        if (recording || node == null) return;
        // The file stem is the device serial plus the local time as yyyyMMdd_HHmmss, shared by the
        // raw streams and the mp4.
        String name = node.serialNumber + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        // recording stays false until status 13 arrives.
        recordPath = NVAppConfig.VIDEO_MP4_PATH + name + ".mp4";
        final String mp4 = recordPath, video = NVAppConfig.VIDEO_PATH + name + "_video.nvt3", audio = NVAppConfig.VIDEO_PATH + name + "_audio.nvt3";
        final CameraPlayerV1 p = player;
        control(new Runnable() {
            public void run() {
                p.getPlayerController().setRecordPath(mp4, video, audio);
                p.getPlayerController().startRecording();
            }
        });
    }

    public void stopVideoRecord() {
        if (!recording) return;
        final CameraPlayerV1 p = player;
        control(new Runnable() {
            public void run() {
                p.getPlayerController().stopRecording();
            }
        });
    }

    /** 清晰度等级 (0 为高清) */
    public void setQualityLevel(final int level) {
        // Stored even without a player; status 5 sends a non-zero level again after connecting.
        qualityLevel = level;
        final CameraPlayerV1 p = player;
        control(new Runnable() {
            public void run() {
                p.setMediaQualityLevel(level);
            }
        });
    }

    private void control(final Runnable r) {
        // Without a player the command is dropped.
        if (player != null) worker.execute(r);
    }

    private final Runnable rateTask = new Runnable() {
        public void run() {
            // Stops when the player is released; start schedules it again.
            CameraPlayerV1 p = player;
            if (p == null) return;
            long bytes = p.getReceivedBytes();
            // Bytes received in the last second, in whole KiB; for example, 212000 new bytes /
            // 1024 = 207.
            String rate = getString(R.string.player_rate, (int) ((bytes - lastBytes) / 1024));
            lastBytes = bytes;
            if (rateShown && rateTv != null) rateTv.setText(rate);
            if (extraRateTv != null) extraRateTv.setText(rate);
            // Reschedules itself every second until removed.
            uiHandler.postDelayed(this, 1000);
        }
    };

    private void showStatus(String text) {
        if (statusTv == null) return;
        statusTv.setText(text);
        // A null text hides the status view.
        statusTv.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    private void onStatus(int status, Object info) {
        // Skips messages that arrive after the fragment is detached, since getString needs an
        // attached fragment.
        if (!isAdded()) return;
        switch (status) {
            case 3:
                showStatus(getString(R.string.player_connecting));
                break;
            case 4:
                playing = false;
                // Uses the reason kept from an earlier login-error status if one arrived.
                showStatus(loginError != null ? getString(R.string.player_login_failed, loginError) : getString(R.string.player_connect_failed));
                break;
            case 5:
                playing = true;
                showStatus(null);
                // Level 0 is the default, so only other levels are sent again after connecting.
                if (qualityLevel != 0) setQualityLevel(qualityLevel);
                break;
            case 10:
                playing = talking = recording = false;
                showStatus(getString(R.string.player_stopped));
                break;
            case 7:
                muted = true;
                break;
            case 8:
                muted = false;
                break;
            case 11:
                talking = true;
                break;
            case 12:
                talking = false;
                break;
            case 13:
                recording = true;
                break;
            case 15:
                recording = false;
                // A finished recording also clears playing.
                playing = false;
                break;
            case 16:
                // A missing file also has length 0, so both cases count as failure.
                boolean ok = recordPath != null && new File(recordPath).length() > 0;
                showStatus(ok ? getString(R.string.player_record_saved, recordPath) : getString(R.string.player_record_failed));
                break;
            case BaseCameraPlayer.STATUS_LOGIN_ERROR:
                loginError = info;
                showStatus(getString(R.string.player_login_failed, info));
                break;
            case BaseCameraPlayer.STATUS_CAMERA_ERROR:
                // info is the Integer code from the camera error event.
                showStatus(getString(R.string.player_camera_error, (Integer) info));
                break;
            default:
                break;
        }
        // The listener sees every status from the current Session, including those handled above.
        if (statusListener != null) statusListener.onPlayerStatus(status, info);
    }

    /** 一个播放器的画面与状态; 已放掉的播放器的消息不再显示 (录像生成的 mp4 除外) */
    private class Session extends Handler implements VideoFrameCallbackInterf {
        Session() {
            // Bound to the main looper, so handleMessage runs on the UI thread even though
            // statusUpdate is called from the receive thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages from a replaced Session are dropped, except 16, so a recording finished
            // during release is still reported.
            if (this == session || msg.what == 16) onStatus(msg.what, msg.obj);
        }

        @Override
        public void onVideoFrame(final Bitmap bitmap) {
            // Frames arrive on the receive thread. The view is set on the main thread, and only if
            // this Session is still current when the post runs.
            post(new Runnable() {
                public void run() {
                    if (Session.this == session && imageView != null) imageView.setImageBitmap(bitmap);
                }
            });
        }
    }
}
