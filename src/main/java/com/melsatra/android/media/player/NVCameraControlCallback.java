/*
 * Adapts the camera session's callbacks to a MediaCallback. Media frames are split into video and
 * audio. Login errors, ring-call completion, channel selection, plugin info and client errors
 * become onEvent calls, each with its BaseCameraPlayer STATUS_* code and the original argument as
 * info.
 */
package com.melsatra.android.media.player;

import com.belvenix.net.packet.tran.LOGIN_FAILURE_REASON;
import com.melsatra.clientj.camera.control.NVCameraControlCallbackInterf;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVMediaFrame;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;

import java.util.List;

/**
 * 摄像头会话回调, 把媒体帧和事件交给播放器
 */
public class NVCameraControlCallback implements NVCameraControlCallbackInterf {

    /** 播放器一侧的接收者 */
    public interface MediaCallback {
        /** codecInit: 解码器须重新开始 (新的码流) */
        void onVideoFrame(NVMediaFrame frame, boolean codecInit);

        void onAudioFrame(NVMediaFrame frame);

        /** BaseCameraPlayer.STATUS_* 与附带信息 */
        void onEvent(int status, Object info);
    }

    private final MediaCallback callback;
    /**
     * True at first, so the first video frame resets the decoder; setVideoCodecInit(true) makes
     * the next video frame do so again.
     */
    private volatile boolean videoCodecInit = true;

    public NVCameraControlCallback(MediaCallback callback) {
        this.callback = callback;
    }

    public void setVideoCodecInit(boolean init) {
        videoCodecInit = init;
    }

    @Override
    public void onMediaAvaliable(NVMediaFrame frame) {
        if (frame.isVideoFrame()) {
            // The flag is read and then cleared, so only one video frame carries it. Frames that
            // are neither video nor audio are dropped.
            boolean init = videoCodecInit;
            videoCodecInit = false;
            callback.onVideoFrame(frame, init);
        } else if (frame.isAudioFrame()) {
            callback.onAudioFrame(frame);
        }
    }

    @Override
    public void onClientLoginError(LOGIN_FAILURE_REASON reason) {
        // The failure reason object travels as info and ends up as the Message obj.
        callback.onEvent(BaseCameraPlayer.STATUS_LOGIN_ERROR, reason);
    }

    @Override
    public void onRingCallComplete(String body) {
        callback.onEvent(BaseCameraPlayer.STATUS_RING_CALL_COMPLETE, body);
    }

    @Override
    public void onChannelSelected(List<NVCameraChannelInfo> channels) {
        // The channel list goes on as info; BaseCameraPlayer reads sample and frame rates from it.
        callback.onEvent(BaseCameraPlayer.STATUS_CHANNEL_SELECTED, channels);
    }

    @Override
    public void onPluginInfoAvaliable(NVCameraPluginInfo plugin) {
        callback.onEvent(BaseCameraPlayer.STATUS_PLUGIN_INFO, plugin);
    }

    @Override
    public void onErrorFromClientHappend(int errCode) {
        // The error code is boxed into an Integer, which CamPlayFragment casts back when showing
        // it.
        callback.onEvent(BaseCameraPlayer.STATUS_CAMERA_ERROR, errCode);
    }
}
