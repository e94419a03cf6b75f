/*
 * Carries a client's request for an audio or video transfer for one device, as a UTF-8 JSON body
 * holding the device id and the transfer mode's ordinal.
 */
package com.belvenix.net.packet.app;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;

import org.json.JSONObject;

/**
 * 客户端向应用服务器申请中转(音频或视频)
 */
public class CT2A_ALLOC_TRANSFER_V2_REQPKT extends NetviewAbstractPacket {
    /** 中转模式, ordinal 上线传输 */
    public enum TRANS_MODE {
        AUDIO, VIDEO
    }

    public long deviceID;
    public TRANS_MODE transMode;

    public CT2A_ALLOC_TRANSFER_V2_REQPKT() {
        super(NetConstant.CT2A_ALLOC_TRANSFER_V2);
    }

    @Override
    protected boolean doDecode(NetviewPacket packet) throws Exception {
        JSONObject jo = new JSONObject(new String(packet.bodyBuf, "UTF-8"));
        deviceID = jo.getLong("deviceID");
        // The wire value is the enum ordinal, so AUDIO is 0 and VIDEO is 1. Reordering the
        // constants changes the meaning, and an out-of-range value throws.
        transMode = TRANS_MODE.values()[jo.getInt("transMode")];
        return true;
    }

    @Override
    protected byte[] doEncode() throws Exception {
        return new JSONObject().put("deviceID", deviceID).put("transMode", transMode.ordinal()).toString().getBytes("UTF-8");
    }
}
