package com.selvenex.crosscursor.Bean.OnlineDocumentDatas;

import java.io.Serializable;

/**
 * A case returned by the similar-case search. Serializable, because the reader screen receives it
 * as an Intent extra. The first line of content is the case name.
 */
public class Precedent implements Serializable {
    private String content = "";    //案例全文
    private String summary = "";    //案例摘要

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
