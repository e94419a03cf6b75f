/*
 * Holds one audio or video frame and packs it to and from the layout of a 12-byte header plus
 * payload that CT2CA_DATA_PKT uses as its body.
 */
package com.melsatra.clientj.camera.media;

import java.nio.ByteBuffer;

/**
 * 媒体帧: 视频为 H.264 Annex B 数据, 音频为 PCM 16位小端单声道
 * 二进制形式: 1字节媒体类型(0视频,1音频) + 1字节关键帧标志 + 2字节通道号 + 8字节时间戳(毫秒) + 数据
 */
public class NVMediaFrame {
    /**
     * 1 + 1 + 2 + 8 bytes: type, key flag, channel and timestamp.
     */
    public static final int HEAD_SIZE = 12;

    public NVCameraChannelInfo.NVMediaChannelMediaType mediaType;
    public boolean keyFrame;
    public int channelID;
    public long timestamp;
    public byte[] data;

    public NVMediaFrame() {
    }

    public NVMediaFrame(NVCameraChannelInfo.NVMediaChannelMediaType mediaType, boolean keyFrame, int channelID, long timestamp, byte[] data) {
        this.mediaType = mediaType;
        this.keyFrame = keyFrame;
        this.channelID = channelID;
        this.timestamp = timestamp;
        this.data = data;
    }

    public boolean isVideoFrame() {
        return mediaType == NVCameraChannelInfo.NVMediaChannelMediaType.VIDEO;
    }

    public boolean isAudioFrame() {
        return mediaType == NVCameraChannelInfo.NVMediaChannelMediaType.AUDIO;
    }

    public boolean isKeyFrame() {
        return keyFrame;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public byte[] getMediaData() {
        return data;
    }

    public byte[] toBytes() {
        // ByteBuffer is big-endian, so channel and timestamp are written high byte first.
        // channelID is cut to 16 bits, so 40000 (0x9C40) comes back from fromBytes as -25536.
        return ByteBuffer.allocate(HEAD_SIZE + data.length).put((byte) mediaType.ordinal()).put((byte) (keyFrame ? 1 : 0))
                .putShort((short) channelID).putLong(timestamp).put(data).array();
    }

    public static NVMediaFrame fromBytes(byte[] buf) {
        ByteBuffer bb = ByteBuffer.wrap(buf);
        NVMediaFrame f = new NVMediaFrame();
        // The type byte indexes values(): 0 gives VIDEO, 1 gives AUDIO, and anything else throws
        // ArrayIndexOutOfBoundsException. A buffer shorter than 12 bytes throws
        // BufferUnderflowException.
        f.mediaType = NVCameraChannelInfo.NVMediaChannelMediaType.values()[bb.get()];
        f.keyFrame = bb.get() != 0;
        f.channelID = bb.getShort();
        f.timestamp = bb.getLong();
        // The payload is everything after the header, copied into a new array.
        f.data = new byte[bb.remaining()];
        bb.get(f.data);
        return f;
    }
}
