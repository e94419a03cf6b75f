/*
 * Implemented by users of NVCameraWifiConfigV3, which calls start when a broadcast begins,
 * configScuessComplete once for each new camera, and configStop when the time runs out.
 */
package com.melsatra.clientj.camera.control.impl.v3.wificonfig;

import com.melsatra.clientj.camera.cmdunit.ack.ClientBroadcastWiFiConfigAck;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

/**
 * Wi-Fi 配置广播回调 (在广播线程中回调)
 */
public interface NVCameraWificonfigCallback {
    void configStop();

    void configScuessComplete(NVDeviceNode nvDeviceNode, ClientBroadcastWiFiConfigAck req);

    void start();
}
