package com.selvenex.crosscursor.ASR;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.ImageView;

import com.github.promeg.pinyinhelper.Pinyin;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Bean.Function.WAVTransInfo;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.FFmpegConverter;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import speechdevice.AudioChunk;
import speechdevice.Microphone;
import speechdevice.SpeechRecognizer;
import speechdevice.SpeechStream;
import speechdevice.WavAudio;

/**
 * 语音识别与语义检索：
 * 1. 按住说话：startAsr 开始录音并流式识别，每次识别结果变化就以 BaseEvent(调用方给的 EventBusType, 文字) 发出，
 *    文字是本次录音到目前为止识别到的全部内容（调用方据 last_word / current_content_idx 把它插入到光标处），
 *    stopRecorderFor 结束录音，之后不再发出结果；
 * 2. 音频文件转文字：recognizeWavFile 逐句发出 ASRTranslationOutputSegments(WAVTransInfo)、
 *    ASRTranslationOutput(累计全文)，最后 ASRTranslationOutputFinish(全文)，失败时 ASRTranslationOutputErr(原因)；
 * 3. 热词：识别结果中与 ReApp.hotwords 中某个词读音（拼音）相同而写法不同的字串，改写为该热词；
 * 4. 句向量（assets 中复制到 filesDir 的 bge-small-zh-v1.5）：encodeSync 编码，findMostSimilarKnowledgeBlocking
 *    在 ReApp.knowledgeInfos 中按标题的余弦相似度找最接近的知识；
 * 5. smartPlayWavFile：录音文件的播放/停止切换。
 * 麦克风与识别模型在 speechdevice 包中。
 */
public class ASRKtUtils {
    private final static String TAG = ASRKtUtils.class.getSimpleName();

    private static final int SAMPLE_RATE = 16000;
    /**
     * 每次从麦克风或文件取 100 ms 的音频。
     */
    private static final int CHUNK_MS = 100;
    /**
     * 问题与知识标题的余弦相似度低于此值时，视为没有相近的知识。
     */
    private static final float MIN_KNOWLEDGE_SIMILARITY = 0.6f;
    private static final String EMBEDDING_MODEL_FOLDER = "bge-small-zh-v1.5";

    private final Context context;
    private volatile boolean init_finish = false;
    private SpeechRecognizer recognizer = null;

    /**
     * Snapshot of the input text and cursor taken by the caller before recording; results are
     * inserted there, and a cancel restores the text.
     */
    private String last_word = "";
    private int current_content_idx = 0;

    /**
     * The purpose of the running recording (null when none) and the number of the recording
     * session; stopping bumps the number, so an old session's thread stops posting.
     */
    private AudioType recordingFor = null;
    private int session = 0;

    private MediaPlayer player = null;
    private String playingPath = null;
    private ImageView playingIcon = null;

    private final Map<String, float[]> knowledgeEmbeddings = new HashMap<>();
    private final Map<Character, String> pinyinCache = new HashMap<>();

    private static final Object embeddingLock = new Object();
    private static boolean embeddingTried = false;
    private static boolean embeddingReady = false;

    public ASRKtUtils(Context context) {
        this.context = context;
    }

    /**
     * Loads the speech model and the sentence embedding model, then posts InitASRModel. Slow: run
     * it off the main thread.
     */
    public void initModel() {
        if (init_finish) return;
        recognizer = new SpeechRecognizer();
        initEmbedding(context);
        init_finish = true;
        ReApp.eventPost(new BaseEvent(EventBusType.InitASRModel, null));
    }

    public boolean is_init_finish() {
        return init_finish;
    }

    /**
     * Starts recording and streaming recognition; results go out as BaseEvent(eventType, text).
     */
    public void startAsr(EventBusType eventType) {
        if (!init_finish) {
            ReApp.showToast("模型正在初始化", ToastType.Info);
            return;
        }
        final int mySession;
        synchronized (this) {
            mySession = ++session;
            recordingFor = AudioType.ASR;
        }
        new Thread(() -> recordAndRecognize(mySession, eventType), "ASR-record").start();
    }

    /**
     * Stops the recording started for this purpose; no result is posted after it.
     */
    public void stopRecorderFor(AudioType type) {
        synchronized (this) {
            if (recordingFor != null && recordingFor == type) {
                recordingFor = null;
                session++;
            }
        }
    }

    private synchronized boolean isRecording(int mySession) {
        return recordingFor != null && session == mySession;
    }

