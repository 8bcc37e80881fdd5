/*
 * Holds one chat-list message whose int type selects the user, AI, thinking, welcome or status
 * kind, with static factories that set the type and fill the fields that kind needs. The
 * constructor always allocates empty lists for attachments, steps, step icons, done flags and
 * actions, so callers can append to them without null checks.
 */
package com.selvenex.crosscursor.Agent.Bean;

import java.util.ArrayList;
import java.util.List;

public class AgentMsg {
    public static final int TYPE_USER = 0;
    public static final int TYPE_AI = 1;
    public static final int TYPE_THINKING = 2;
    public static final int TYPE_WELCOME = 3;
    public static final int TYPE_STATUS = 4; // 过程状态（可折叠执行清单）

    /**
     * Holds one of the TYPE_ constants; nothing here checks that the value is in range.
     */
    public int type;
    public String text;
    public List<String> attachments; // 文件附件列表

    public List<String> steps;       // 清单条目
    public List<Integer> stepIcons;  // 清单图标（可选）
    public List<Boolean> stepsDone;  // 清单完成状态（可选）
    public String stepsTitle;        // 折叠头标题，如“完成清单 · 2/2”
    public String stepsEstimatedText;// 预估结果说明
    public List<ActionData> actions;

    public long tokenUsage; // 消耗的Token

    //状态消息专用：是否处于"正在输入"状态
    public boolean typing;

    //状态消息专用：是否已完成
    public boolean stepsFinished;

    public AgentMsg(int type, String text) {
        this.type = type;
        this.text = text;
        this.attachments = new ArrayList<>();
        this.steps = new ArrayList<>();
        this.stepIcons = new ArrayList<>();
        this.stepsDone = new ArrayList<>();
        this.actions = new ArrayList<>();
    }

    /**
     * Copies the given attachment names into the message's own list; a null argument leaves the
     * list empty rather than failing.
     */
    public static AgentMsg user(String text, List<String> attachments) {
        AgentMsg msg = new AgentMsg(TYPE_USER, text);
        if (attachments != null) {
            msg.attachments.addAll(attachments);
        }
        return msg;
    }

    public static AgentMsg ai(String text) {
        return new AgentMsg(TYPE_AI, text);
    }

    /**
     * Thinking and welcome messages carry empty text rather than null.
     */
    public static AgentMsg thinking() {
        return new AgentMsg(TYPE_THINKING, "");
    }

    public static AgentMsg welcome() {
        return new AgentMsg(TYPE_WELCOME, "");
    }

    /**
     * 状态进度消息
     */
    public static AgentMsg status(String title) {
        // Only the title is set here, so a status message starts with empty text, empty step
        // lists, zero tokenUsage, and typing and stepsFinished false.
        AgentMsg m = new AgentMsg(TYPE_STATUS, "");
        m.stepsTitle = title;
        return m;
    }
}
