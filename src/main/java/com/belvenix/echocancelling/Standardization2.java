/*
 * Measures the echo delay by playing a 1 kHz tone burst through an OpenSLSpeexVoiceService while
 * it records. It then finds the first loud recorded sample after the point where the burst was
 * queued. standardization runs the measurement, saves a non-negative result together with
 * Standardization's local ratio, and toasts the outcome either way.
 */
package com.belvenix.echocancelling;

import android.app.Activity;

import com.qkeeper.R;

import java.io.ByteArrayOutputStream;

/**
 * 回音消除标定(第二种): 通过 OpenSL/Speex 语音服务本身播放一段短音, 测它回到录音里的延迟
 */
public class Standardization2 {
    private static final int FRAME = 160;
    private static final int THRESHOLD = 8000;

    /** 在工作线程中调用; 测得后保存为本地参数 */
    public static void standardization(Activity activity) {
        // -1 means no echo was heard; nothing is saved then and the failure text is shown.
        int delay = measureDelay();
        if (delay >= 0)
            Standardization.saveStandardization(delay, Standardization.localRatio(activity), activity, false);
        Standardization.toast(activity, delay >= 0 ? activity.getString(R.string.std_delay_measured, delay) : activity.getString(R.string.std_failed));
    }

    /** 延迟(毫秒), 听不到时返回 -1 */
    public static int measureDelay() {
        final ByteArrayOutputStream rec = new ByteArrayOutputStream();
        OpenSLSpeexVoiceService service = new OpenSLSpeexVoiceService(FRAME, 0, 0, 1f);
        service.setCallback(new VoiceService.VoiceServiceCallback() {
            @Override
            public void onChunkRec(byte[] pcm) {
                // The same lock guards the size and copy reads below, since chunks arrive through
                // the callback while this method is still running.
                synchronized (rec) {
                    rec.write(pcm, 0, pcm.length);
                }
            }

            @Override
            public void onServiceRelease() {
            }
        });
        service.setMicMute(false);
        service.init();
        int playedAt;
        synchronized (rec) {
            // Sample index (2 bytes per sample) reached before the burst is queued; the delay is
            // counted from here.
            playedAt = rec.size() / 2;
        }
        // Five frames of 160 samples: 800 samples, or 1600 bytes, written little-endian below.
        byte[] burst = new byte[FRAME * 2 * 5];
        for (int i = 0; i < burst.length / 2; i++) {
            short v = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / Standardization.SAMPLE_RATE));
            burst[2 * i] = (byte) v;
            burst[2 * i + 1] = (byte) (v >> 8);
        }
        service.setPlayData(burst, burst.length);
        try {
            // Gives the echo a second to be recorded before the service is released.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        service.release();
        byte[] pcm;
        synchronized (rec) {
            pcm = rec.toByteArray();
        }
        for (int i = playedAt; i < pcm.length / 2; i++) {
            // The low byte is masked and the high byte shifted, so the high byte's sign carries
            // into the short.
            short v = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            if (Math.abs(v) > THRESHOLD)
                return (i - playedAt) * 1000 / Standardization.SAMPLE_RATE;
        }
        return -1;
    }
}
