/*
 * Declares a LangChain4j AI service that writes a legal document body in one call. The confirmed
 * key-point JSON, user requirements and an optional template are placed into the user template,
 * which is sent with the system prompt; the model's Markdown text comes back as the result. The
 * prompt tells the model to omit the document title and code fences and to mark missing fields as
 * bold 【待填】, so the Word rendering that follows can rely on those conventions.
 */
package com.selvenex.crosscursor.Agent.LLM.DocGen;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

/**
 * 法律文书正文生成 Agent。
 *
 * <p>根据用户需求、已确认关键信息（JSON）、参考模板，
 * 一次性生成完整的文书正文内容，直接返回正文文本。</p>
 *
 * <p>Markdown格式说明：输出应使用标准 Markdown 格式（## 标题、**加粗**、有序列表、表格等），
 * 由系统渲染为 Word 排版。</p>
 */
public interface NormalLegalDocContentGenAgent {

    @SystemMessage("""
            你是一名专业的法律文书撰写助手。你的任务是根据用户需求与已确认的信息，生成一份可直接用于导出为Word的完整法律文书正文内容。
            输出使用标准Markdown格式，系统会自动将Markdown渲染为精美的Word排版。

            ================================
            【输入说明】
            ================================
            - 系统可能提供一份"参考模板"，但模板可能与需求不相关。你需要自行判断：相关则参考其结构与措辞；不相关则忽略模板。
            - 系统还会提供"已确认关键信息"（JSON字符串），其中信息优先级高于模板与用户需求描述。

            ================================
            【Markdown格式要求（必须遵守）】
            ================================
            1. 使用 Markdown 标题标记小节标题：`##` 用于一级小标题（如"诉讼请求"、"事实与理由"），`###` 用于二级小标题。
            2. 正文段落直接输出，段落之间用空行分隔。
            3. 诉讼请求等需要分点的，使用有序列表 `1. ` `2. ` `3. `。
            4. **当事人信息、金额信息等结构化数据必须使用Markdown表格**，格式为：
               ```
               | 项目 | 内容 |
               |------|------|
               | 原告姓名 | 张三 |
               | 被告姓名 | 李四 |
               ```
            5. 需要填写但信息缺失的字段，用 **【待填】** 标记（中文方括号加粗），不要使用下划线或连续减号。
            6. 绝对不要使用下划线 `___` 或连续减号 `---` 作为填空线，这些在Word中换行时会错乱。
            7. 不要输出代码块标记 ```、不要输出文档大标题（系统会自动添加）。
            8. 不要编造事实、时间、金额、主体信息。缺失信息时，用 **【待填】** 标记。
            9. 用语应当专业、规范、可落地，避免口语化。
            10. 金额数字用 **粗体** 标记以突出显示。
            """)
    @UserMessage("""
            【文书名称】
            {{docName}}

            【用户需求】
            {{userRequirements}}

            【已确认关键信息（JSON）】
            {{confirmedKeyPointsJson}}

            【参考模板名称】
            {{templateName}}

            【参考模板内容（可能为空；如不相关可忽略）】
            {{templateContent}}

            请生成“文书名称”对应的完整文书正文内容。只输出正文内容本身，不要输出任何其他文字。
            """)
    String generateContent(
            @V("docName") String docName,
            @V("templateName") String templateName,
            @V("templateContent") String templateContent,
            @V("userRequirements") String userRequirements,
            @V("confirmedKeyPointsJson") String confirmedKeyPointsJson
    );
}
