/*
 * Events a camera session delivers to its player: media frames, login failure, ring call
 * completion, selected channels, plugin info and camera error codes.
 */
package com.melsatra.clientj.camera.control;

import com.belvenix.net.packet.tran.LOGIN_FAILURE_REASON;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVMediaFrame;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;

import java.util.List;

/**
 * 摄像头会话回调 (在会话的接收线程中回调)
 */
public interface NVCameraControlCallbackInterf {
    void onMediaAvaliable(NVMediaFrame frame);

    void onClientLoginError(LOGIN_FAILURE_REASON reason);

    void onRingCallComplete(String body);

    /**
     * In NVCameraControllerV3, the arrival of this event also ends the wait for the channel
     * acknowledgement.
     */
    void onChannelSelected(List<NVCameraChannelInfo> channels);

    void onPluginInfoAvaliable(NVCameraPluginInfo plugin);

    void onErrorFromClientHappend(int errCode);
}
