/*
 * Immutable knowledge entry for one contract type, holding its name, applicable scope and
 * review-point text, all set once at construction.
 */
package com.selvenex.crosscursor.Agent.Bean.ContractReview;

public class ContractKnowledgeInfo {
    public final String name;    // 合同类型名称
    public final String scope;   // 适用范围
    public final String content; // 审查要点内容

    public ContractKnowledgeInfo(String name, String scope, String content) {
        this.name = name;
        this.scope = scope;
        this.content = content;
    }
}
