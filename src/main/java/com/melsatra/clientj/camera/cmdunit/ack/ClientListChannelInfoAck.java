/*
 * Parses the channels array of an acknowledgement into channel info objects. The select-channel
 * acknowledgement reuses the same static reader.
 */
package com.melsatra.clientj.camera.cmdunit.ack;

import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 通道列表应答: 摄像头所有的媒体通道
 */
public class ClientListChannelInfoAck {
    public List<NVCameraChannelInfo> channels = new ArrayList<NVCameraChannelInfo>();

    public void readFromJSON(JSONObject json) {
        // Replaces the list instead of adding to it, so a reused object holds only the latest
        // reply.
        channels = readChannels(json);
    }

    static List<NVCameraChannelInfo> readChannels(JSONObject json) {
        List<NVCameraChannelInfo> list = new ArrayList<NVCameraChannelInfo>();
        JSONArray arr = json.optJSONArray("channels");
        // A missing channels array gives an empty list, never null.
        for (int i = 0; arr != null && i < arr.length(); i++)
            list.add(new NVCameraChannelInfo().readFromJSON(arr.getJSONObject(i)));
        return list;
    }
}
