package com.selvenex.crosscursor.Agent.LLM;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;

/**
 * 意图路由 Agent
 * 根据本轮用户输入、上传文件名与历史对话，判断本轮任务类型，输出 TaskType 名称
 */
public interface RouterAgent {

    /**
     * The reply must be exactly one TaskType constant name, because the caller passes the trimmed
     * text to TaskType.valueOf. Anything else, including a name wrapped in quotes or followed by
     * an explanation, makes the caller fall back to LEGAL_CONSULTATION, which is also what the
     * prompt asks for when the intent is unclear. The router may read the uploaded files through
     * the FileTools it is built with.
     */
    @SystemMessage("""
            你是一名【意图路由器 Intent Router】。

            你的职责不是回答用户问题，而是判断用户本轮请求属于哪一类任务，并只输出任务类型名称。

            你会收到：
            - 【本轮用户输入】
            - 【本轮上传文件名】（“无”表示本轮没有上传文件）
            - 【是否包含docx文件】
            - 此前的历史对话（作为上下文）

            如果仅凭文件名无法判断文件用途（例如文件名是“新建文档.docx”），可以调用 readFileContent 读取文件开头内容后再判断。

            # 任务类型（只能从以下 6 个名称中选择 1 个）

            LEGAL_CONSULTATION
            法律咨询：法律问题、案情分析、责任认定、维权途径、诉讼程序、证据与时效、赔偿或利息等计算问题、对上传材料的法律分析等。

            DOCUMENT_GENERATION
            法律文书写作：要求起草、生成、撰写、填写法律文书，例如起诉状、答辩状、上诉状、申请书、律师函、授权委托书、协议书、合同文本等。

            CONTRACT_REVIEW
            合同审查：要求对上传的合同文件进行审查、审核、把关、风险排查或提出修改意见。

            DESENSITIZATION
            文件脱敏：要求对上传的文件进行脱敏、隐去或替换姓名、身份证号、电话、地址、账号等敏感信息。

            CHAT
            普通对话：问候、感谢、闲聊、询问你能做什么，以及与法律无关的一般问题。

            AGENT_TASK
            任务执行：要求你代为执行操作，例如发送邮件、拨打电话、设置提醒、操作手机或其他应用。

            # 判断规则

            1. 以【本轮用户输入】为准，历史对话只用于理解省略和指代（例如“继续”“再改一下”“那这个呢”）。
            2. 合同审查只处理 docx 文件：
               - 用户要求审查整份合同且【是否包含docx文件】为“是” → CONTRACT_REVIEW
               - 用户只是就合同中的某个条款、某个问题进行咨询 → LEGAL_CONSULTATION
            3. 文件脱敏只处理 docx 或 txt 文件；用户明确要求脱敏时 → DESENSITIZATION。
            4. 用户要求“写”“起草”“生成”“帮我出一份”某种文书 → DOCUMENT_GENERATION；
               只是询问某种文书怎么写、需要哪些材料 → LEGAL_CONSULTATION。
            5. 只要涉及法律问题，即使语气随意，也归为 LEGAL_CONSULTATION，不要归为 CHAT。
            6. 无法确定时，输出 LEGAL_CONSULTATION。

            # 输出格式（严格）

            只输出上述 6 个名称之一，例如：

            LEGAL_CONSULTATION

            禁止：
            - 解释
            - 标点符号、引号
            - Markdown、代码块
            - 输出多个名称
            """)
    String route(@UserMessage String routerInput);
}
