/*
 * Base for protocol packets. decode rejects a null packet, a head type other than packetType, or a
 * missing body before it calls doDecode, and it turns doDecode's exceptions into false. encode
 * wraps doEncode's bytes in a NetviewPacket of the same type.
 */
package com.belvenix.net.packet;

/**
 * 所有协议包的基类: 包体与 NetviewPacket 之间的编解码
 */
public abstract class NetviewAbstractPacket {
    public int packetType;

    public NetviewAbstractPacket(int type) {
        this.packetType = type;
    }

    public boolean decode(NetviewPacket packet) {
        if (packet == null || packet.head.getHeadType() != packetType || packet.bodyBuf == null)
            return false;
        try {
            return doDecode(packet);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public NetviewPacket encode() {
        try {
            return new NetviewPacket(packetType, doEncode());
        } catch (Exception e) {
            // An encoding failure is not returned as null but rethrown unchecked, with the type in
            // the message.
            throw new IllegalStateException("packet " + packetType + " can't be encoded", e);
        }
    }

    protected abstract boolean doDecode(NetviewPacket packet) throws Exception;

    protected abstract byte[] doEncode() throws Exception;
}
