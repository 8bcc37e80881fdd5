package com.selvenex.crosscursor.Agent.Bean.Desensitization;

/**
 * 敏感实体（同一原文的所有出现合为一组）
 */
public class SensitiveGroup {
    /**
     * Fields are final, so a group cannot change after it is built. name is the original text and
     * also the key under which the panel keeps the group's choices.
     */
    public final String name;       // 原文
    public final String type;       // 实体类型
    public final int occurrences;   // 在全文中出现的次数

    public SensitiveGroup(String name, String type, int occurrences) {
        this.name = name;
        this.type = type;
        this.occurrences = occurrences;
    }
}
