/*
 * Builds a select-channel request unit holding the task type, the replay start and stop times, and
 * a levels object keyed by media type name in the map's insertion order.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo.NVMediaChannelMediaType;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 选择通道请求: 任务类型(直播/回放), 回放的起止时间, 每种媒体的质量等级; 不在表中的媒体不发送
 */
public class ClientSelectChannelReq {
    public int taskType;
    public long startTime;
    public long stopTime;
    public Map<NVMediaChannelMediaType, Integer> typeAndLevel = new LinkedHashMap<NVMediaChannelMediaType, Integer>();

    public JSONObject writeToJSON() {
        JSONObject levels = new JSONObject();
        for (Map.Entry<NVMediaChannelMediaType, Integer> e : typeAndLevel.entrySet())
            levels.put(e.getKey().name(), e.getValue() == null ? 0 : e.getValue().intValue());
        return CmdUnitConstants.newUnit(CmdUnitConstants.CLIENT_SELECT_CHANNEL_REQ).put("taskType", taskType)
                .put("startTime", startTime).put("stopTime", stopTime).put("levels", levels);
    }
}
