/*
 * Carries an error code and an optional message from the camera. Reading requires errCode, and
 * writing sends both fields as a CAMERA_SEND_ERROR_TO_CLIENT_REQ unit.
 */
package com.melsatra.clientj.camera.cmdunit.req;

import com.melsatra.clientj.camera.cmdunit.CmdUnitConstants;
import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * 摄像头发给客户端的错误
 */
public class CameraSendErrorToClientReq {
    public int errCode;
    public String message;

    public void readFromJSON(JSONObject json) {
        errCode = json.getInt("errCode");
        message = json.optString("message", null);
    }

    public JSONObject writeToJSON() {
        return CmdUnitConstants.newUnit(CmdUnitConstants.CAMERA_SEND_ERROR_TO_CLIENT_REQ).put("errCode", errCode).put("message", message);
    }
}
