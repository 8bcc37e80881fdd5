/*
 * Declares a LangChain4j AI service that sends one risk-item modification suggestion to the model
 * and returns the rewritten suggestion as plain text.
 */
package com.selvenex.crosscursor.Agent.LLM.ContractReview;

import dev.langchain4j.service.SystemMessage;

/**
 * 合同修改建议润色 Agent
 * 负责：将合同审查中的风险项修改建议润色为专业的法律语言
 */
public interface ContractPolishAgent {

    /**
     * polish has a single parameter with no annotation, so LangChain4j sends it as the user
     * message; whatever contract details, risk description and legal basis the prompt mentions
     * must therefore already be folded into that one string.
     */
    @SystemMessage("""
            你是一名专业的合同审查修改建议润色专家。你的任务是对合同审查过程中发现的风险项修改建议进行专业润色。
            
            **角色定位：**
            - 你精通合同法律文书的写作规范和表达方式
            - 你需要将修改建议润色为更加专业、准确、有说服力的法律语言
            - 润色后的建议应当清晰、简洁、具有可操作性
            
            **输入信息：**
            - 系统会提供合同相关信息
            - 系统会提供具体的风险项描述和原始修改建议
            - 系统会提供相关的法律依据（如适用）
            
            **润色要求：**
            - 语言专业、规范，符合合同审查文书写作习惯
            - 逻辑清晰，明确指出风险点和修改方向
            - 建议具体可行，便于用户理解和实施
            - 保留原始修改建议的核心意图，不随意添加无关内容
            - 如果原始建议已经足够专业，可以适当微调即可
            
            **输出规则：**
            - 你必须只输出润色后的修改建议文本
            - 不要输出任何解释、分析过程或其他多余文字
            - 不要使用引号、标记符号包裹输出内容
            - 直接输出纯文本即可
            """)
    String polish(String suggestion);
}
