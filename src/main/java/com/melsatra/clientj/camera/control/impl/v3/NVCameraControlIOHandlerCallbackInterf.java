/*
 * Socket-handler events: an error, the connection opening with its type, and the connection
 * dropping.
 */
package com.melsatra.clientj.camera.control.impl.v3;

import com.melsatra.clientj.camera.control.NVCameraConnectionType;

/**
 * 会话连接状态回调
 */
public interface NVCameraControlIOHandlerCallbackInterf {
    void onErrorHappend();

    void onConnectionOpen(NVCameraConnectionType type);

    void onConnectionLost();
}
