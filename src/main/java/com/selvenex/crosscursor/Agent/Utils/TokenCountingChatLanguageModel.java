/*
 * Wraps another chat model to guard, log and meter each call. doChat first refuses the request
 * when the shared balance in ReApp.LUInfo is negative. It then logs every prompt message, sums
 * message character lengths as the input estimate, calls the delegate and takes the reply text
 * length as the output estimate. After logging the reply, it adds both estimates to
 * ReApp.current_launch_tokens_consume and calls the DBHelper and Encapsulation consumption
 * methods. The counts are characters, not real tokens.
 */
package com.selvenex.crosscursor.Agent.Utils;

import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.ChatRequestParameters;
import dev.langchain4j.model.chat.response.ChatResponse;

/**
 * tokens 计费层（外层）
 * - 拦截请求：检查 tokens 余额，估算 tokens 消耗并同步，输出调试日志
 *
 * <p>估算规则：</p>
 * <ul>
 *   <li>请求：取 ChatRequest.messages() 整个文本列表逐条汇总字段长度累加</li>
 *   <li>响应：取 ChatResponse.aiMessage().text() 字段长度</li>
 *   <li>工具描述不额外计算</li>
 * </ul>
 */
public class TokenCountingChatLanguageModel implements ChatLanguageModel {

    private final ChatLanguageModel delegate;

    public TokenCountingChatLanguageModel(ChatLanguageModel delegate) {
        this.delegate = delegate;
    }

    /**
     * 返回核心模型的默认请求参数
     */
    @Override
    public ChatRequestParameters defaultRequestParameters() {
        return delegate.defaultRequestParameters();
    }

    /**
     * 将消息的字段长度计算，供 tokens 估算使用
     */
    private int getMessageTextLength(ChatMessage message) {
        if (message instanceof UserMessage) {
            // Character counts stand in for tokens: a 120-character user message adds 120.
            return ((UserMessage) message).singleText().length();
        } else if (message instanceof AiMessage) {
            final String text = ((AiMessage) message).text();
            return text != null ? text.length() : 0;
        }
        // System, tool-result and other messages count the length of their toString output rather
        // than only their text.
        return message.toString().length();
    }

    /**
     * 核心拦截方法：余额检查、调试日志、tokens 估算与同步。
     */
    @Override
    public ChatResponse doChat(ChatRequest chatRequest) {

        // ---- 余额检查 ----
        if (ReApp.LUInfo != null && ReApp.LUInfo.getTokens() < 0) {
            // Only a negative balance blocks; zero still passes, and a null LUInfo skips the
            // check. The toast is shown before the throw so the user sees why.
            ReApp.showToast("Token余额不足，请充值", ToastType.Err);
            throw new RuntimeException("Token余额不足，无法进行请求");
        }

        // ---- 第一处 debug（提示词debug） ----
        if (chatRequest.messages()!=null&&!chatRequest.messages().isEmpty()) {
            StringBuilder promptLog = new StringBuilder();
            promptLog.append("\n********** LLM 请求开始 **********\n");
            for (int i = 0; i < chatRequest.messages().size(); i++) {
                ChatMessage msg = chatRequest.messages().get(i);
                String role;
                // Any message that is neither user nor AI, tool results included, is labelled as
                // system in this log.
                if (msg instanceof UserMessage) role = "用户";
                else if (msg instanceof AiMessage) role = "AI";
                else role = "系统";

                promptLog.append("[").append(role).append("] ").append(i + 1).append(":\n")
                        .append(getMessageText(msg)).append("\n\n");
            }
            promptLog.append("\n********** LLM 请求结束 **********\n");
            ReApp.debug(promptLog.toString());
        }

        // ---- tokens 估算（输入）----
        int inputTokens = chatRequest.messages() != null
                ? chatRequest.messages().stream().mapToInt(this::getMessageTextLength).sum()
                : 0;

        // ---- 调用核心模型 ----
        ChatResponse response = delegate.doChat(chatRequest);

        // ---- tokens 估算（输出）----
        int outputTokens = 0;
        // Only reply text counts, so a pure tool-call reply adds 0; if the delegate throws,
        // nothing below runs and no consumption is recorded.
        if (response.aiMessage() != null && response.aiMessage().text() != null)
            outputTokens = response.aiMessage().text().length();

        // ---- 第二处 debug（响应内容） ----
        StringBuilder responseLog = new StringBuilder();
        responseLog.append("\n********** LLM 响应开始 **********\n");
        if (response.aiMessage() != null) {
            final String text = response.aiMessage().text();
            if (text != null && !text.isEmpty()) {
                responseLog.append("AI响应:\n").append(text).append("\n\n");
            } else {
                responseLog.append("AI响应: [空或工具调用响应]\n");
            }
        } else {
            responseLog.append("响应: [无内容]\n");
        }
        responseLog.append("\n********** LLM 响应结束 **********\n");
        ReApp.debug(responseLog.toString());

        // ---- 累加本次消耗到 ReApp，触发统一消耗同步 ----
        ReApp.current_launch_tokens_consume += inputTokens + outputTokens;
        // Both consumption calls run after every successful request, before the response is
        // returned to the caller.
        DBHelper.SetResourceConsume();
        Encapsulation.synResourceConsume();

        return response;
    }

    /**
     * 获取消息文本辅助方法
     */
    private String getMessageText(ChatMessage msg) {
        if (msg instanceof UserMessage) {
            return ((UserMessage) msg).singleText();
        } else if (msg instanceof AiMessage) {
            String text = ((AiMessage) msg).text();
            // Null AI text shows as a placeholder in the log but counts as 0 in
            // getMessageTextLength.
            return text != null ? text : "[空响应]";
        }
        return msg.toString();
    }
}
