package com.melsatra.clientj.camera.control;

import java.util.List;

/**
 * 局域网摄像头搜索
 */
public interface NVCameraFinderInterf {
    /** 搜索 seconds 秒; serialNumbers 为 null 或空表示所有摄像头 */
    void startSearch(int seconds, List<String> serialNumbers);

    /** 等待刚配置好 Wi-Fi 的摄像头上线, 最多 seconds 秒 */
    void startListenOnConfig(int seconds);

    void stop();
}
