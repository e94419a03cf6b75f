/*
 * Reads the channels a select-channel reply lists, replacing any earlier list; a missing array
 * gives an empty list.
 */
package com.melsatra.clientj.camera.cmdunit.ack;

import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择通道应答: 摄像头开始发送的通道
 */
public class ClientSelectChannelAck {
    public List<NVCameraChannelInfo> channels = new ArrayList<NVCameraChannelInfo>();

    public void readFromJSON(JSONObject json) {
        channels = ClientListChannelInfoAck.readChannels(json);
    }
}
