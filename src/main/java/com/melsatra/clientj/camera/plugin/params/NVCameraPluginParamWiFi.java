/*
 * One Wi-Fi network reported by a camera, read from JSON.
 */
package com.melsatra.clientj.camera.plugin.params;

import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * 摄像头扫描到的 Wi-Fi: 名称, 加密方式, 信号强度(0..100)
 */
public class NVCameraPluginParamWiFi {
    public enum NVCameraWiFiCryptType {
        OPEN, WEP, WPA, WPA2
    }

    public String ssid;
    public NVCameraWiFiCryptType cryptType = NVCameraWiFiCryptType.OPEN;
    public int level;

    public NVCameraPluginParamWiFi readFromJSON(JSONObject json) {
        ssid = json.getString("ssid");
        // A missing cryptType reads as OPEN, and a value other than the four names throws
        // IllegalArgumentException. A missing level reads as 0.
        cryptType = NVCameraWiFiCryptType.valueOf(json.optString("cryptType", "OPEN"));
        level = json.optInt("level");
        return this;
    }
}
