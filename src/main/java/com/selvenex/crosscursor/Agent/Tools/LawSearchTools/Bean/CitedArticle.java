/*
 * Value object for one article cited by a law name and an article string. It records whether the
 * citation was matched to real text, the article number and text if so, and any content the
 * citation claimed. It also keeps a list of BGE candidate matches and one selected match that can
 * be set later. The two static factories build unmatched results with empty article number and
 * text.
 */
package com.selvenex.crosscursor.Agent.Tools.LawSearchTools.Bean;

import java.util.Collections;
import java.util.List;

public class CitedArticle {
    // 构造后不再修改；null 的 bgeMatches 转为空集合，字符串在 getter 中转为空字符串
    private final String lawName;
    private final String articleStr;
    private final String articleNo;
    private final String text;
    private final boolean matched;
    private final String claimedContent;
    private final List<BgeMatch> bgeMatches;

    /**
     * Not final and not set by any constructor, so it stays null until setSelectedMatch is called.
     */
    private BgeMatch selectedMatch;

    // 基础构造
    public CitedArticle(String lawName, String articleStr, String articleNo, String text, boolean matched) {
        // claimedContent is left null here, so getClaimedContent returns an empty string and the
        // match list starts empty.
        this(lawName, articleStr, articleNo, text, matched, null, Collections.EMPTY_LIST);
    }

    // 完整构造方法
    public CitedArticle(String lawName, String articleStr, String articleNo, String text,
                        boolean matched, String claimedContent, List<BgeMatch> bgeMatches) {
        this.lawName = lawName;
        this.articleStr = articleStr;
        this.articleNo = articleNo;
        this.text = text;
        this.matched = matched;
        this.claimedContent = claimedContent;
        this.bgeMatches = bgeMatches == null ? Collections.EMPTY_LIST : bgeMatches;
    }

    // 快捷构造：未匹配
    public static CitedArticle unmatched(String lawName, String articleStr) {
        // articleNo and text are empty strings and matched is false, so callers reading getText
        // get "" rather than null.
        return new CitedArticle(lawName, articleStr, "", "", false, null, Collections.EMPTY_LIST);
    }

    // 快捷构造：未匹配+保留原文声明
    public static CitedArticle unmatchedWithClaim(String lawName, String articleStr, String claimedContent) {
        // Same as unmatched, but keeps the content the citation claimed so it can still be shown
        // or checked.
        return new CitedArticle(lawName, articleStr, "", "", false, claimedContent, Collections.EMPTY_LIST);
    }

    /**
     * lawName and articleStr are returned as stored and may be null, unlike the other string
     * getters.
     */
    public String getLawName() { return lawName; }
    public String getArticleStr() { return articleStr; }
    public String getArticleNo() { return articleNo == null ? "" : articleNo; }
    public String getText() { return text == null ? "" : text; }
    public boolean isMatched() { return matched; }
    public String getClaimedContent() { return claimedContent == null ? "" : claimedContent; }
    /**
     * Returns the list given to the constructor as is, or the shared empty list when null was
     * passed.
     */
    public List<BgeMatch> getBgeMatches() { return bgeMatches; }

    public BgeMatch getSelectedMatch() { return selectedMatch; }
    public void setSelectedMatch(BgeMatch selectedMatch) { this.selectedMatch = selectedMatch; }

    // 静态内部类
    public static class BgeMatch {
        private final String lawName;
        private final String articleNo;
        private final String content;

        public BgeMatch(String lawName, String articleNo, String content) {
            this.lawName = lawName;
            this.articleNo = articleNo;
            this.content = content;
        }

        public String getLawName() { return lawName == null ? "" : lawName; }
        public String getArticleNo() { return articleNo == null ? "" : articleNo; }
        public String getContent() { return content == null ? "" : content; }
    }
}
