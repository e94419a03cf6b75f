/*
 * Reads the search-acknowledgement fields first, then the echoed keysecret, which defaults to an
 * empty string when absent.
 */
package com.melsatra.clientj.camera.cmdunit.ack;

import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * Wi-Fi 配置广播应答: 摄像头回送二维码里的 keysecret 和它自己的信息
 */
public class ClientBroadcastWiFiConfigAck extends ClientSearchAck {
    public String keysecret = "";

    @Override
    public void readFromJSON(JSONObject json) {
        super.readFromJSON(json);
        keysecret = json.optString("keysecret", "");
    }
}
