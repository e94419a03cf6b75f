/*
 * Abstract base for a voice channel that plays the data it is given and hands each recorded PCM
 * chunk to the callback; subclasses set up in init and tear down in release.
 */
package com.belvenix.echocancelling;

/**
 * 语音服务: 播放对方的语音, 把录到的语音分块交给回调
 */
public abstract class VoiceService {

    public interface VoiceServiceCallback {
        /** 录到的一块 PCM (16位小端) */
        void onChunkRec(byte[] pcm);

        void onServiceRelease();
    }

    protected VoiceServiceCallback callback;

    public void setCallback(VoiceServiceCallback callback) {
        this.callback = callback;
    }

    public abstract int setPlayData(byte[] encData, int length);

    public abstract void init();

    public abstract void reset();

    public abstract void release();

    public abstract boolean isMicMute();

    public abstract void setMicMute(boolean mute);
}
