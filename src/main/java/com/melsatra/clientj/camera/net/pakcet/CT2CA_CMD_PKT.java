/*
 * Command packet whose body is a JSON array of command units, sent as UTF-8 text. The varargs
 * constructor builds one for sending, and doDecode fills jsonArray from a received body.
 */
package com.melsatra.clientj.camera.net.pakcet;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;
import com.melsatra.clientj.shade.org.json.JSONArray;
import com.melsatra.clientj.shade.org.json.JSONObject;

/**
 * 客户端与摄像头之间的命令包: 包体为命令单元的 JSON 数组
 */
public class CT2CA_CMD_PKT extends NetviewAbstractPacket {
    public JSONArray jsonArray;

    public CT2CA_CMD_PKT() {
        super(NetConstant.CT2CA_CMD);
    }

    public CT2CA_CMD_PKT(JSONObject... units) {
        this();
        jsonArray = new JSONArray();
        for (JSONObject u : units)
            jsonArray.put(u);
    }

    @Override
    protected boolean doDecode(NetviewPacket packet) throws Exception {
        // Text that is not a JSON array throws the unchecked JSONException out of doDecode.
        jsonArray = new JSONArray(new String(packet.bodyBuf, "UTF-8"));
        return true;
    }

    @Override
    protected byte[] doEncode() throws Exception {
        return jsonArray.toString().getBytes("UTF-8");
    }
}
