/*
 * Immutable bundle of the user's review options: stance, strictness, focus points and the chosen
 * knowledge text, each a string fixed in the constructor and never changed afterwards.
 */
package com.selvenex.crosscursor.Agent.Bean.ContractReview;

public class ReviewSettings {
    public final String perspective;    // 审查立场
    public final String attitude;       // 审查宽严度
    public final String keyPoints;      // 关注点
    public final String selectedKnowledge; // 选择的知识内容

    public ReviewSettings(String perspective, String attitude, String keyPoints, String selectedKnowledge) {
        this.perspective = perspective;
        this.attitude = attitude;
        this.keyPoints = keyPoints;
        this.selectedKnowledge = selectedKnowledge;
    }
}
