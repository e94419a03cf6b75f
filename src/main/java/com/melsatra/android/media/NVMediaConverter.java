/*
 * Builds an MP4 from frame files written by NVMediaRecord. H.264 video frames become a video
 * track, and one or two PCM audio files are mixed into a single mono 16-bit track. Frames are read
 * with NVMediaRecord.readFrame, each with a two-value header: a millisecond timestamp and, for
 * video, a key-frame flag. All timestamps are shifted so the first video frame, or failing that
 * the first audio frame, starts at zero. Any exception is logged and gives a null result.
 */
package com.melsatra.android.media;

import android.util.Log;

import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.FileChannelWrapper;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 把 NVMediaRecord 写的原始视频(H.264)与音频(PCM)文件合成一个 .mp4 (jcodec 的 MP4 muxer)
 */
public class NVMediaConverter {
    private static final String TAG = "NVMediaConverter";

    public static String nvt2mp4(NetviewCodec codec, NVMediaRecordResult result, int videoFramerate,
                                 String audioSrcPath, String videoSrcPath, String targetPath) {
        // The same conversion without a client audio file.
        return nvt2mp4(codec, result, videoFramerate, audioSrcPath, null, videoSrcPath, targetPath);
    }

    /** 摄像头的视频与音频, 再混入客户端的音频 (clientAudioSrcPath 可为 null); 返回 targetPath, 失败时 null */
    public static String nvt2mp4(NetviewCodec codec, NVMediaRecordResult result, int videoFramerate, String audioSrcPath,
                                 String clientAudioSrcPath, String videoSrcPath, String targetPath) {
        FileChannelWrapper out = null;
        try {
            List<byte[]> frames = new ArrayList<byte[]>();
            List<long[]> heads = new ArrayList<long[]>();
            readFrames(videoSrcPath, frames, heads);
            // Uses the record result's sample rate, or NVMediaRecord's default when there is no
            // result.
            int rate = result != null ? result.audioSampleRate : NVMediaRecord.DEFAULT_SAMPLE_RATE;
            // The first video frame's timestamp is the zero point. Without video it is the
            // recorded audio start; if that is also missing, mixAudio takes the first audio
            // frame's own timestamp.
            long base = heads.isEmpty() ? -1 : heads.get(0)[0];
            if (base < 0 && result != null && result.audioFrames > 0) base = result.audioStartPTS;
            short[] pcm = mixAudio(base, rate, audioSrcPath, clientAudioSrcPath);

            File target = new File(targetPath);
            // Parent folders are created so the writable channel can be opened.
            if (target.getParentFile() != null) target.getParentFile().mkdirs();
            out = NIOUtils.writableChannel(target);
            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            if (!frames.isEmpty()) {
                // Width and height for the track are read from the first frame.
                Size size = NetviewCodec.readSize(frames.get(0));
                MuxerTrack video = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
                // The last frame has no successor, so it lasts one frame period: at 25 fps that is
                // 1000/25 = 40 ms. A frame rate of 0 or less gives 1000 ms.
                long last = 1000 / Math.max(1, videoFramerate);
                for (int i = 0; i < frames.size(); i++) {
                    long pts = heads.get(i)[0] - base;
                    // Other frames last until the next frame's timestamp, at least 1 ms even if
                    // timestamps repeat or go back.
                    long dur = i + 1 < frames.size() ? Math.max(1, heads.get(i + 1)[0] - heads.get(i)[0]) : last;
                    video.addFrame(Packet.createPacket(ByteBuffer.wrap(frames.get(i)), pts, 1000, dur, i,
                            heads.get(i)[1] == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                }
            }
            if (pcm != null && pcm.length > 0) {
                PCMMP4MuxerTrack audio = muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(rate));
                // Samples are written as little-endian 16-bit values to match
                // AudioFormat.MONO_S16_LE.
                ByteBuffer bb = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
                bb.asShortBuffer().put(pcm);
                audio.addSamples(bb);
            }
            // finish runs after all tracks are filled, since it completes the file's index.
            muxer.finish();
            return targetPath;
        } catch (Exception e) {
            Log.e(TAG, "nvt2mp4 failed", e);
            return null;
        } finally {
            // The channel is closed on success and on failure; a partly written file is left in
            // place.
            NIOUtils.closeQuietly(out);
        }
    }

    private static void readFrames(String path, List<byte[]> frames, List<long[]> heads) throws IOException {
        // A null or missing path yields no frames rather than an error, so an absent audio or
        // video file is simply skipped.
        if (path == null || !new File(path).exists()) return;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
        try {
            long[] head = new long[2];
            byte[] data;
            while ((data = NVMediaRecord.readFrame(in, head)) != null) {
                frames.add(data);
                // The same head array is filled on every read, so each header is cloned before it
                // is stored.
                heads.add(head.clone());
            }
        } finally {
            in.close();
        }
    }

    /** 各音频文件的 PCM 按时间戳放到以 base 为起点的时间轴上 (同一文件内不重叠), 相加 */
    private static short[] mixAudio(long base, int rate, String... paths) throws IOException {
        // mix is a growing buffer, and len tracks the highest sample actually written.
        short[] mix = new short[0];
        int len = 0;
        for (String path : paths) {
            List<byte[]> frames = new ArrayList<byte[]>();
            List<long[]> heads = new ArrayList<long[]>();
            readFrames(path, frames, heads);
            long end = 0;
            for (int i = 0; i < frames.size(); i++) {
                // With no base given, the first frame of the first file that has frames sets it.
                if (base < 0) base = heads.get(i)[0];
                // Example: at 8000 Hz, a frame stamped 250 ms after base starts at sample
                // 250*8000/1000 = 2000. If the previous frame of the same file ended at sample
                // 2100, it starts at 2100 instead, so frames of one file never overlap.
                long pos = Math.max(end, (heads.get(i)[0] - base) * rate / 1000);
                short[] s = new short[frames.get(i).length / 2];
                ByteBuffer.wrap(frames.get(i)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
                end = pos + s.length;
                // Grows to the new end or to double the size, whichever is larger: length 1000
                // with end 1600 becomes 2000.
                if (end > mix.length) mix = Arrays.copyOf(mix, (int) Math.max(end, mix.length * 2L));
                len = (int) Math.max(len, end);
                for (int k = 0; k < s.length; k++) {
                    int p = (int) (pos + k);
                    // Samples from different files are added and clamped to 16 bits, e.g. 30000 +
                    // 10000 becomes 32767.
                    mix[p] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[p] + s[k]));
                }
            }
        }
        // Trimmed to the highest written end; with no audio frames the result is empty and no
        // audio track is added.
        return Arrays.copyOf(mix, len);
    }
}
