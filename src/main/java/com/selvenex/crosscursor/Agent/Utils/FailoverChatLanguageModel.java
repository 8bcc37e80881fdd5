/*
 * Wraps an ordered list of chat models and answers each request with the first model that
 * succeeds. doChat tries models from index 0 upward, logging each attempt, and moves on whenever a
 * call throws any Exception. When every model fails, it throws a RuntimeException whose cause is
 * the last error. Default request parameters come from the first model.
 */
package com.selvenex.crosscursor.Agent.Utils;

import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;

import java.util.List;

/**
 * 故障转移模型
 * 先使用主模型，失败后依次使用备模型
 */
public class FailoverChatLanguageModel implements ChatLanguageModel {

    private final List<ChatLanguageModel> models;
    private final List<String> descriptions;

    /**
     * @param models       按 index 顺序存放的模型列表（主0 → 备1 → …）
     * @param descriptions 与 models 一一对应的描述字符串（用于调试日志）
     */
    public FailoverChatLanguageModel(List<ChatLanguageModel> models, List<String> descriptions) {
        this.models = models;
        this.descriptions = descriptions;
    }

    // 使用第一个模型的默认参数
    @Override
    public ChatRequestParameters defaultRequestParameters() {
        // Needs a non-empty model list; with an empty one this get throws
        // IndexOutOfBoundsException.
        return models.get(0).defaultRequestParameters();
    }

    // 回落核心逻辑
    @Override
    public ChatResponse doChat(ChatRequest request) {
        Exception lastError = null;
        for (int i = 0; i < models.size(); i++) {
            // A null or shorter description list is allowed: missing entries fall back to a label
            // built from the index.
            String mdesc = (descriptions != null && i < descriptions.size())
                    ? descriptions.get(i) : "模型#" + i;
            try {
                ReApp.debug("[Agent LLM] 使用模型: " + mdesc + " (尝试 "
                        + (i + 1) + "/" + models.size() + ")");
                return models.get(i).doChat(request);
            } catch (Exception e) {
                lastError = e;
                ReApp.debug("[Failover] " + mdesc
                        + " 调用失败: " + e.getMessage() + "，尝试下一个...");
            }
        }
        // Reached only after every model has thrown; with an empty model list it is reached at
        // once with a null cause.
        throw new RuntimeException("所有模型均调用失败", lastError);
    }
}
