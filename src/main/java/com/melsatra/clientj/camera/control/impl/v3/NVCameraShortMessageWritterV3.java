/*
 * Builds encoded command packets for a camera session, each one a CT2CA_CMD_PKT carrying a single
 * request unit in its JSON array.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.belvenix.net.packet.NetviewPacket;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.camera.cmdunit.req.ClientSelectChannelReq;
import com.melsatra.clientj.camera.cmdunit.req.ClientSetAudioDirectionReq;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.camera.net.pakcet.CT2CA_CMD_PKT;

import java.util.Map;

/**
 * 写给摄像头的短消息(命令包)
 */
public class NVCameraShortMessageWritterV3 {
    /** 会话是否走 SSL 端口 */
    public static boolean mUseSSL = true;

    /**
     * startMs and stopMs go into the request's startTime and stopTime unchanged, and a null
     * typeAndLevel leaves the request's map as the request created it.
     */
    public static NetviewPacket selectChannel(int taskType, Map<NVMediaChannelMediaType, Integer> typeAndLevel, long startMs, long stopMs) {
        ClientSelectChannelReq req = new ClientSelectChannelReq();
        req.taskType = taskType;
        req.startTime = startMs;
        req.stopTime = stopMs;
        if (typeAndLevel != null)
            req.typeAndLevel.putAll(typeAndLevel);
        return new CT2CA_CMD_PKT(req.writeToJSON()).encode();
    }

    /**
     * Same packet form as selectChannel, with the direction as the only field set.
     */
    public static NetviewPacket audioDirection(NVCameraAudioDirection direction) {
        ClientSetAudioDirectionReq req = new ClientSetAudioDirectionReq();
        req.direction = direction;
        return new CT2CA_CMD_PKT(req.writeToJSON()).encode();
    }
}
