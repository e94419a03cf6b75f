/*
 * Controls one camera session: connecting for media or a ring call, changing the channel or audio
 * direction, sending talk-back audio, and closing.
 */
package com.melsatra.clientj.camera.control;

import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;

import java.util.Map;

/**
 * 摄像头会话控制
 */
public interface NVCameraControllerInterf {
    void useSSLConnect();

    /** 门铃呼叫: 用门铃的票据登录它给的中转地址, 然后选择通道 */
    boolean connectRing(int taskType, Map<NVMediaChannelMediaType, Integer> typeAndLevel, long startMs, long stopMs,
                        String ticket, String addr, int port);

    void setRingCall(boolean ringCall);

    /** 直播(TASK_TYPE_LIVING)或从 startMs 回放(TASK_TYPE_REPLAY): 连接设备的中转地址, 登录, 选择通道 */
    boolean connectMedia(int taskType, Map<NVMediaChannelMediaType, Integer> typeAndLevel, long startMs, long stopMs);

    void closeConnection();

    void setAudioDirection(NVCameraAudioDirection direction);

    /** 改变通道: 质量等级, 或只要音频(VoIP) */
    boolean changeChannel(Map<NVMediaChannelMediaType, Integer> typeAndLevel, long startMs, long stopMs);

    /** 发送对讲音频 (PCM 16位小端单声道 8000Hz) */
    boolean sendAudioData(byte[] pcm, int length);
}
