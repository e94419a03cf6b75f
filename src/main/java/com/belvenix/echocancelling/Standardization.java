/*
 * Measures how long a short tone played on the voice-call stream takes to reach the microphone.
 * The delay and a volume ratio are kept in private shared preferences as the JSON of
 * DeviceSupport.StoredParams. Every save first reads the stored object back through stored, so
 * writing the local slot keeps the remote slot and the reverse. standardization runs measureDelay
 * on its own thread and reports through toast, which hops to the UI thread; the dialog starts that
 * measurement only when nothing has been stored yet. The cloud calls upload a local delay and
 * download a model's parameters into the remote slot, keyed by DeviceSupport.getModel.
 */
package com.belvenix.echocancelling;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.widget.Toast;

import com.melsatra.clientj.webapi.NVRestFactory;
import com.qkeeper.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 回音消除标定: 测量本机播放到录音的延迟, 参数保存在偏好里, 按机型上传/下载到云端
 */
public class Standardization {
    public static final int SAMPLE_RATE = 8000;
    private static final String PREFS = "standardization";
    private static final String KEY = "params";
    /**
     * Amplitude a recorded sample must exceed to count as the tone arriving; the tone itself is
     * written with amplitude 20000.
     */
    private static final int THRESHOLD = 8000;

    public static String getStandardizationObj(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null);
    }

    private static void save(Context context, DeviceSupport.StoredParams sp) {
        // commit writes synchronously, so a read straight after sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, sp.toJson()).commit();
    }

    private static DeviceSupport.StoredParams stored(Context context) {
        DeviceSupport.StoredParams sp = DeviceSupport.StoredParams.fromJson(getStandardizationObj(context));
        // With nothing stored or an unparsable value, a fresh object with both slots null is
        // returned, so callers can set one slot without null checks.
        return sp == null ? new DeviceSupport.StoredParams() : sp;
    }

    /** 保存参数: remote 为 true 时作为云端参数, 否则作为本地参数 */
    public static void saveStandardization(int delay, float volumeRatio, Activity activity, boolean remote) {
        DeviceSupport.StoredParams sp = stored(activity);
        if (remote)
            sp.remoteParam = new DeviceSupport.Param(delay, volumeRatio);
        else
            sp.localParam = new DeviceSupport.Param(delay, volumeRatio);
        save(activity, sp);
    }

    /** 本地参数的播放音量比例, 没有时为 1 */
    static float localRatio(Context context) {
        DeviceSupport.StoredParams sp = stored(context);
        return sp.localParam == null ? 1f : sp.localParam.playbackRatio;
    }

    /** 在后台测量延迟, 测得后保存为本地参数 */
    public static void standardization(final Activity activity, final int sampleRate) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int delay = measureDelay(sampleRate);
                // Only a heard tone is saved; the existing local volume ratio, or 1 when there is
                // none, is kept with the new delay.
                if (delay >= 0)
                    saveStandardization(delay, localRatio(activity), activity, false);
                // toast posts to the UI thread, since this runs on the worker thread.
                toast(activity, delay >= 0 ? activity.getString(R.string.std_delay_measured, delay) : activity.getString(R.string.std_failed));
            }
        }).start();
    }

    /**
     * 用 AudioTrack 播放一段 1kHz 短音, 同时用 AudioRecord 录音, 返回短音出现在录音里的延迟(毫秒), 听不到时返回 -1
     */
    public static int measureDelay(int sampleRate) {
        // Buffers are at least sampleRate bytes, half a second of 16-bit mono; a negative error
        // code from getMinBufferSize is also replaced by sampleRate.
        int recMin = Math.max(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate);
        int playMin = Math.max(AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate);
        AudioRecord rec = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, recMin);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, playMin, AudioTrack.MODE_STREAM);
        // One second of recording, which is 8000 samples at 8000 Hz.
        short[] recorded = new short[sampleRate];
        // The tone lasts a twentieth of a second, which is 400 samples at 8000 Hz.
        short[] burst = new short[sampleRate / 20];
        for (int i = 0; i < burst.length; i++)
            burst[i] = (short) (20000 * Math.sin(2 * Math.PI * 1000 * i / sampleRate));
        try {
            rec.startRecording();
            track.play();
            int n = 0, playedAt = -1;
            while (n < recorded.length) {
                // The tone is written once, after the first tenth of a second has been recorded
                // (800 samples at 8000 Hz), so recording is already running when it plays.
                // playedAt keeps the recorded-sample count at that moment as the reference point.
                if (playedAt < 0 && n >= sampleRate / 10) {
                    byte[] pcm = new byte[burst.length * 2];
                    // AudioTrack takes the 16-bit samples as bytes here, low byte first.
                    ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(burst);
                    track.write(pcm, 0, pcm.length);
                    playedAt = n;
                }
                // Each pass reads at most a fiftieth of a second (160 samples at 8000 Hz), so the
                // tone is written close to the 800-sample mark; a failed or empty read ends the
                // recording early.
                int r = rec.read(recorded, n, Math.min(sampleRate / 50, recorded.length - n));
                if (r <= 0)
                    break;
                n += r;
            }
            // Only samples from playedAt on are searched, and none at all if the tone was never
            // written. Example: playedAt 800 and the first loud sample at 1440 give (1440 − 800) ×
            // 1000 / 8000 = 80 ms.
            for (int i = Math.max(playedAt, 0); playedAt >= 0 && i < n; i++) {
                if (Math.abs(recorded[i]) > THRESHOLD)
                    return (i - playedAt) * 1000 / sampleRate;
            }
            return -1;
        } finally {
            // Both are released on every path, including the early return from the search.
            track.release();
            rec.release();
        }
    }

    /** 把本地测得的延迟按机型上传到云端 */
    public static void uploadStandardization(int delay, int sampleRate, Activity activity) {
        DeviceSupport.StoredParams sp = new DeviceSupport.StoredParams();
        // The upload carries only a local slot, built from the given delay and the stored local
        // ratio rather than from the stored delay.
        sp.localParam = new DeviceSupport.Param(delay, localRatio(activity));
        try {
            // Any exception from the REST call is reported as the failure toast.
            NVRestFactory.getRestClient().uploadStandardization(DeviceSupport.getModel(), sp.toJson());
            toast(activity, activity.getString(R.string.std_uploaded));
        } catch (Exception e) {
            e.printStackTrace();
            toast(activity, activity.getString(R.string.std_failed));
        }
    }

    /** 从云端取本机型的参数, 保存为云端参数; 返回取到的参数 JSON */
    public static String getStandardization(Activity activity) {
        try {
            String json = NVRestFactory.getRestClient().getStandardization(DeviceSupport.getModel());
            DeviceSupport.StoredParams remote = DeviceSupport.StoredParams.fromJson(json);
            // The reply's local entry is the one kept, and it is saved into this device's remote
            // slot. A reply without that entry, or one that cannot be parsed, returns null and
            // saves nothing.
            if (remote != null && remote.localParam != null) {
                saveStandardization(remote.localParam.delay, remote.localParam.playbackRatio, activity, true);
                return json;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 本机没有参数时提示标定 */
    public static void needStandardizationDialog(final Activity activity) {
        // Any stored string, even one holding only a remote slot, suppresses the prompt.
        if (getStandardizationObj(activity) != null)
            return;
        new AlertDialog.Builder(activity).setMessage(R.string.std_need_dialog)
                .setPositiveButton(R.string.std_start, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        standardization(activity, SAMPLE_RATE);
                    }
                }).setNegativeButton(R.string.std_later, null).show();
    }

    static void toast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
