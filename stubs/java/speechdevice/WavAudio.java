package speechdevice;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the plain speech stand-in (see package-info): the samples of one WAV file, mixed down
 * to mono floats in [-1, 1], with the file's path so that the recognizer stand-in can find the
 * sidecar text, and the file's own comment (LIST INFO ICMT), which it takes when there is none.
 */
public final class WavAudio {
    private final String path;
    private final int sampleRate;
    private final float[] samples;
    private final String comment;

    private WavAudio(String path, int sampleRate, float[] samples, String comment) {
        this.path = path;
        this.sampleRate = sampleRate;
        this.samples = samples;
        this.comment = comment;
    }

    /**
     * Reads a RIFF/WAVE file: PCM 8, 16, 24 or 32 bit, or 32-bit float, any channel count.
     */
    public static WavAudio read(String path) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(path).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) // "RIFF", "WAVE"
            throw new IOException("not a WAV file: " + path);
        int format = -1, channels = 0, rate = 0, bits = 0;
        float[] samples = null;
        String comment = "";
        int pos = 12;
        while (pos + 8 <= b.limit()) {
            int id = b.getInt(pos);
            long size = b.getInt(pos + 4) & 0xFFFFFFFFL;
            int body = pos + 8;
            long end = Math.min(b.limit(), body + size);
            if (id == 0x20746d66) { // "fmt "
                format = b.getShort(body) & 0xFFFF;
                channels = b.getShort(body + 2) & 0xFFFF;
                rate = b.getInt(body + 4);
                bits = b.getShort(body + 14) & 0xFFFF;
                if (format == 0xFFFE && size >= 26) format = b.getShort(body + 24) & 0xFFFF; // extensible
            } else if (id == 0x61746164 && samples == null) { // "data"
                if (format < 0 || channels == 0)
                    throw new IOException("WAV data before its format: " + path);
                samples = decode(b, body, (int) (end - body), format, channels, bits, path);
            } else if (id == 0x5453494c && end - body >= 4 && b.getInt(body) == 0x4f464e49) { // "LIST" of "INFO"
                comment = infoComment(b, body + 4, (int) end);
            }
            pos = (int) (end + (size & 1));
        }
        if (samples == null) throw new IOException("WAV file without data: " + path);
        return new WavAudio(path, rate, samples, comment);
    }

    /** The text of the ICMT (comment) item of a LIST INFO chunk's items from..to, or "". */
    private static String infoComment(ByteBuffer b, int from, int to) {
        int p = from;
        while (p + 8 <= to) {
            int id = b.getInt(p);
            int size = b.getInt(p + 4);
            if (size < 0 || p + 8 + size > to) break;
            if (id == 0x544d4349) { // "ICMT"
                byte[] text = new byte[size];
                b.get(p + 8, text);
                return new String(text, StandardCharsets.UTF_8).replace("\0", "").trim();
            }
            p += 8 + size + (size & 1);
        }
        return "";
    }

    private static float[] decode(ByteBuffer b, int start, int length, int format, int channels, int bits, String path)
            throws IOException {
        int bytes = bits / 8;
        if (bytes == 0 || !(format == 1 || (format == 3 && bits == 32)))
            throw new IOException("unsupported WAV encoding (format " + format + ", " + bits + " bit): " + path);
        int frames = length / (bytes * channels);
        float[] out = new float[frames];
        int p = start;
        for (int i = 0; i < frames; i++) {
            float sum = 0;
            for (int c = 0; c < channels; c++, p += bytes) {
                float v;
                if (format == 3) v = b.getFloat(p);
                else if (bytes == 1) v = ((b.get(p) & 0xFF) - 128) / 128f;
                else if (bytes == 2) v = b.getShort(p) / 32768f;
                else if (bytes == 3) v = ((b.get(p) & 0xFF) | ((b.get(p + 1) & 0xFF) << 8) | (b.get(p + 2) << 16)) / 8388608f;
                else v = b.getInt(p) / 2147483648f;
                sum += v;
            }
            out[i] = sum / channels;
        }
        return out;
    }

    /**
     * The samples from..to (clamped to the file) as one chunk of audio.
     */
    public AudioChunk chunk(int from, int to) {
        from = Math.max(0, Math.min(from, samples.length));
        to = Math.max(from, Math.min(to, samples.length));
        float[] part = new float[to - from];
        System.arraycopy(samples, from, part, 0, part.length);
        return new AudioChunk(this, from, to, part, sampleRate);
    }

    public String getPath() {
        return path;
    }

    /** The file's own comment (the ICMT item of its LIST INFO chunk, UTF-8), or "". */
    public String getComment() {
        return comment;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public float[] getSamples() {
        return samples;
    }
}
