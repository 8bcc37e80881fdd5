package com.selvenex.crosscursor.Bean.Function;

/**
 * One entry of the user's knowledge base. The content is either text or the local path of a
 * document or image.
 */
public class KnowledgeInfo {
    private String knowledge_title = "";    //知识标题
    private String knowledge_content = "";  //知识内容或文件路径
    /**
     * Empty until the entry's file is uploaded; it then holds the remote file name, so an empty
     * note means nothing has been uploaded yet.
     */
    private String knowledge_note = "";     //云端文件名

    public String getKnowledge_title() {
        return knowledge_title;
    }

    public void setKnowledge_title(String knowledge_title) {
        this.knowledge_title = knowledge_title;
    }

    public String getKnowledge_content() {
        return knowledge_content;
    }

    public void setKnowledge_content(String knowledge_content) {
        this.knowledge_content = knowledge_content;
    }

    public String getKnowledge_note() {
        return knowledge_note;
    }

    public void setKnowledge_note(String knowledge_note) {
        this.knowledge_note = knowledge_note;
    }
}
