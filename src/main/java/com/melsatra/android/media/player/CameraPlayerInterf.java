/*
 * Contract a camera player offers its UI: bind the frame callback and status Handler, start a
 * session with init or initBell, report activity, hand out its PlayerControlInterf, switch VoIP
 * and media quality, and close.
 */
package com.melsatra.android.media.player;

import android.os.Handler;

import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

/**
 * 摄像头播放器
 */
public interface CameraPlayerInterf {
    /** 画面回调与状态消息 (Message.what 为状态码, obj 为附带信息) 的接收者 */
    void bind(VideoFrameCallbackInterf callbackInterf, Handler handler);

    /**
     * Like init but with an extra bell object; CamPlayFragment passes door-bell parameters here.
     */
    void initBell(NVDeviceNode deviceNode, NVKeyManager keyManager, int taskType, Long startTimeMills, Object bell);

    void init(NVDeviceNode deviceNode, NVKeyManager keyManager, int taskType, Long startTimeMills);

    boolean isActive();

    PlayerControlInterf getPlayerController();

    void changeVoIPMode(boolean on);

    boolean isVoIPOn();

    void setMediaQualityLevel(int level);

    int getMediaQualityLevel();

    void close();

    NVCameraControllerInterf getCameraController();
}
