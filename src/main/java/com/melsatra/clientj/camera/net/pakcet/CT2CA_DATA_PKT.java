/*
 * Media packet whose body is one NVMediaFrame in its binary form, either built from a frame for
 * sending or decoded from a received body.
 */
package com.melsatra.clientj.camera.net.pakcet;

import com.belvenix.net.NetConstant;
import com.belvenix.net.packet.NetviewAbstractPacket;
import com.belvenix.net.packet.NetviewPacket;
import com.melsatra.clientj.camera.media.NVMediaFrame;

/**
 * 客户端与摄像头之间的媒体数据包: 包体为一个媒体帧
 */
public class CT2CA_DATA_PKT extends NetviewAbstractPacket {
    public NVMediaFrame mediaFrame;

    public CT2CA_DATA_PKT() {
        super(NetConstant.CT2CA_DATA);
    }

    public CT2CA_DATA_PKT(NVMediaFrame frame) {
        this();
        mediaFrame = frame;
    }

    @Override
    protected boolean doDecode(NetviewPacket packet) throws Exception {
        // Errors from fromBytes, such as a body shorter than 12 bytes, leave doDecode as
        // exceptions rather than as a false return.
        mediaFrame = NVMediaFrame.fromBytes(packet.bodyBuf);
        return true;
    }

    @Override
    protected byte[] doEncode() throws Exception {
        return mediaFrame.toBytes();
    }
}
