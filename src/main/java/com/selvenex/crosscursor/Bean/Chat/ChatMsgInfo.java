package com.selvenex.crosscursor.Bean.Chat;

/**
 * One message of an OpenAI-style chat/completions request. role is "system", "user" or
 * "assistant"; nothing here checks it.
 */
public class ChatMsgInfo {
    private String role="";         //消息角色
    private String content="";      //消息内容

    public ChatMsgInfo(String role,String content){
        this.role=role;
        this.content=content;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
