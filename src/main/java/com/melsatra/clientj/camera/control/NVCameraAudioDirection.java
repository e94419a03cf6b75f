package com.melsatra.clientj.camera.control;

/**
 * 音频方向: 设备到客户端(听), 客户端到设备(说), 双向
 */
public enum NVCameraAudioDirection {
    DEVICE2CLIENT, CLIENT2DEVICE, TWOWAY
}
