package com.qkeeper;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the phone's loudspeaker and microphone, a device this machine lacks: what the app writes to an AudioTrack
 * comes back, in order, in what an AudioRecord reads; silence when nothing was played. A new recording hears only what is
 * played after it starts. It computes nothing itself.
 */
public class PhoneAudioStandIn implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {
    private byte[] played = new byte[0];
    private AudioRecord listening;

    public static void install() {
        final PhoneAudioStandIn s = new PhoneAudioStandIn();
        ShadowAudioTrack.addAudioDataListener(s);
        ShadowAudioRecord.setSourceProvider(record -> s.listen(record));
    }

    private synchronized PhoneAudioStandIn listen(AudioRecord record) {
        // Only a different AudioRecord drops what was played before; the same record asked for
        // again keeps its queue.
        if (record != listening) played = new byte[0];
        listening = record;
        return this;
    }

    @Override
    public synchronized void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
        // Data is appended in play order; played is only ever replaced, never changed in place.
        byte[] all = Arrays.copyOf(played, played.length + data.length);
        System.arraycopy(data, 0, all, played.length, data.length);
        played = all;
    }

    @Override
    public synchronized int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
        // Every read is filled in full and never waits: 3 bytes played and a size of 8 give those
        // 3 bytes, then 5 zeros, and return 8.
        int n = Math.min(size, played.length);
        System.arraycopy(played, 0, buf, offset, n);
        Arrays.fill(buf, offset + n, offset + size, (byte) 0);
        played = Arrays.copyOfRange(played, n, played.length);
        return size;
    }

    @Override
    public int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
        byte[] b = new byte[size * 2];
        readInByteArray(b, 0, b.length, blocking);
        // Samples are 16-bit little-endian: size shorts take size * 2 bytes, and bytes 0x01 0x02
        // make 0x0201 = 513.
        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buf, offset, size);
        return size;
    }
}
