/*
 * Receives each decoded frame as a Bitmap from BaseCameraPlayer's video callback.
 */
package com.melsatra.android.media.player;

import android.graphics.Bitmap;

/**
 * 播放器解码出的视频画面 (在会话的接收线程中回调)
 */
public interface VideoFrameCallbackInterf {
    void onVideoFrame(Bitmap bitmap);
}
