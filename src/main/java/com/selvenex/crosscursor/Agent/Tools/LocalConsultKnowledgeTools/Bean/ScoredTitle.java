/*
 * Mutable pairing of a title with a double score; both public fields can be reassigned after
 * construction.
 */
package com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.Bean;

/**
 * 带分数的标题
 */
public class ScoredTitle {
    public String title;
    public double score;

    public ScoredTitle(String title, double score) {
        this.title = title;
        this.score = score;
    }
}
