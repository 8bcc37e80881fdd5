package com.selvenex.crosscursor.Agent.Enum;

//动作类型枚举
public enum ActionType {
    /**
     * Several constants match AgentBase's last* context fields, for example INTEREST and
     * lastInterestData.
     */
    TEXT,                  // 普通文本
    LAW,                   // 法律引用
    FILE,                  // 文件
    INTEREST,              // 利息计算结果
    DOCX,                  // DOCX文件
    CLOUD_KNOWLEDGE,       // 云端知识库
    LOCAL_KNOWLEDGE,        // 本地知识库
    SMART_CASE_INFO_DATA,  // 智能助手录入的本案信息
    EBD,                 // EBD计算工具
    CONTRACT_REVIEW,        // 智能合同审查
    DESENSITIZATION,        // 智能数据脱敏
    CALC_WEBVIEW           // 返回工具网页跳转

}
