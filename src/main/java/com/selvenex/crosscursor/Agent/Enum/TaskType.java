package com.selvenex.crosscursor.Agent.Enum;

/**
 * 用户意图分类
 */
public enum TaskType {
    /**
     * IntentOption pairs one of these with a display label.
     */
    LEGAL_CONSULTATION,     // 法律咨询
    DOCUMENT_GENERATION,    // 法律文书生成
    CONTRACT_REVIEW,        // 合同审查
    DESENSITIZATION,        // 文本脱敏
    CHAT,                   // 闲聊
    AGENT_TASK              // 任务执行
}
