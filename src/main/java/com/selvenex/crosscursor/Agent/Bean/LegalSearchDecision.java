/*
 * Immutable outcome of deciding whether a law search is needed, with a hint string for that
 * search.
 */
package com.selvenex.crosscursor.Agent.Bean;

/**
 * 法规检索判定结果
 */
public class LegalSearchDecision {
    public final boolean needLawSearch;
    public final String searchHint;

    public LegalSearchDecision(boolean needLawSearch, String searchHint) {
        this.needLawSearch = needLawSearch;
        this.searchHint = searchHint;
    }
}
