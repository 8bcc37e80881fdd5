/*
 * A piece of message text that is either a law citation link or an action carrying typed content.
 * Each constructor nulls the fields that belong to the other kind.
 */
package com.selvenex.crosscursor.Agent.Bean;

import com.selvenex.crosscursor.Agent.Enum.ActionType;

// 文本片段类：法律引用或动作片段
public class MessageSegment {
    public String text;
    public boolean isLink;
    public String lawName; // 法律名称 (如 中华人民共和国民法典)
    public String article; // 具体条目 (如 第10条)
    public ActionType actionType;
    public String content;

    /**
     * Law-reference form: actionType and content stay null, so a null actionType marks this kind.
     */
    public MessageSegment(String text, boolean isLink, String lawName, String article) {
        this.text = text; this.isLink = isLink; this.lawName = lawName; this.article = article;
        this.actionType = null;
        this.content = null;
    }

    /**
     * Action form: isLink is forced false and both law fields are null.
     */
    public MessageSegment(String text, ActionType actionType, String content) {
        this.text = text;
        this.isLink = false;
        this.lawName = null;
        this.article = null;
        this.actionType = actionType;
        this.content = content;
    }
}
