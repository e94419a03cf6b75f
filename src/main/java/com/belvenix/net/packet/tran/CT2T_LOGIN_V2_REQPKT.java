/*
 * Login request packet whose client ID, ticket and call type travel as a JSON object in the packet
 * body.
 */
package com.belvenix.net.packet.tran;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;

import org.json.JSONObject;

public class CT2T_LOGIN_V2_REQPKT extends NetviewAbstractPacket {

    public String clientID;
    public String ticket;
    public CALL_TYPE callType;

    public CT2T_LOGIN_V2_REQPKT() {
        super(NetConstant.CT2T_LOGIN_V2);
    }

    @Override
    protected boolean doDecode(NetviewPacket packet) throws Exception {
        JSONObject jo = new JSONObject(new String(packet.bodyBuf));
        this.clientID = jo.getString("clientID");
        this.ticket = jo.getString("ticket");
        // callType is sent as its enum ordinal, so both sides need the same CALL_TYPE order. An
        // ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        this.callType = CALL_TYPE.values()[jo.getInt("callType")];
        return true;
    }

    @Override
    protected byte[] doEncode() throws Exception {
        JSONObject jo = new JSONObject();
        jo.put("clientID", this.clientID)
        .put("ticket", this.ticket)
        .put("callType", this.callType.ordinal());
        byte[] body = jo.toString().getBytes();
        return body;
    }

}
