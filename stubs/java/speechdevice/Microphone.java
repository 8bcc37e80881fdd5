package speechdevice;

import java.io.File;
import java.io.IOException;

/**
 * Part of the plain speech stand-in (see package-info): the microphone. It plays back the WAV
 * file named by the system property crosscursor.asr.wav at the sample rate asked for (linear
 * resampling), paced in real time from open(): read(n) returns when those n samples would have
 * been recorded. After the file's end it delivers silence until closed.
 */
public final class Microphone {
    /** System property naming the WAV file that the microphone "hears". */
    public static final String WAV_PROPERTY = "crosscursor.asr.wav";

    private final WavAudio source;
    private final int sampleRate;
    private final long startNanos = System.nanoTime();
    private long delivered = 0;
    private volatile boolean closed = false;

    private Microphone(WavAudio source, int sampleRate) {
        this.source = source;
        this.sampleRate = sampleRate;
    }

    /**
     * Opens the microphone; fails when the property is not set or its file can't be read.
     */
    public static Microphone open(int sampleRate) throws IOException {
        String path = System.getProperty(WAV_PROPERTY);
        if (path == null || path.isEmpty() || !new File(path).isFile())
            throw new IOException("no microphone audio: set -D" + WAV_PROPERTY + "=<file.wav>");
        return new Microphone(WavAudio.read(path), sampleRate);
    }

    /**
     * Blocks until count more samples are "recorded" and returns them, or null once closed.
     */
    public AudioChunk read(int count) {
        long due = startNanos + (delivered + count) * 1_000_000_000L / sampleRate;
        long wait;
        while (!closed && (wait = due - System.nanoTime()) > 0) {
            try {
                Thread.sleep(Math.max(1, wait / 1_000_000L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (closed)
            return null;
        float[] src = source.getSamples();
        double step = (double) source.getSampleRate() / sampleRate;
        float[] out = new float[count];
        for (int i = 0; i < count; i++) {
            double at = (delivered + i) * step;
            int k = (int) at;
            if (k + 1 < src.length) {
                double f = at - k;
                out[i] = (float) (src[k] * (1 - f) + src[k + 1] * f);
            } else if (k < src.length) {
                out[i] = src[k];
            }
        }
        int from = (int) Math.min(src.length, Math.round(delivered * step));
        int to = (int) Math.min(src.length, Math.round((delivered + count) * step));
        delivered += count;
        return new AudioChunk(source, from, to, out, sampleRate);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void close() {
        closed = true;
    }
}
