/*
 * Holds one camera media channel's properties and converts them to and from a flat JSON object
 * that uses the same field names.
 */
package com.melsatra.clientj.camera.media;

import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * 摄像头的媒体通道: 视频(H264, 宽高, 帧率) 或 音频(PCM, 采样率)
 */
public class NVCameraChannelInfo {
    public enum NVMediaChannelMediaType {
        VIDEO, AUDIO
    }

    public int channelID;
    public NVMediaChannelMediaType mediaType;
    public int level;
    public String codec;
    public int width;
    public int height;
    public int frameRate;
    public int sampleRate;

    public NVCameraChannelInfo readFromJSON(JSONObject json) {
        channelID = json.optInt("channelID");
        // mediaType is the only required key: a missing one throws JSONException, and a name other
        // than VIDEO or AUDIO throws IllegalArgumentException. The numeric keys fall back to 0.
        mediaType = NVMediaChannelMediaType.valueOf(json.getString("mediaType"));
        level = json.optInt("level");
        codec = json.optString("codec", null);
        width = json.optInt("width");
        height = json.optInt("height");
        frameRate = json.optInt("frameRate");
        sampleRate = json.optInt("sampleRate");
        return this;
    }

    public JSONObject writeToJSON() {
        // A null codec is dropped by put, so readFromJSON turns it back into null; mediaType must
        // be non-null here.
        return new JSONObject().put("channelID", channelID).put("mediaType", mediaType.name()).put("level", level)
                .put("codec", codec).put("width", width).put("height", height).put("frameRate", frameRate)
                .put("sampleRate", sampleRate);
    }

    @Override
    public String toString() {
        return writeToJSON().toString();
    }
}
