package com.selvenex.crosscursor.Bean.Law;

/**
 * One article of a law, as the law details and the similar-law search return it.
 */
public class LawDetailsInfo {
    /**
     * The article heading, such as "《中华人民共和国民法典》第一条"; callers take the law name and the
     * article number from it.
     */
    private String num = "";        //条文编号
    private String content = "";    //条文内容
    private int doc_id = 0;         //所属法规ID

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(int doc_id) {
        this.doc_id = doc_id;
    }
}
