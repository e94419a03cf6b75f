/*
 * Shared core of camera players. The session's NVCameraControlCallback hands frames to
 * VIDEO_AUDIO_CALLBACK, which counts bytes and writes each frame to the NVMediaRecord. It then
 * decodes video through VideoHandler into Bitmaps for the bound VideoFrameCallbackInterf, and
 * plays audio through AudioHandler. Status codes go to the log and, as Message.what, to the bound
 * Handler. AudioHandler also captures microphone audio for talk, either with AudioRecord on its
 * own thread or with the echo-cancelling voice service, and audioHandlerCallback passes it to the
 * camera controller.
 */
package com.melsatra.android.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.belvenix.echocancelling.DeviceSupport;
import com.belvenix.echocancelling.OpenSLSpeexVoiceService;
import com.belvenix.echocancelling.Standardization;
import com.belvenix.echocancelling.VoiceService;
import com.melsatra.android.media.NVMediaRecord;
import com.melsatra.android.media.NetviewCodec;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.media.NVCameraChannelInfo;
import com.melsatra.clientj.camera.media.NVMediaFrame;
import com.melsatra.clientj.webapi.NVKeyManager;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;

import java.util.List;

/**
 * 播放器的公共部分: 视频解码, 音频播放与对讲, 录像, 状态通知.
 * 状态码: 2 初始化, 3 连接中, 4 连接失败, 5 已连接, 7 静音, 8 取消静音, 10 已停止, 11 开始对讲, 12 停止对讲,
 * 13 开始录像, 14 停止录像中, 15 录像已停止, 16 已生成mp4, 19 已绑定, 以及下面的 STATUS_*.
 */
public abstract class BaseCameraPlayer {
    public static final int STATUS_FIRST_FRAME = 20;
    public static final int STATUS_LOGIN_ERROR = 21;
    public static final int STATUS_RING_CALL_COMPLETE = 22;
    public static final int STATUS_CHANNEL_SELECTED = 23;
    public static final int STATUS_PLUGIN_INFO = 24;
    public static final int STATUS_CAMERA_ERROR = 25;

    protected Context context;
    protected VideoFrameCallbackInterf callbackInterf;
    protected Handler handler;
    protected NVDeviceNode deviceNode;
    protected NVKeyManager keyManager;
    /**
     * Prefixes each status log line.
     */
    protected String PLAYER_NAME;
    protected int iTaskType;
    protected long iStartTimeMills;
    protected long iStopTimeMills;
    protected VideoHandler videoHandler = new VideoHandler();
    protected AudioHandler audioHandler = new AudioHandler();
    /**
     * Set by setEchoCancellation to whether echo parameters were found.
     */
    protected boolean auioEchoCancellation;
    protected NVCameraControlCallback videoControllCallback;
    protected NVCameraControllerInterf videoController;
    protected NVMediaRecord mediaRecord = new NVMediaRecord();
    /**
     * Starting frame rate, replaced by the video channel's rate from a channel-selected event.
     */
    protected int videoFramerate = 15;
    /**
     * Updated on the receiving thread and read through getReceivedBytes from other threads, hence
     * volatile.
     */
    protected volatile long receivedBytes;

    protected AudioHandler.Callback audioHandlerCallback = new AudioHandler.Callback() {
        @Override
        public void onTalkData(byte[] pcm, int length) {
            // Reads the controller once, so a concurrent change cannot null it between the check
            // and the call.
            NVCameraControllerInterf c = videoController;
            if (c != null) c.sendAudioData(pcm, length);
        }
    };

