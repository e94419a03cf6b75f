package com.melsatra.clientj.camera.control;

/**
 * 连接类型: 看媒体, 门铃呼叫
 */
public enum NVCameraConnectionType {
    MEDIA, RING
}
