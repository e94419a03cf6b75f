/*
 * Records raw camera frames into two files, one for video and one for audio, with a length prefix
 * on each frame, while keeping per-stream timestamps and counts in an NVMediaRecordResult.
 * startRecording opens both files, the write methods append frames from the receiving thread, and
 * stopRecording closes them and returns the result. readFrame parses the same layout back. A
 * single monitor guards the streams and the result, so a stop from another thread cannot land
 * between the header and the payload of a frame.
 */
package com.melsatra.android.media;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 把摄像头的原始码流写入文件: 视频(H.264)与音频(PCM)各一个文件,
 * 每帧为: 8字节时间戳(毫秒) + 1字节关键帧标志 + 4字节长度 + 数据.
 * 视频从第一个关键帧开始写.
 */
public class NVMediaRecord {
    /**
     * Used when a channel gives no sample rate; NVMediaRecordResult and the player's AudioHandler
     * also start from this value.
     */
    public static final int DEFAULT_SAMPLE_RATE = 8000;

    private DataOutputStream videoOut, audioOut;
    /**
     * Non-null exactly while recording; isRecording and both write methods use it as the on/off
     * switch.
     */
    private NVMediaRecordResult result;
    /**
     * False until the first key frame is written, so each video file begins with a key frame.
     */
    private boolean videoStarted;
    private int audioSampleRate = DEFAULT_SAMPLE_RATE;

    public NVMediaRecord() {
    }

    public synchronized void setAudioSampleRate(int rate) {
        // Non-positive rates are ignored. The value is copied into the result only at the next
        // startRecording, so it must be set before starting to take effect.
        if (rate > 0) audioSampleRate = rate;
    }

    public synchronized boolean isRecording() {
        return result != null;
    }

    public synchronized void startRecording(String videoSrcPath, String audioSrcPath) {
        // Closes any previous recording first and discards its result.
        stopRecording();
        try {
            // FileOutputStream truncates an existing file at this path.
            videoOut = open(videoSrcPath);
            audioOut = open(audioSrcPath);
            result = new NVMediaRecordResult();
            result.audioSampleRate = audioSampleRate;
            videoStarted = false;
        } catch (IOException e) {
            e.printStackTrace();
            // If the audio file fails to open after the video file succeeded, this closes the
            // video stream and leaves the recorder idle.
            close();
        }
    }

    private static DataOutputStream open(String path) throws IOException {
        File f = new File(path);
        // Missing parent directories are created first; a path with no parent is opened relative
        // to the working directory.
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
    }

    public synchronized void writeVideo(byte[] data, boolean keyFrame, long pts) {
        // Delta frames before the first key frame are dropped.
        if (result == null || (!videoStarted && !keyFrame)) return;
        if (write(videoOut, data, keyFrame, pts)) {
            // The start timestamp is taken only from the first written frame, which is always a
            // key frame.
            if (!videoStarted) result.videoStartPTS = pts;
            videoStarted = true;
            result.videoStopPTS = pts;
            result.videoFrames++;
        }
    }

    public synchronized void writeAudio(byte[] data, long pts) {
        if (result == null) return;
        // Every audio frame is flagged as a key frame, so readFrame puts 1 in head[1] for it.
        if (write(audioOut, data, true, pts)) {
            if (result.audioFrames == 0) result.audioStartPTS = pts;
            result.audioStopPTS = pts;
            result.audioFrames++;
        }
    }

    /**
     * Appends a 13-byte header (8-byte timestamp, 1-byte flag, 4-byte length) and then the
     * payload, so a 100-byte frame takes 113 bytes. On IOException it returns false and the caller
     * leaves the counters unchanged, while the stream stays open.
     */
    private boolean write(DataOutputStream out, byte[] data, boolean keyFrame, long pts) {
        try {
            out.writeLong(pts);
            out.writeBoolean(keyFrame);
            out.writeInt(data.length);
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 停止录像, 返回结果 (没有在录时为 null) */
    public synchronized NVMediaRecordResult stopRecording() {
        // The result is read before close clears it.
        NVMediaRecordResult r = result;
        close();
        return r;
    }

    private void close() {
        // Each stream is closed in its own try, so a failure on the video stream still lets the
        // audio stream close.
        for (DataOutputStream out : new DataOutputStream[]{videoOut, audioOut}) {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        videoOut = audioOut = null;
        result = null;
    }

    /** 读一帧: {pts, keyFrame(0/1)} 放入 head, 返回数据; 文件结束时返回 null */
    public static byte[] readFrame(DataInputStream in, long[] head) throws IOException {
        // Returns null when available() reports no bytes left; head needs at least two slots.
        if (in.available() <= 0) return null;
        head[0] = in.readLong();
        head[1] = in.readBoolean() ? 1 : 0;
        byte[] data = new byte[in.readInt()];
        // readFully throws EOFException if the data ends inside a frame.
        in.readFully(data);
        return data;
    }
}
