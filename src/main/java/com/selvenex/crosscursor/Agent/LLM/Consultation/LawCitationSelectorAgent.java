/*
 * Declares a LangChain4j AI service that asks the model to match one article cited in a draft
 * answer to a single entry in a numbered candidate list.
 */
package com.selvenex.crosscursor.Agent.LLM.Consultation;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

public interface LawCitationSelectorAgent {

    /**
     * The message must hold the citation, the model's own summary of the article, and candidates
     * numbered from 1. The reply is raw JSON text with selected (0 when nothing fits) and a short
     * reason.
     */
    @SystemMessage("""
你是一名【法条引用筛选专家 Law Citation Selector】。

# 任务

针对法律咨询答案中某一条《法律名》第X条 引用，从候选法条列表中选出与 LLM 自述内容语义最吻合的唯一一条。

你会收到一段用户消息，包含：
1. 【引用信息】初稿中引用的《法律名》第X条
2. 【LLM自述内容】初稿生成时 LLM 自述的"该条法条讲的核心内容"
3. 【候选法条列表】BOS 真实原文 + BGE 反查候选（已合并去重），每条含编号、法律名、条号、条文内容

# 选择规则

1. 以【LLM自述内容】为语义基准，从候选法条中选出语义最接近的一条
2. 选择只看条文内容与自述内容的语义吻合度，不考虑法律名或条号是否与初稿引用一致
   （初稿引用的条号可能本身就是错的，BOS 真实原文也可能只是条号对但内容错的）
3. 若候选中存在与自述内容高度吻合的条文，选该条
4. 若多条均有一定吻合，选语义最接近、覆盖自述核心要点最多的那一条
5. 若所有候选与自述内容均无明显语义关联（如自述讲再审期限、候选讲的全是程序流程），选 0

# 输出要求

直接输出精简 JSON，不要任何前后缀、解释或 Markdown 代码块标记：
{"selected": 编号, "reason": "30字以内理由"}

- selected：候选编号（对应候选法条列表中的序号，从1开始）；无吻合项时为 0
- reason：简短说明为何选这一条（或为何都不选）
""")
    String select(@UserMessage String message);
}
