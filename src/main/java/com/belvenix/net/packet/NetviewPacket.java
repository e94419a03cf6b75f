/*
 * Frames a message as a 16-byte header of four big-endian ints (magic, type, body length and
 * sequence number) followed by the body. One constructor parses a received header and leaves the
 * body to be filled afterwards. The other builds an outgoing packet from a type and a body, and
 * getAllBytes serializes the header and body together.
 */
package com.belvenix.net.packet;

import java.nio.ByteBuffer;

/**
 * 网络包: 16字节包头(magic, 类型, 包体长度, 序号, 大端) + 包体
 */
public class NetviewPacket {
    public static final int HEAD_SIZE = 16;
    public static final int MAGIC = 0x4E565054; // "NVPT"

    public static class Head {
        int magic = MAGIC;
        int type;
        int size;
        int seq;

        public int getHeadType() {
            return type;
        }

        public int getHeadSize() {
            return size;
        }
    }

    public Head head = new Head();
    public byte[] bodyBuf;

    public NetviewPacket(byte[] header16) {
        ByteBuffer bb = ByteBuffer.wrap(header16, 0, HEAD_SIZE);
        head.magic = bb.getInt();
        int type = bb.getInt();
        // A header whose magic differs gets type -1, so callers can reject it by type.
        head.type = head.magic == MAGIC ? type : -1;
        head.size = bb.getInt();
        head.seq = bb.getInt();
    }

    public NetviewPacket(int type, byte[] body) {
        head.type = type;
        setBody(body);
    }

    public void setBody(byte[] body) {
        bodyBuf = body;
        // head.size must equal bodyBuf's length for getAllBytes to work, and setting both here
        // keeps them in step.
        head.size = body == null ? 0 : body.length;
    }

    public byte[] getAllBytes() {
        // Example: a 10-byte body gives a 26-byte array.
        ByteBuffer bb = ByteBuffer.allocate(HEAD_SIZE + head.size);
        bb.putInt(head.magic).putInt(head.type).putInt(head.size).putInt(head.seq);
        if (bodyBuf != null)
            bb.put(bodyBuf);
        return bb.array();
    }
}
