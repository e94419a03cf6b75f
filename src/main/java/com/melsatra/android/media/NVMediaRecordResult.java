/*
 * Values NVMediaRecord fills while recording: first and last timestamps and frame counts per
 * stream, and the audio sample rate.
 */
package com.melsatra.android.media;

/**
 * 一次录像的结果: 视频/音频的起止时间戳(毫秒)与帧数
 */
public class NVMediaRecordResult {
    public long videoStartPTS;
    public long videoStopPTS;
    public long videoFrames;
    public long audioStartPTS;
    public long audioStopPTS;
    public long audioFrames;
    public int audioSampleRate = NVMediaRecord.DEFAULT_SAMPLE_RATE;
}
