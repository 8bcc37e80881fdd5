package com.selvenex.crosscursor.Agent.Enum;

// Provider 类型枚举
public enum AgentProvider {
    OFFICIAL_PRESET, // 官方预置
    /**
     * getAgentLlm only ever builds selections of this provider.
     */
    CUSTOM_ONLINE,   // 自定义在线
    LOCAL            // 本地离线
}
