/*
 * Reads a camera plugin's name and its list of Wi-Fi entries from JSON.
 */
package com.melsatra.clientj.camera.plugin;

import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamWiFi;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 摄像头插件信息, 如 Wi-Fi 插件带扫描到的 Wi-Fi 列表
 */
public class NVCameraPluginInfo {
    public String name;
    public List<NVCameraPluginParamWiFi> wifiList = new ArrayList<NVCameraPluginParamWiFi>();

    public NVCameraPluginInfo readFromJSON(JSONObject json) {
        name = json.getString("name");
        // Cleared first, so reading into a reused object replaces the old entries instead of
        // adding to them.
        wifiList.clear();
        JSONArray arr = json.optJSONArray("wifiList");
        // A missing or non-array wifiList leaves the list empty, an element that is not an object
        // throws JSONException, and so does a missing name.
        for (int i = 0; arr != null && i < arr.length(); i++)
            wifiList.add(new NVCameraPluginParamWiFi().readFromJSON(arr.getJSONObject(i)));
        return this;
    }
}
