package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * Wi-Fi 配置广播: 条件 key op value, 如 "config.keyid" "equal" 二维码的 keyid
 */
public class ClientBroadcastWiFiConfigReq {
    public String key;
    public String op;
    public String value;

    public JSONObject writeToJSON() {
        return CmdUnitConstants.newUnit(CmdUnitConstants.CLIENT_BROADCAST_WIFI_CONFIG_REQ).put("key", key).put("op", op).put("value", value);
    }
}
