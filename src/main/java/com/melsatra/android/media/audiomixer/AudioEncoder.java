package com.melsatra.android.media.audiomixer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Puts a raw PCM file (16 bit little endian) into an audio container file. Android's MediaCodec AAC encoder does not run
 * on a plain JVM (Robolectric), so the container is a plain WAV (RIFF, PCM) file holding the samples unchanged.
 */
public class AudioEncoder {
    public static final int SAMPLE_RATE = 8000;
    String                  pcmPath;
    int                     sampleRate  = SAMPLE_RATE;
    int                     channels    = 1;

    AudioEncoder(String pcmPath) {
        this.pcmPath = pcmPath;
    }

    public static AudioEncoder createAccEncoder(String pcmPath) {
        return new AudioEncoder(pcmPath);
    }

    /** writes the samples of the PCM file to path; true when done */
    public boolean encodeToFile(String path) {
        File pcm = new File(pcmPath);
        if (!pcm.isFile())
            return false;
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(pcm); OutputStream out = new FileOutputStream(path)) {
            out.write(wavHeader((int)pcm.length(), sampleRate, channels));
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** the 44-byte RIFF/WAVE header of dataSize bytes of 16 bit PCM */
    public static byte[] wavHeader(int dataSize, int sampleRate, int channels) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short)1).putShort((short)channels).putInt(sampleRate);
        b.putInt(sampleRate * channels * 2).putShort((short)(channels * 2)).putShort((short)16);
        b.put("data".getBytes()).putInt(dataSize);
        return b.array();
    }
}
