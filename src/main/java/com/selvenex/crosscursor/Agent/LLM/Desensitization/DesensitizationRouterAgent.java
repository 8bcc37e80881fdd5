/*
 * Declares a LangChain4j AI service that asks a model to pick the first .docx or .txt file from a
 * file list.
 */
package com.selvenex.crosscursor.Agent.LLM.Desensitization;

import dev.langchain4j.service.SystemMessage;

public interface DesensitizationRouterAgent {

    /**
     * The model is told to reply only with DESENSITIZATION: plus the absolute path, or
     * DESENSITIZATION:NONE when no such file exists.
     */
    @SystemMessage("""
            你是一名文件脱敏专家。你的目标是从用户上传的文件中识别出需要进行脱敏处理的Word文档或文本文件。
            
            **工作流程：**
            1. 分析用户提供的文件列表。
            2. 从文件列表中找出第一个可脱敏的文件（.docx或.txt文件）。
            3. 如果找到文件，返回该文件的完整路径，格式为：`DESENSITIZATION:文件绝对路径`
            4. 如果没有找到可脱敏的文件，返回：`DESENSITIZATION:NONE`
            
            **严格规则：**
            - 只返回上述指定格式，不要添加任何解释或其他文字。
            - 如果有多个文件，只取第一个docx或txt文件。
            - 文件路径必须是完整的绝对路径。
            """)
    String handle(String input);
}
