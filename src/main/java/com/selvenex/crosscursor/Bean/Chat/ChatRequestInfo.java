package com.selvenex.crosscursor.Bean.Chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of a streamed chat/completions request, serialised with fastjson. stream starts true,
 * because every request goes through the streaming client, which reads server-sent event lines.
 */
public class ChatRequestInfo {
    /**
     * No default: fastjson leaves a null model out of the body, so until setModel is called the
     * request carries no model at all.
     */
    private String model;                                   //模型名称
    private List<ChatMsgInfo> messages = new ArrayList<>(); //对话消息
    private boolean stream = true;                          //流式输出
    /**
     * Null unless set, and then left out of the body, so the server sends no usage chunk.
     */
    private StreamOptions stream_options;                   //流式选项

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public List<ChatMsgInfo> getMessages() {
        return messages;
    }

    public void setMessages(List<ChatMsgInfo> messages) {
        this.messages = messages;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    public StreamOptions getStream_options() {
        return stream_options;
    }

    public void setStream_options(StreamOptions stream_options) {
        this.stream_options = stream_options;
    }

    /**
     * With include_usage true the server ends the stream with a chunk that reports the token usage
     * of the whole answer.
     */
    public static class StreamOptions {
        private boolean include_usage = false;  //是否返回用量

        public StreamOptions(boolean include_usage) {
            this.include_usage = include_usage;
        }

        public boolean isInclude_usage() {
            return include_usage;
        }

        public void setInclude_usage(boolean include_usage) {
            this.include_usage = include_usage;
        }
    }
}