    private void recordAndRecognize(int mySession, EventBusType eventType) {
        Microphone mic;
        try {
            mic = Microphone.open(SAMPLE_RATE);
        } catch (IOException e) {
            ReApp.debug("麦克风打开失败：" + e.getMessage());
            ReApp.showToast("无法打开麦克风", ToastType.Err);
            synchronized (this) {
                if (session == mySession) recordingFor = null;
            }
            return;
        }
        SpeechStream stream = recognizer.createStream();
        StringBuilder heard = new StringBuilder();
        String posted = "";
        try {
            while (isRecording(mySession)) {
                AudioChunk chunk = mic.read(SAMPLE_RATE * CHUNK_MS / 1000);
                if (chunk == null) break;
                stream.acceptWaveform(chunk);
                // 每句结束（端点）时把这句并入已识别文字，再开始下一句
                while (recognizer.isEndpoint(stream)) {
                    heard.append(recognizer.getResult(stream));
                    recognizer.reset(stream);
                }
                String text = applyHotwords(heard + recognizer.getResult(stream));
                if (!text.equals(posted) && isRecording(mySession)) {
                    posted = text;
                    ReApp.eventPost(new BaseEvent(eventType, text));
                }
            }
        } finally {
            mic.close();
        }
    }

    /**
     * Transcribes an audio file sentence by sentence (see the class comment for the events).
     * Audio that is not WAV is first converted to 16 kHz mono WAV. Blocks: run it off the main
     * thread.
     */
    public void recognizeWavFile(String path) {
        if (!init_finish) {
            ReApp.eventPost(new BaseEvent(EventBusType.ASRTranslationOutputErr, "模型正在初始化"));
            return;
        }
        try {
            WavAudio audio = readAudio(path);
            int rate = audio.getSampleRate();
            int total = audio.getSamples().length;
            int step = Math.max(1, rate * CHUNK_MS / 1000);
            SpeechStream stream = recognizer.createStream();
            StringBuilder all = new StringBuilder();
            int sentenceStart = -1;
            for (int off = 0; off < total; off += step) {
                stream.acceptWaveform(audio.chunk(off, off + step));
                if (sentenceStart < 0 && !recognizer.getResult(stream).isEmpty()) sentenceStart = off;
                while (recognizer.isEndpoint(stream)) {
                    commitSentence(stream, Math.max(0, sentenceStart) / rate, all);
                    sentenceStart = recognizer.getResult(stream).isEmpty() ? -1 : off;
                }
            }
            stream.inputFinished();
            while (recognizer.isEndpoint(stream)) {
                commitSentence(stream, Math.max(0, sentenceStart) / rate, all);
                sentenceStart = -1;
            }
            commitSentence(stream, Math.max(0, sentenceStart) / rate, all);
            ReApp.eventPost(new BaseEvent(EventBusType.ASRTranslationOutputFinish, all.toString()));
        } catch (IOException e) {
            ReApp.debug("音频转写失败：" + e.getMessage());
            ReApp.eventPost(new BaseEvent(EventBusType.ASRTranslationOutputErr, e.getMessage()));
        }
    }

    private void commitSentence(SpeechStream stream, int startSecond, StringBuilder all) {
        String text = applyHotwords(recognizer.getResult(stream));
        recognizer.reset(stream);
        if (text.isEmpty()) return;
        all.append(text);
        ReApp.eventPost(new BaseEvent(EventBusType.ASRTranslationOutputSegments, new WAVTransInfo(startSecond, text)));
        ReApp.eventPost(new BaseEvent(EventBusType.ASRTranslationOutput, all.toString()));
    }

    private WavAudio readAudio(String path) throws IOException {
        if (path == null || !new File(path).isFile()) throw new IOException("音频文件不存在：" + path);
        try {
            return WavAudio.read(path);
        } catch (IOException notWav) {
            File wav = new File(context.getCacheDir(), "asr_16k.wav");
            if (!FFmpegConverter.convertToWav16k(path, wav.getAbsolutePath()))
                throw new IOException("音频格式无法转换：" + path);
            return WavAudio.read(wav.getAbsolutePath());
        }
    }

