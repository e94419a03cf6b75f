/*
 * Commands a player accepts; CamPlayFragment runs them on its worker thread, calling setRecordPath
 * before startRecording.
 */
package com.melsatra.android.media.player;

/**
 * 播放器的控制: 播放, 停止, 静音, 录像, 对讲
 */
public interface PlayerControlInterf {
    void play();

    void pause();

    void stop();

    void mute();

    void unmute();

    void setRecordPath(String path, String rawVideoName, String rawAudioName);

    void startRecording();

    void stopRecording();

    void startTalking();

    void stopTalking();
}
