/*
 * Builds the unit that asks the camera to switch audio direction, sending the enum constant's
 * name, such as "TWOWAY".
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.camera.control.NVCameraAudioDirection;
import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * 设置音频方向请求
 */
public class ClientSetAudioDirectionReq {
    public NVCameraAudioDirection direction;

    public JSONObject writeToJSON() {
        return CmdUnitConstants.newUnit(CmdUnitConstants.CLIENT_SET_AUDIO_DIRECTION_REQ).put("direction", direction.name());
    }
}
