/*
 * Decodes Annex B H.264 frames with jcodec into ARGB pixel arrays or Android Bitmaps. decodeArgb
 * scans each frame for an SPS. When it finds one and the picture size is new, it makes a fresh
 * decoder and a YUV buffer padded to 16-pixel blocks; until then, frames yield null. Decoded YUV
 * is converted into a reused RGB picture and packed into opaque ARGB ints. The object's monitor
 * serializes decode calls, and reset makes the next SPS rebuild the decoder.
 */
package com.melsatra.android.media;

import android.graphics.Bitmap;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.nio.ByteBuffer;

/**
 * H.264 (Annex B) 视频帧解码为图片 (jcodec)
 */
public class NetviewCodec {
    private H264Decoder decoder;
    private byte[][] buffer;
    private Picture rgb;
    private Transform transform;
    private int width, height;

    public NetviewCodec() {
        reset();
    }

    /** 重新开始: 之后的第一帧须带 SPS/PPS */
    public synchronized void reset() {
        decoder = new H264Decoder();
        buffer = null;
    }

    /** 帧中 SPS 给出的图像大小, 没有 SPS 时为 null */
    public static Size readSize(byte[] frame) {
        ByteBuffer buf = ByteBuffer.wrap(frame);
        ByteBuffer nal;
        while ((nal = H264Utils.nextNALUnit(buf)) != null) {
            // The low five bits of the first NAL byte are nal_unit_type, and type 7 is a sequence
            // parameter set.
            if (nal.remaining() > 0 && (nal.get(nal.position()) & 0x1f) == 7) {
                // Skips the one-byte NAL header so readSPS starts at the SPS payload.
                nal.get();
                SeqParameterSet sps = H264Utils.readSPS(nal);
                // Only the first SPS in the frame is read.
                return H264Utils.getPicSize(sps);
            }
        }
        return null;
    }

    /** 解码一帧为 ARGB 像素 (width x height); 还不能解码时返回 null */
    public synchronized int[] decodeArgb(byte[] frame) {
        Size size = readSize(frame);
        // Rebuilds on the first SPS after reset or on a size change; frames without an SPS reuse
        // the current decoder.
        if (size != null && (buffer == null || size.getWidth() != width || size.getHeight() != height)) {
            width = size.getWidth();
            height = size.getHeight();
            decoder = new H264Decoder();
            // Buffer sides round up to multiples of 16. For example, 1920x1080 gives 1920x1088,
            // since (1080 + 15) & ~15 = 1088.
            buffer = Picture.create((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J).getData();
            rgb = null;
        }
        // No SPS has been seen yet, so there is nothing to decode into.
        if (buffer == null) return null;
        Picture pic = decoder.decodeFrame(ByteBuffer.wrap(frame), buffer);
        if (pic == null) return null;
        // rgb was cleared on the size change, so the RGB picture and the colour transform are made
        // again for the new size.
        if (rgb == null || transform == null) {
            rgb = Picture.create(pic.getWidth(), pic.getHeight(), ColorSpace.RGB);
            transform = ColorUtil.getTransform(pic.getColor(), ColorSpace.RGB);
        }
        transform.transform(pic, rgb);
        byte[] d = rgb.getPlaneData(0);
        // Rows are read with the RGB picture's own width as stride, so only the top-left width x
        // height pixels go into the result.
        int stride = rgb.getWidth();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = 3 * (y * stride + x);
                // Plane bytes are signed, and adding 128 gives 0..255, so a sample of -128 becomes
                // channel value 0. Alpha is forced to 255.
                argb[y * width + x] = 0xff000000 | ((d[i] + 128) << 16) | ((d[i + 1] + 128) << 8) | (d[i + 2] + 128);
            }
        }
        return argb;
    }

    /** 解码一帧为 Bitmap; 还不能解码时返回 null */
    public Bitmap decode(byte[] frame) {
        int[] argb = decodeArgb(frame);
        if (argb == null) return null;
        // width and height were set by decodeArgb for the frame just decoded.
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
