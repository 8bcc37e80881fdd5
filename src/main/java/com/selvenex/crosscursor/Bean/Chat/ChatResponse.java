package com.selvenex.crosscursor.Bean.Chat;

import java.util.List;

/**
 * One chunk of a streamed chat/completions answer, parsed with fastjson. Every member starts as
 * null and stays null when the chunk lacks it: a usage-only chunk has no choices, and most content
 * chunks have no usage.
 */
public class ChatResponse {
    private List<Choice> choices;   //候选回答
    private Usage usage;            //用量统计

    public List<Choice> getChoices() {
        return choices;
    }

    public void setChoices(List<Choice> choices) {
        this.choices = choices;
    }

    public Usage getUsage() {
        return usage;
    }

    public void setUsage(Usage usage) {
        this.usage = usage;
    }

    public static class Choice {
        private Delta delta;        //本块新增内容

        public Delta getDelta() {
            return delta;
        }

        public void setDelta(Delta delta) {
            this.delta = delta;
        }
    }

    /**
     * Holds only the text added by this chunk, not the answer so far.
     */
    public static class Delta {
        private String content;     //新增文本

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }

    public static class Usage {
        private int total_tokens = 0;   //总 token 数

        public int getTotal_tokens() {
            return total_tokens;
        }

        public void setTotal_tokens(int total_tokens) {
            this.total_tokens = total_tokens;
        }
    }
}
