/*
 * Parses the plugins array of a plugin-list acknowledgement into plugin info objects.
 */
package com.melsatra.clientj.camera.cmdunit.ack;

import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件列表应答
 */
public class ClientListPluginInfoAck {
    public List<NVCameraPluginInfo> plugins = new ArrayList<NVCameraPluginInfo>();

    public void readFromJSON(JSONObject json) {
        // Starts a fresh list on each read; a missing plugins array leaves it empty rather than
        // null.
        plugins = new ArrayList<NVCameraPluginInfo>();
        JSONArray arr = json.optJSONArray("plugins");
        for (int i = 0; arr != null && i < arr.length(); i++)
            plugins.add(new NVCameraPluginInfo().readFromJSON(arr.getJSONObject(i)));
    }
}
