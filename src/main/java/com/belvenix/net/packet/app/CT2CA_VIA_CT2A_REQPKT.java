/*
 * Request packet that carries a device ID and a body string as a JSON object in the packet body,
 * with the CT2CA_VIA_CT2A type code passed to the superclass.
 */
package com.belvenix.net.packet.app;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;

import org.json.JSONObject;

public class CT2CA_VIA_CT2A_REQPKT extends NetviewAbstractPacket {
    public CT2CA_VIA_CT2A_REQPKT() {
        super(NetConstant.CT2CA_VIA_CT2A);
    }

    public String deviceID;
    public String body;
    @Override
    protected boolean doDecode(NetviewPacket packet) throws Exception {
        // Bytes are decoded with the platform default charset. getString throws if either key is
        // missing, so such a packet ends in an exception instead of a false return.
        JSONObject jo = new JSONObject(new String(packet.bodyBuf));
        this.deviceID = jo.getString("deviceID");
        this.body = jo.getString("body");

        return true;
    }

    @Override
    protected byte[] doEncode() throws Exception {
        JSONObject jo = new JSONObject();
        jo
                .put("deviceID",this.deviceID)
                .put("body",this.body)
        ;
        byte[] body = jo.toString().getBytes();
        return body;
    }
}
