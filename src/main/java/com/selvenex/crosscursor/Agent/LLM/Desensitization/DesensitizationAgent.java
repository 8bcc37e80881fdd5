/*
 * Declares a LangChain4j AI service that asks a model to pull sensitive entities of given
 * categories out of a text and return them as a raw JSON string.
 */
package com.selvenex.crosscursor.Agent.LLM.Desensitization;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

public interface DesensitizationAgent {

    /**
     * The categories argument fills the {{categories}} placeholder and the text goes in as the
     * user message; the reply is bare JSON with an items array of original/type pairs, or
     * {"items": []} when nothing is found, left to the caller to parse.
     */
    @SystemMessage("""
            ### 角色定义
            你是一个高精度的敏感信息提取专家。你的任务是从给定文本中提取特定类别的敏感实体。
            
            ### 目标类别
            {{categories}}
            
            ### 提取约束
            1. **精确匹配**：提取的 `original` 内容必须与原文完全一致，包括空格和标点，严禁臆造或修改。
            2. **类别限制**：`type` 必须严格属于上述【目标类别】，不要创造新类别。
            3. **全面性**：请提取文本中所有符合条件的实体，不要遗漏。
            
            ### 输出格式
            请**仅**返回一个合法的 JSON 对象，格式如下：
            {
                "items": [
                    { "original": "原文片段1", "type": "类别1" },
                    { "original": "原文片段2", "type": "类别2" }
                ]
            }
            
            ### 负面约束
            - **严禁**使用 Markdown 代码块（如 ```json）。
            - **严禁**输出任何解释性文字、前言或后记。
            - 如果未找到任何实体，输出 `{"items": []}`。
            """)
    String analyze(@UserMessage String text, @V("categories") String categories);

}
