/*
 * Sends a prompt to a chat model, retrying until it returns non-empty trimmed text, and also
 * supplies the basic-tier model and a null-safe exception message.
 */
package com.selvenex.crosscursor.Activity.Function.Query;

import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.model.chat.ChatLanguageModel;

public class LlmChatRunner {

    public static String CallWithRetry(ChatLanguageModel chatModel, String prompt, int maxJsonRetry) {
        String title = "";
        String lastRaw = "";  // 保存最后一轮的LLM输出，用于循环结束后的返回

        // The loop makes maxJsonRetry + 1 attempts, so 2 gives three calls; a negative value makes
        // none and returns an empty string.
        for (int retry = 0; retry <= maxJsonRetry; retry++) {
            try {
                String actualPrompt = prompt;
                if (retry > 0) {
                    // Only later attempts append a reminder asking for strict JSON with no extra
                    // text.
                    actualPrompt = prompt + "\n\n【重要提醒 - 重新输出】\n"
                            + "你上一次的输出无法被解析为合法JSON。请严格按以下要求重新输出：\n"
                            + "1) 只输出标准JSON，不要包含任何额外文字、解释或Markdown代码块标记；\n"
                            + "2) 所有字符串值必须用双引号包围；\n"
                            + "3) 字符串值中如需换行必须用 \\n 转义；\n"
                            + "4) 数组/对象末尾不能有多余逗号。";
                    ReApp.debug("AI智选JSON解析失败，重试第 " + retry + " 次");
                }

                lastRaw = chatModel.chat(actualPrompt);
                // A null reply makes the isEmpty check throw, and the catch counts it as a failed
                // attempt.
                if (lastRaw != null) {
                    lastRaw = lastRaw.trim();
                }

                // 得到非空结果立即返回，空结果则进入下一轮重试
                if (!lastRaw.isEmpty()) {
                    return lastRaw;
                }

            } catch (Exception e) {
                e.printStackTrace();
                ReApp.debug("LLM调用失败 (retry=" + retry + "): " + SafeMsg(e));
            }
        }

        // Reaching here means no attempt returned non-empty text, so the result is an empty
        // string.
        return lastRaw != null ? lastRaw : title;

    }

    public static ChatLanguageModel GetLlm() {
        return AgentBase.getAgentLlm(ModelTier.BASIC);
    }

    public static String SafeMsg(Throwable e) {
        // Falls back to the simple class name when the exception has no message.
        return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
    }


}
