/*
 * Builds the chat model agents use from the unified LLM config list for a model tier, and lazily
 * creates one shared local embedding model. getAgentLlm turns each config that has a base URL into
 * an OpenAI-compatible client wrapped for token counting. It returns that client directly when
 * only one is built, or a failover wrapper over all of them otherwise. getEmbeddingModel caches
 * one on-device vector model behind a lock and returns null when it is unavailable, so callers
 * fall back to keyword search. Public static fields hold the latest tool outputs shared between
 * agent steps.
 */
package com.selvenex.crosscursor.Agent.Core;

import com.selvenex.crosscursor.ASR.ASRKtUtils;
import com.selvenex.crosscursor.Agent.Enum.AgentProvider;
import com.selvenex.crosscursor.Agent.Utils.FailoverChatLanguageModel;
import com.selvenex.crosscursor.Agent.Utils.OpenAiCompatChatLanguageModel;
import com.selvenex.crosscursor.Agent.Utils.TokenCountingChatLanguageModel;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Helper.LlmConfigHolder;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Agent 公共基类：封装 LLM 访问、Embedding 模型初始化以及模型选择逻辑。
 */
public class AgentBase {
    /** Embedding 模式：本地 BGE 语义向量，或 null 触发关键字检索降级 */
    private static EmbeddingModel embeddingModel;
    /**
     * Set only when construction throws; once true, every later call returns null without
     * retrying.
     */
    private static volatile boolean embeddingFailed;

    /** Agent 的临时上下文 */
    public static String lastCalcWebview;
    public static String lastInterestData;
    public static String lastSmartCaseInfoData;
    public static String lastEBDData;
    public static String lastContractReviewData;
    public static String lastDesensitizationData;
    public static String lastLLMBaseDocContent;
    public static String lastLocalKnowledge;
    public static String lastCloudKnowledge;
    /**
     * Starts null, unlike the lists in the message beans, which are pre-allocated.
     */
    public static List<String> lastCodeInterpreterFiles;
    public static String lastCodeInterpreterFile;

    /**
     * Describes one chat endpoint; getAgentLlm fills baseUrl with the full chat-completions URL,
     * and tokenCounting decides whether buildChatLanguageModel adds the counting wrapper.
     */
    public static class AgentModelSelection {
        public final AgentProvider provider;
        public final String modelName;
        public final String baseUrl;
        public final String apiKey;
        public final boolean tokenCounting;

        public AgentModelSelection(AgentProvider provider, String modelName, String baseUrl, String apiKey,
                                    boolean tokenCounting) {
            this.provider = provider;
            this.modelName = modelName;
            this.baseUrl = baseUrl;
            this.apiKey = apiKey;
            this.tokenCounting = tokenCounting;
        }
    }

    /**
     * 获取可用的 ChatLanguageModel。
     * 仅按统一 LLM 配置列表构建；多候选时自动切换。
     */
    public static ChatLanguageModel getAgentLlm(ModelTier modelTier) {
        // 仅使用统一配置
        List<LlmConfigHolder.Config> configs = LlmConfigHolder.getConfigs(modelTier);
        // Fails fast so callers get a configuration error instead of a null model.
        if (configs == null || configs.isEmpty()) {
            throw new IllegalStateException("未找到可用的 LLM 配置，请登录同步 llm_config 后重试");
        }

        List<ChatLanguageModel> models = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (LlmConfigHolder.Config c : configs) {
            // Entries without a base URL are skipped; for example, three configs with one blank
            // URL yield two models.
            if (c.getBaseUrl() == null || c.getBaseUrl().isEmpty()) continue;
            AgentModelSelection selection = new AgentModelSelection(AgentProvider.CUSTOM_ONLINE,
                    c.getModelName(), c.getChatCompletionsUrl(), c.getApiKey(), true);
            models.add(buildChatLanguageModel(selection));
            // Labels are added in the same order as models, so the failover wrapper can name each
            // candidate by index.
            labels.add(selection.modelName + " @ " + selection.baseUrl);
        }
        // Reached when the list was non-empty but every entry lacked a base URL.
        if (models.isEmpty()) {
            throw new IllegalStateException("未找到可用的 LLM 配置，请登录同步 llm_config 后重试");
        }

        // A single model is logged and returned unwrapped; two or more go to
        // FailoverChatLanguageModel in config order.
        if (models.size() == 1) {
            ReApp.debug("[Agent LLM] 使用模型: " + labels.get(0));
            return models.get(0);
        }
        return new FailoverChatLanguageModel(models, labels);
    }

    private static ChatLanguageModel buildChatLanguageModel(AgentModelSelection selection) {
        OpenAiCompatChatLanguageModel base = new OpenAiCompatChatLanguageModel(selection.baseUrl, selection.apiKey,
                selection.modelName, 65536, 10L);
        // getAgentLlm always passes true, so the models it builds are always wrapped for token
        // counting.
        if (selection.tokenCounting) {
            return new TokenCountingChatLanguageModel(base);
        }
        return base;
    }

    /**
     * 获取 Embedding 模型：优先本地 BGE 语义向量；不可用时返回 null 触发关键字检索降级。
     */
    public static synchronized EmbeddingModel getEmbeddingModel() {
        // The method-level lock lets only one thread build the model; after a construction failure
        // every call returns null at once.
        if (embeddingFailed) return null;
        if (embeddingModel == null) {
            try {
                AndroidEmbeddingModel candidate = new AndroidEmbeddingModel();
                // 验证模型与编码器真正可用，不可用时降级而非抛异常
                if (!candidate.testReady()) {
                    // A probe that reports not ready returns null without caching or setting the
                    // failure flag, so the next call constructs and probes again.
                    return null;
                }
                embeddingModel = candidate;
            } catch (Throwable e) {
                ReApp.debug("BGE embedding 初始化失败，向量检索降级为词法检索: " + e.getMessage());
                embeddingFailed = true;
                return null;
            }
        }
        return embeddingModel;
    }

    /**
     * 本地 BGE 语义向量模型，通过 ASRKtUtils.encodeSync() 编码。
     */
    public static class AndroidEmbeddingModel implements EmbeddingModel {
        @Override
        public Response<List<Embedding>> embedAll(List<TextSegment> segments) {
            // Encodes segments one at a time in input order, so embedding i matches segment i; a
            // failed encode throws and no partial list is returned.
            List<Embedding> embeddings = new ArrayList<>();
            for (TextSegment segment : segments) {
                embeddings.add(encodeSeg(segment.text()));
            }
            return Response.from(embeddings);
        }

        private Embedding encodeSeg(String text) {
            float[] vector = ASRKtUtils.encodeSync(text);
            // A null vector is turned into an exception here rather than passed to Embedding.from.
            if (vector == null) {
                throw new IllegalStateException("BGE 向量编码失败（模型未就绪）");
            }
            return Embedding.from(vector);
        }

        /** 真实编码探测，验证模型就绪 */
        public boolean testReady() {
            try {
                // Encodes a short fixed sample and treats a null or empty vector, or any throw, as
                // not ready.
                float[] probe = ASRKtUtils.encodeSync("测试");
                return probe != null && probe.length > 0;
            } catch (Throwable e) {
                return false;
            }
        }
    }
}
