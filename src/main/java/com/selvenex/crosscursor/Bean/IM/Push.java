package com.selvenex.crosscursor.Bean.IM;

/**
 * A push from the server (IM user "1"). payload is a keyword such as "equipment_xline" or
 * "purchase_suc", or a JSON object text starting with "{".
 */
public class Push {
    private String title = "";      //推送标题
    private String content = "";    //推送内容
    private String payload = "";    //推送负载

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
