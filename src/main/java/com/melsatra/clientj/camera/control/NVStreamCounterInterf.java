/*
 * Receives byte counts to add to a traffic total.
 */
package com.melsatra.clientj.camera.control;

/**
 * 流量计数
 */
public interface NVStreamCounterInterf {
    void plus(int bytes);
}
