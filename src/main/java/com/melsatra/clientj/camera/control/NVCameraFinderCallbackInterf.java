/*
 * Reports search start and end, each camera found as a device node, and a camera's report that its
 * Wi-Fi configuration succeeded.
 */
package com.melsatra.clientj.camera.control;

import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

/**
 * 局域网搜索回调 (在搜索线程中回调)
 */
public interface NVCameraFinderCallbackInterf {
    void onSearchStart();

    void onSearchEnd();

    void onDeviceFound(NVDeviceNode node);

    void onConfigSucc(String serialNumber, String wifiSSID);
}
