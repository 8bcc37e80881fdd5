/*
 * Immutable record of one candidate match: an integer id, a title, a path, preview text and a
 * double score, all set once in the constructor and readable directly.
 */
package com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.Bean;

/**
 * 候选条目
 */
public class LocalConsultCandidateEntry {
    public final int id;
    public final String title;
    public final String path;
    public final String preview;
    public final double score;

    public LocalConsultCandidateEntry(int id, String title, String path,
                                      String preview, double score) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.preview = preview;
        this.score = score;
    }
}
