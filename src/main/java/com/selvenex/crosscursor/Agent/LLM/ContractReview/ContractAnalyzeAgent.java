/*
 * Declares a LangChain4j AI service that fills a prompt template with the allowed contract types
 * and the contract text, then returns the model's reply as one String. The prompt asks for a JSON
 * object listing every signing party in order and naming one contract type from the list, or 其他
 * when none matches.
 */
package com.selvenex.crosscursor.Agent.LLM.ContractReview;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

/**
 * 合同分析 Agent：识别签订主体并进行合同分类
 */
public interface ContractAnalyzeAgent {

    @SystemMessage("""
            你是一名合同分析专家，擅长识别合同签订主体并对合同进行分类。\
            你必须且只能返回一个标准 JSON 对象，不要包含任何额外文字、解释或 Markdown 代码块标记。""")
    @UserMessage("""
            可选的合同类型：
            {{categories}}
            
            请分析以下合同内容，完成两项任务：
            1. 识别合同中的所有签订主体（如甲方、乙方、丙方等，数量不固定），并提取各主体的完整名称。
               每个主体必须以「角色（主体全称）」的格式给出，例如「甲方（A公司）」「乙方（B有限公司）」。
               若合同中未写明主体全称，则只写角色即可，例如「甲方」。
            2. 从上述可选的合同类型中，选择一个最匹配的类型；如果没有匹配的类型，返回「其他」。
            
            你必须且只能返回一个标准 JSON 对象，格式如下：
            {
              "parties": ["甲方（A公司）", "乙方（B公司）"],
              "contractType": "合同类型名称"
            }
            
            硬性要求：
            - parties 必须是字符串数组，按合同中出现的顺序列出全部签订主体；
            - contractType 必须是上述可选类型之一，或「其他」（当无匹配时）；
            - 字符串值中如需换行必须用 \\n 转义，禁止直接换行；
            - 只返回 JSON 对象本身，不要返回任何其他内容、不要使用 Markdown 代码块标记。
            
            合同内容：
            {{contractText}}
            """)
    String analyze(@V("categories") String categories,
                   @V("contractText") String contractText);
}
