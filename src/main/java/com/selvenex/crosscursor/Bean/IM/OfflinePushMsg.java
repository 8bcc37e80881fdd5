package com.selvenex.crosscursor.Bean.IM;

/**
 * A push kept by the server while the user was offline (IM user "0"). content is a Push as JSON
 * text.
 */
public class OfflinePushMsg {
    private String content = "";    //Push 的 JSON 文本

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
