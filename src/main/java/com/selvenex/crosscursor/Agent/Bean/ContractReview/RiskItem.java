/*
 * Mutable record for one contract risk finding plus its UI flags; replaced, contrastMode and
 * editing start false and every string starts null until set.
 */
package com.selvenex.crosscursor.Agent.Bean.ContractReview;

public class RiskItem {
    public int id;
    public String riskLevel;      // 风险等级
    public String riskDescription;
    public String suggestion;
    public String matchText;
    public String actionType;      //建议替换操作的类型

    // UI 交互状态
    public boolean replaced;       // 是否已替换
    public String suggestionTip;   // 气泡显示的建议内容

    public boolean contrastMode;   // 当前是否处于"对比模式"

    public boolean editing;        // 是否处于"编辑模式"
}
