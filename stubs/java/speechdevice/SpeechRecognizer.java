package speechdevice;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the plain speech stand-in (see package-info): the streaming speech recognizer. The
 * text of a stream is its WAV source's sidecar text (source path + ".txt", UTF-8, trimmed;
 * without one the WAV file's own comment, which travels with copies and conversions; none =
 * empty), of which the share already heard is "said": with h of the source's n samples
 * heard, the first floor(len * h / n) characters. That text comes out one utterance at a time:
 * getResult gives the current utterance, isEndpoint tells that it has ended (at a sentence end
 * 。！？；!?; or a line break, or at the end of the input), and reset moves on to the next one.
 */
public final class SpeechRecognizer {
    private static final String SENTENCE_ENDS = "。！？；!?;\n";

    public SpeechRecognizer() {
    }

    public SpeechStream createStream() {
        return new SpeechStream();
    }

    /** The current utterance's text so far. */
    public String getResult(SpeechStream s) {
        skipBlanks(s);
        int end = utteranceEnd(s);
        return s.text.substring(s.usedChars, end).trim();
    }

    /** True when the current utterance is complete. */
    public boolean isEndpoint(SpeechStream s) {
        skipBlanks(s);
        int said = said(s);
        return sentenceEnd(s, said) >= 0 || (s.finished && s.usedChars < said);
    }

    /** Starts the next utterance. */
    public void reset(SpeechStream s) {
        s.usedChars = utteranceEnd(s);
        skipBlanks(s);
    }

    /** Blanks between utterances (a line break after a full stop) belong to none. */
    private static void skipBlanks(SpeechStream s) {
        int said = said(s);
        while (s.usedChars < said && Character.isWhitespace(s.text.charAt(s.usedChars)))
            s.usedChars++;
    }

    private static int said(SpeechStream s) {
        int n = s.source == null ? 0 : s.source.getSamples().length;
        if (n == 0 || s.heardEnd >= n)
            return s.text.length();
        return (int) ((long) s.text.length() * s.heardEnd / n);
    }

    private static int sentenceEnd(SpeechStream s, int said) {
        for (int i = s.usedChars; i < said; i++) {
            if (SENTENCE_ENDS.indexOf(s.text.charAt(i)) >= 0)
                return i;
        }
        return -1;
    }

    private static int utteranceEnd(SpeechStream s) {
        int said = said(s);
        int p = sentenceEnd(s, said);
        return p >= 0 ? p + 1 : said;
    }

    static String sidecarText(WavAudio source) {
        File f = new File(source.getPath() + ".txt");
        if (!f.isFile())
            return source.getComment();
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
