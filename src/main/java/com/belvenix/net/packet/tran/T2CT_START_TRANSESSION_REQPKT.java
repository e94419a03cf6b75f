/*
 * Carries the transfer server's request to start a session: a big-endian 4-byte session id
 * followed by raw bytes, which may be empty.
 */
package com.belvenix.net.packet.tran;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;

import java.nio.ByteBuffer;

/**
 * 中转服务器通知开始中转会话: 4字节会话号 + 原始数据(命令单元的 JSON 数组, 可为空)
 */
public class T2CT_START_TRANSESSION_REQPKT extends NetviewAbstractPacket {
    public int sessionID;
    public byte[] rawdata;

    public T2CT_START_TRANSESSION_REQPKT() {
        super(NetConstant.T2CT_START_TRANSESSION);
    }

    @Override
    protected boolean doDecode(NetviewPacket packet) throws Exception {
        ByteBuffer bb = ByteBuffer.wrap(packet.bodyBuf);
        sessionID = bb.getInt();
        // Everything after the id is copied out, so a 10-byte body leaves 6 bytes; a body under 4
        // bytes has already thrown on getInt.
        rawdata = new byte[bb.remaining()];
        bb.get(rawdata);
        return true;
    }

    @Override
    protected byte[] doEncode() throws Exception {
        // A null rawdata encodes as just the 4-byte id.
        int n = rawdata == null ? 0 : rawdata.length;
        ByteBuffer bb = ByteBuffer.allocate(4 + n).putInt(sessionID);
        if (n > 0)
            bb.put(rawdata);
        return bb.array();
    }
}
