/*
 * Pairs a knowledge entry with a score, both fixed once at construction.
 */
package com.selvenex.crosscursor.Agent.Tools.CloudKnowledgeTools.Bean;

import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;

public class SearchResult {
    public SearchResult(KnowledgeInfo info, double score) {
        this.info = info;
        this.score = score;
    }

    public final KnowledgeInfo info;
    /**
     * Stored as passed, with no range check.
     */
    public final double score;
}
