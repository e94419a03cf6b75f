/*
 * Numeric type codes of command units, plus helpers that read a unit's type and start a new unit
 * carrying its type.
 */
package com.melsatra.clientj.camera.cmdunit;

import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * 命令单元类型: 每个命令单元是一个带 "unitType" 的 JSON 对象
 */
public class CmdUnitConstants {
    public static final String KEY_UNIT_TYPE = "unitType";

    public static final int CLIENT_LIST_CHANNEL_INFO_ACK = 2;
    public static final int CLIENT_SELECT_CHANNEL_ACK = 3;
    public static final int CLIENT_SELECT_CHANNEL_REQ = 4;
    public static final int CLIENT_LIST_PLUGIN_INFO_ACK = 6;
    public static final int CLIENT_SET_AUDIO_DIRECTION_REQ = 7;
    public static final int CLIENT_BROADCAST_WIFI_CONFIG_REQ = 8;
    public static final int CLIENT_BROADCAST_WIFI_CONFIG_ACK = 9;
    public static final int CLIENT_SEARCH_REQ = 12;
    public static final int CLIENT_SEARCH_ACK = 13;
    public static final int CAMERA_SEND_ERROR_TO_CLIENT_REQ = 11;

    public static int parseUnitType(JSONObject json) {
        // Gives -1, a value none of the codes above uses, when unitType is absent or not numeric.
        return json.optInt(KEY_UNIT_TYPE, -1);
    }

    public static JSONObject newUnit(int unitType) {
        // Each request's writeToJSON starts from this object and chains its own fields onto it.
        return new JSONObject().put(KEY_UNIT_TYPE, unitType);
    }
}
