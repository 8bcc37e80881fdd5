package speechdevice;

/**
 * Part of the plain speech stand-in (see package-info): a piece of audio as the microphone or a
 * file delivers it, with the stretch of its WAV source that it covers (source samples
 * sourceStart..sourceEnd), which is what the recognizer stand-in goes by.
 */
public final class AudioChunk {
    private final WavAudio source;
    private final int sourceStart;
    private final int sourceEnd;
    private final float[] samples;
    private final int sampleRate;

    AudioChunk(WavAudio source, int sourceStart, int sourceEnd, float[] samples, int sampleRate) {
        this.source = source;
        this.sourceStart = sourceStart;
        this.sourceEnd = sourceEnd;
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public WavAudio getSource() {
        return source;
    }

    public int getSourceStart() {
        return sourceStart;
    }

    public int getSourceEnd() {
        return sourceEnd;
    }

    public float[] getSamples() {
        return samples;
    }

    public int getSampleRate() {
        return sampleRate;
    }
}
