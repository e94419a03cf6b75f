package com.belvenix.net.packet.tran;

/**
 * 登录中转服务器的呼叫类型 (ordinal 上线传输)
 */
public enum CALL_TYPE {
    MEDIA, RING
}
