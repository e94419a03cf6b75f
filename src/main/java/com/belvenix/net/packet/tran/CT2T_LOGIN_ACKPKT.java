/*
 * Carries the transfer server's answer to a login as a UTF-8 JSON body whose failureReason is the
 * ordinal of a LOGIN_FAILURE_REASON constant.
 */
package com.belvenix.net.packet.tran;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;

import org.json.JSONObject;

/**
 * 登录中转服务器应答
 */
public class CT2T_LOGIN_ACKPKT extends NetviewAbstractPacket {
    /**
     * Starts as SUCCESS, so an encoded packet whose field was never set reports success.
     */
    public LOGIN_FAILURE_REASON failureReason = LOGIN_FAILURE_REASON.SUCCESS;

    public CT2T_LOGIN_ACKPKT() {
        super(NetConstant.CT2T_LOGIN_ACK);
    }

    @Override
    protected boolean doDecode(NetviewPacket packet) throws Exception {
        JSONObject jo = new JSONObject(new String(packet.bodyBuf, "UTF-8"));
        // An ordinal outside values() throws and fails the decode.
        this.failureReason = LOGIN_FAILURE_REASON.values()[jo.getInt("failureReason")];
        return true;
    }

    @Override
    protected byte[] doEncode() throws Exception {
        return new JSONObject().put("failureReason", failureReason.ordinal()).toString().getBytes("UTF-8");
    }
}