    /**
     * Writes each stretch of the text that is read like a hotword (the same pinyin, syllable by
     * syllable) but written otherwise as that hotword. Longer hotwords go first; hotwords shorter
     * than two characters are left out, as a single syllable matches too much.
     */
    private String applyHotwords(String text) {
        if (text.isEmpty() || ReApp.hotwords == null || ReApp.hotwords.isEmpty()) return text;
        List<String> words = new ArrayList<>();
        for (String w : new ArrayList<>(ReApp.hotwords)) {
            if (w != null && w.trim().length() >= 2) words.add(w.trim());
        }
        if (words.isEmpty()) return text;
        words.sort((a, b) -> b.length() - a.length());
        String[] py = new String[text.length()];
        for (int i = 0; i < py.length; i++) py[i] = pinyinOf(text.charAt(i));
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            String hit = null;
            for (String w : words) {
                int n = w.length();
                if (i + n > text.length() || text.startsWith(w, i)) continue;
                boolean same = true, chinese = false;
                for (int k = 0; k < n && same; k++) {
                    char c = text.charAt(i + k);
                    same = py[i + k].equalsIgnoreCase(pinyinOf(w.charAt(k)));
                    if (!py[i + k].equals(String.valueOf(c))) chinese = true;
                }
                if (same && chinese) {
                    hit = w;
                    break;
                }
            }
            if (hit != null) {
                out.append(hit);
                i += hit.length();
            } else {
                out.append(text.charAt(i));
                i++;
            }
        }
        return out.toString();
    }

    private String pinyinOf(char c) {
        synchronized (pinyinCache) {
            String p = pinyinCache.get(c);
            if (p == null) {
                p = Pinyin.toPinyin(String.valueOf(c), "").trim();
                pinyinCache.put(c, p);
            }
            return p;
        }
    }

    /**
     * The knowledge whose title is closest in meaning to the question (cosine similarity of the
     * sentence vectors), or null when the model is not ready or none reaches
     * MIN_KNOWLEDGE_SIMILARITY. Blocks while encoding.
     */
    public KnowledgeInfo findMostSimilarKnowledgeBlocking(String question) {
        if (question == null || question.trim().isEmpty()) return null;
        float[] q = encodeSync(question);
        if (q == null) return null;
        KnowledgeInfo best = null;
        float bestScore = MIN_KNOWLEDGE_SIMILARITY;
        for (KnowledgeInfo info : new ArrayList<>(ReApp.knowledgeInfos)) {
            String title = info.getKnowledge_title();
            if (title == null || title.trim().isEmpty()) continue;
            float[] v;
            synchronized (knowledgeEmbeddings) {
                v = knowledgeEmbeddings.get(title);
            }
            if (v == null) {
                v = encodeSync(title);
                if (v == null) continue;
                synchronized (knowledgeEmbeddings) {
                    knowledgeEmbeddings.put(title, v);
                }
            }
            float score = cosine(q, v);
            if (score >= bestScore) {
                bestScore = score;
                best = info;
            }
        }
        return best;
    }

    private static float cosine(float[] a, float[] b) {
        int n = Math.min(a.length, b.length);
        double dot = 0, na = 0, nb = 0;
        for (int i = 0; i < n; i++) {
            dot += a[i] * b[i];
            na += a[i] * a[i];
            nb += b[i] * b[i];
        }
        if (na == 0 || nb == 0) return 0f;
        return (float) (dot / (Math.sqrt(na) * Math.sqrt(nb)));
    }

    /**
     * The sentence vector of the text, or null when the embedding model can't be loaded or the
     * encoding fails. Loads the model on first use if initModel has not yet.
     */
    public static float[] encodeSync(String text) {
        if (text == null) return null;
        synchronized (embeddingLock) {
            if (!embeddingTried && ReApp.c != null) initEmbedding(ReApp.c);
            if (!embeddingReady) return null;
            try {
                return ReApp.sentenceEmbedding.encode(text);
            } catch (Exception e) {
                ReApp.debug("句向量编码失败：" + e.getMessage());
                return null;
            }
        }
    }

    private static void initEmbedding(Context context) {
        synchronized (embeddingLock) {
            if (embeddingTried) return;
            embeddingTried = true;
            File modelDir = new File(context.getFilesDir(), EMBEDDING_MODEL_FOLDER);
            try {
                ReApp.sentenceEmbedding.init(modelDir.getAbsolutePath());
                embeddingReady = true;
            } catch (Exception e) {
                ReApp.debug("句向量模型加载失败：" + e.getMessage());
            }
        }
    }

    /**
     * Plays the recording and shows the pause icon; tapping the playing file again stops it.
     * Starting another file stops the one playing. The play icon comes back when playing ends.
     */
    public void smartPlayWavFile(String path, ImageView icon) throws IOException {
        boolean same = player != null && path.equals(playingPath);
        stopPlaying();
        if (same) return;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
        } catch (IOException e) {
            mp.release();
            throw e;
        }
        mp.setOnCompletionListener(m -> stopPlaying());
        mp.start();
        player = mp;
        playingPath = path;
        playingIcon = icon;
        icon.setImageResource(R.drawable.svg_pause);
    }

    private void stopPlaying() {
        if (player != null) {
            if (player.isPlaying()) player.stop();
            player.release();
            player = null;
        }
        if (playingIcon != null) playingIcon.setImageResource(R.drawable.svg_play);
        playingIcon = null;
        playingPath = null;
    }

    public String getLast_word() {
        return last_word;
    }

    public void setLast_word(String last_word) {
        this.last_word = last_word;
    }

    public int getCurrent_content_idx() {
        return current_content_idx;
    }

    public void setCurrent_content_idx(int current_content_idx) {
        this.current_content_idx = current_content_idx;
    }
}
