/*
 * Sent as ordinals, so the order of the values must stay fixed.
 */
package com.belvenix.net.packet.tran;

/**
 * 登录中转服务器失败原因 (ordinal 上线传输)
 */
public enum LOGIN_FAILURE_REASON {
    SUCCESS, TICKET_INVALID, DEVICE_OFFLINE, SESSION_FULL, UNKNOWN
}
