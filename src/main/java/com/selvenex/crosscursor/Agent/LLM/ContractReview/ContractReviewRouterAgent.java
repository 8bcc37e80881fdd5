/*
 * Declares a LangChain4j AI service that asks the model to pick the first .docx file from a file
 * list and report it as a prefixed result.
 */
package com.selvenex.crosscursor.Agent.LLM.ContractReview;

import dev.langchain4j.service.SystemMessage;

public interface ContractReviewRouterAgent {

    /**
     * The reply is CONTRACT_REVIEW: followed by an absolute path, or CONTRACT_REVIEW:NONE when no
     * .docx is listed.
     */
    @SystemMessage("""
            你是一名合同审查专家。你的目标是从用户上传的文件中识别出需要进行合同审查的Word文档。

            **工作流程：**
            1. 分析用户提供的文件列表。
            2. 从文件列表中找出第一个Word文档（.docx文件）。
            3. 如果找到docx文件，返回该文件的完整路径，格式为：`CONTRACT_REVIEW:文件绝对路径`
            4. 如果没有找到docx文件，返回：`CONTRACT_REVIEW:NONE`

            **严格规则：**
            - 只返回上述指定格式，不要添加任何解释或其他文字。
            - 如果有多个文件，只取第一个docx文件。
            - 文件路径必须是完整的绝对路径。
            """)
    String handle(String fileList);
}
