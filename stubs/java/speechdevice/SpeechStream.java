package speechdevice;

/**
 * Part of the plain speech stand-in (see package-info): one recognition session of
 * SpeechRecognizer. It keeps how far into its WAV source the audio fed to it reaches, whether
 * the input has ended, and how much of the source's text earlier utterances used up.
 */
public final class SpeechStream {
    WavAudio source = null;
    String text = "";
    int heardEnd = 0;
    int usedChars = 0;
    boolean finished = false;

    SpeechStream() {
    }

    public void acceptWaveform(AudioChunk chunk) {
        if (chunk.getSource() != source) {
            source = chunk.getSource();
            text = SpeechRecognizer.sidecarText(source);
            heardEnd = 0;
            usedChars = 0;
        }
        heardEnd = Math.max(heardEnd, chunk.getSourceEnd());
    }

    public void inputFinished() {
        finished = true;
    }
}
