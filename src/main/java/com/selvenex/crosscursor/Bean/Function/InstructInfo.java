package com.selvenex.crosscursor.Bean.Function;

/**
 * A prompt template of the assistant. The built-in ones use types 0 to 3, one per built-in
 * function; the setter takes any int.
 */
public class InstructInfo {
    private int type = 0;                   //指令类型
    private String instruct_title = "";     //指令标题
    private String instruct_content = "";   //指令内容

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInstruct_title() {
        return instruct_title;
    }

    public void setInstruct_title(String instruct_title) {
        this.instruct_title = instruct_title;
    }

    public String getInstruct_content() {
        return instruct_content;
    }

    public void setInstruct_content(String instruct_content) {
        this.instruct_content = instruct_content;
    }
}
