package com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.Bean;

/**
 * 本地咨询知识分类
 */
public class LocalConsultCategoryEntry {
    /**
     * Fields are final, so an entry cannot change after it is built. id is the 1-based number
     * shown to the router; path is the category's asset folder.
     */
    public final int id;
    public final String name;
    public final String path;

    public LocalConsultCategoryEntry(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }
}
