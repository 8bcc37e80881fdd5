/*
 * A run of text paired with the name of the style to render it in.
 */
package com.selvenex.crosscursor.Agent.Bean;

public class MarkdownSegment {
    public String text;
    public String style; // 片段样式名

    public MarkdownSegment(String text, String style) {
        this.text = text; this.style = style;
    }
}