    protected final NVCameraControlCallback.MediaCallback VIDEO_AUDIO_CALLBACK = new NVCameraControlCallback.MediaCallback() {
        @Override
        public void onVideoFrame(NVMediaFrame frame, boolean codecInit) {
            byte[] data = frame.getMediaData();
            receivedBytes += data.length;
            // Frames are written to the recorder before decoding, so recording does not depend on
            // whether a frame decodes.
            mediaRecord.writeVideo(data, frame.isKeyFrame(), frame.getTimestamp());
            // Taken before decode, which sets inited on the first successful frame, so
            // STATUS_FIRST_FRAME is sent only once per player.
            boolean first = !videoHandler.inited;
            Bitmap bitmap = videoHandler.decode(data, codecInit);
            // Frames that cannot be decoded yet, or that fail, stop here, though they were already
            // recorded.
            if (bitmap == null) return;
            if (callbackInterf != null) callbackInterf.onVideoFrame(bitmap);
            if (first) statusUpdate(STATUS_FIRST_FRAME);
        }

        @Override
        public void onAudioFrame(NVMediaFrame frame) {
            byte[] data = frame.getMediaData();
            receivedBytes += data.length;
            mediaRecord.writeAudio(data, frame.getTimestamp());
            audioHandler.play(data);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onEvent(int status, Object info) {
            // Channel sample and frame rates are applied before the event is passed on, so the new
            // audio rate is already in place when listeners react.
            if (status == STATUS_CHANNEL_SELECTED && info != null) {
                for (NVCameraChannelInfo ch : (List<NVCameraChannelInfo>) info) {
                    // A zero or negative rate from a channel leaves the current setting alone.
                    if (ch.mediaType == NVCameraChannelInfo.NVMediaChannelMediaType.AUDIO && ch.sampleRate > 0) {
                        audioHandler.setSampleRate(ch.sampleRate);
                        mediaRecord.setAudioSampleRate(ch.sampleRate);
                    } else if (ch.mediaType == NVCameraChannelInfo.NVMediaChannelMediaType.VIDEO && ch.frameRate > 0) {
                        videoFramerate = ch.frameRate;
                    }
                }
            }
            statusUpdate(status, info);
        }
    };

    public BaseCameraPlayer(Context context) {
        this.context = context;
        // Echo cancellation starts on whenever stored calibration exists. audioHandler is already
        // set by its field initializer before this body runs.
        setEchoCancellation(true);
    }

    protected void statusUpdate(int code) {
        statusUpdate(code, null);
    }

    protected void statusUpdate(int code, Object info) {
        Log.i("BaseCameraPlayer", PLAYER_NAME + " status " + code + (info == null ? "" : " " + info));
        Handler h = handler;
        // Without a bound Handler the status is only logged.
        if (h != null) h.obtainMessage(code, info).sendToTarget();
    }

    /** 对讲时是否用回音消除 (OpenSLSpeexVoiceService, 用本机标定过的延迟与音量) */
    public void setEchoCancellation(boolean on) {
        // When turned off, or when StoredParams comes back null, p stays null and echo
        // cancellation is disabled.
        DeviceSupport.StoredParams sp = on ? DeviceSupport.StoredParams.fromJson(Standardization.getStandardizationObj(context)) : null;
        // Prefers the local calibration and falls back to the remote one.
        DeviceSupport.Param p = sp == null ? null : sp.localParam != null ? sp.localParam : sp.remoteParam;
        auioEchoCancellation = p != null;
        // Only read by the next startTalking, so a change does not affect talk already running.
        audioHandler.echoParam = p;
    }

    /** 收到的音视频字节数 */
    public long getReceivedBytes() {
        return receivedBytes;
    }

    public boolean isRecording() {
        return mediaRecord.isRecording();
    }

    /** 停止对讲, 放掉音频设备 */
    public void releaseAudio() {
        audioHandler.release();
    }

    /** 视频解码 */
    public static class VideoHandler {
        /**
         * Set on the first decoded Bitmap and never cleared; volatile because the player reads it
         * from the media callback.
         */
        public volatile boolean inited;
        private final NetviewCodec codec = new NetviewCodec();

        public Bitmap decode(byte[] data, boolean codecInit) {
            // A new stream restarts the codec, which then waits for a frame carrying an SPS.
            if (codecInit) codec.reset();
            try {
                Bitmap bitmap = codec.decode(data);
                if (bitmap != null) inited = true;
                return bitmap;
            } catch (RuntimeException e) {
                Log.w("VideoHandler", "bad frame", e);
                return null;
            }
        }
    }

    /** 音频: 播放摄像头的 PCM (AudioTrack), 对讲录音 (AudioRecord, 或回音消除时 OpenSLSpeexVoiceService) */
    public static class AudioHandler {
        public interface Callback {
            void onTalkData(byte[] pcm, int length);
        }

        public static final int TALK_SAMPLE_RATE = 8000;
        /** 回音消除的参数, null 时不用回音消除 */
        public volatile DeviceSupport.Param echoParam;
        private AudioTrack track;
        private int sampleRate = NVMediaRecord.DEFAULT_SAMPLE_RATE;
        /**
         * Read without the monitor by the talk thread and by unsynchronized setters, hence
         * volatile. trackPlay only gates the AudioTrack path.
         */
        private volatile boolean mute, trackPlay = true, talking;
        private OpenSLSpeexVoiceService voice;

        public synchronized boolean getInit() {
            return track != null;
        }

        public synchronized void setSampleRate(int rate) {
            // A rate change drops the track, so the next play builds a new one at the new rate.
            if (rate != sampleRate && track != null) {
                track.release();
                track = null;
            }
            sampleRate = rate;
        }

        public void setMute(boolean mute) {
            this.mute = mute;
        }

        public void useAudioTackPlay(boolean use) {
            trackPlay = use;
        }

        public boolean isTalking() {
            return talking;
        }

        public synchronized void play(byte[] pcm) {
            if (mute) return;
            // While echo-cancelled talk runs, camera audio goes to the voice service instead of
            // the AudioTrack.
            if (voice != null) {
                voice.setPlayData(pcm, pcm.length);
                return;
            }
            if (!trackPlay) return;
            if (track == null) {
                // The buffer is at least sampleRate bytes; at 8000 Hz that is 4000 16-bit samples,
                // or half a second.
                int min = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, sampleRate), AudioTrack.MODE_STREAM);
                track.play();
            }
            track.write(pcm, 0, pcm.length);
        }

