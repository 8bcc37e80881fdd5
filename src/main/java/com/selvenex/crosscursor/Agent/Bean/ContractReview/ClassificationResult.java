/*
 * Immutable result of classifying a contract, holding its type name and the name of the knowledge
 * entry it matched.
 */
package com.selvenex.crosscursor.Agent.Bean.ContractReview;

public class ClassificationResult {
    public final String typeName;       // 合同类型名称
    public final String matchedKnowledge; // 所属知识名称
    public ClassificationResult(String typeName, String matchedKnowledge) {
        this.typeName = typeName;
        this.matchedKnowledge = matchedKnowledge;
    }
}
