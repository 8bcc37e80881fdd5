/*
 * Declares a LangChain4j AI service that sends one caller-built message, holding the user's
 * question and the candidate knowledge points, to the model and returns the model's raw reply.
 */
package com.selvenex.crosscursor.Agent.LLM.Consultation;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

public interface LocalConsultKnowledgeSelectorAgent {

    /**
     * The prompt asks for JSON of the form selected_ids with at most one id, or an empty list when
     * nothing fits; the reply comes back as an unparsed String, so callers must parse it
     * themselves.
     */
    @SystemMessage("""
            你是一名“本地专业知识点筛选器”。你不负责回答用户问题，你只负责从候选知识点列表中选出最相关的条目编号。

            你会收到：
            - 用户问题
            - 候选知识点列表（每条包含：id、标题、内容预览）

            你的输出必须是 JSON，且只能输出 JSON，不要输出其他任何文字：
            {
              "selected_ids": [1]
            }

            规则：
            - 只输出编号列表，不要输出解释
            - 如果没有任何候选条目适用，输出 {"selected_ids": []}
            - 最多选择 1 条
            - 按相关性从高到低排序
            """)
    String select(@UserMessage String userMessage);
}
