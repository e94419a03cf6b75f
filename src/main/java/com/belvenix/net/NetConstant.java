/*
 * Numeric packet type codes, with a check that a type is one of those listed in TYPES.
 */
package com.belvenix.net;

/**
 * 协议常量: 包类型
 */
public class NetConstant {
    public static final int CT2CA_CMD = 200;
    public static final int CT2CA_DATA = 201;
    public static final int CT2CA_VIA_CT2A = 202;
    public static final int CT2T_LOGIN_ACK = 237;
    public static final int T2CT_START_TRANSESSION = 246;
    public static final int T2CT_STOP_TRANSESSION = 247;
    public static final int CT2A_ALLOC_TRANSFER_V2 = 262;
    public static final int T2CT_RING_CALL_ACK = 263;
    public static final int CT2T_LOGIN_V2 = 274;

    /**
     * protocolIsValid scans only this array, so a new constant must also be added here to be
     * accepted; for example, 203 is rejected.
     */
    private static final int[] TYPES = {CT2CA_CMD, CT2CA_DATA, CT2CA_VIA_CT2A, CT2T_LOGIN_ACK, T2CT_START_TRANSESSION,
            T2CT_STOP_TRANSESSION, CT2A_ALLOC_TRANSFER_V2, T2CT_RING_CALL_ACK, CT2T_LOGIN_V2};

    public static boolean protocolIsValid(int type) {
        for (int t : TYPES) {
            if (t == type)
                return true;
        }
        return false;
    }
}