        public synchronized void startTalking(final Callback talkCallback) {
            // A second call while talking is ignored, so only one capture runs at a time.
            if (talking) return;
            talking = true;
            if (echoParam != null) {
                // The first argument is 8000 / 50 = 160, the sample count of 20 ms at
                // TALK_SAMPLE_RATE.
                voice = new OpenSLSpeexVoiceService(TALK_SAMPLE_RATE / 50, echoParam.delay, 1024, echoParam.playbackRatio);
                voice.setCallback(new VoiceService.VoiceServiceCallback() {
                    @Override
                    public void onChunkRec(byte[] pcm) {
                        talkCallback.onTalkData(pcm, pcm.length);
                    }

                    @Override
                    public void onServiceRelease() {
                    }
                });
                voice.setMicMute(false);
                voice.init();
                return;
            }
            // Without echo cancellation, capture runs on its own thread until stopTalking clears
            // talking.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    record(talkCallback);
                }
            }, "talk").start();
        }

        private void record(Callback callback) {
            // 160 samples of 2 bytes give 320 bytes per chunk; the buffer asks for at least four
            // chunks, 1280 bytes.
            int chunk = TALK_SAMPLE_RATE / 50 * 2; // 20ms
            int min = AudioRecord.getMinBufferSize(TALK_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, TALK_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, chunk * 4));
            try {
                rec.startRecording();
                byte[] buf = new byte[chunk];
                long start = System.currentTimeMillis();
                // Chunk n is due at start + n * 20 ms. Sleeping only when ahead keeps the average
                // pace at one chunk per 20 ms, even after a slow read.
                for (long n = 1; talking; n++) {
                    int len = rec.read(buf, 0, chunk);
                    // The same buffer is reused for the next read, so the callback has to use or
                    // copy the data before returning.
                    if (len > 0) callback.onTalkData(buf, len);
                    long wait = start + n * 20 - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                }
                rec.stop();
            } catch (Exception e) {
                Log.e("AudioHandler", "talk record failed", e);
            } finally {
                // Releases the recorder whether the loop ended normally or by an exception.
                rec.release();
            }
        }

        public synchronized void stopTalking() {
            // Ends the record loop after its current chunk; the thread is not joined.
            talking = false;
            if (voice != null) {
                voice.release();
                voice = null;
            }
        }

        public synchronized void release() {
            stopTalking();
            // After release, the next play creates a fresh AudioTrack.
            if (track != null) {
                track.release();
                track = null;
            }
        }
    }
}
