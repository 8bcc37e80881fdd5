package com.selvenex.crosscursor.Bean.Law;

/**
 * One law or regulation of the law list. category picks the icon: 0 to 4 have their own, any
 * other value shows the icon of 0.
 */
public class LawInfo {
    /**
     * 0 is never a real document; callers read it as no match.
     */
    private int doc_id = 0;         //法规ID
    private String name = "";       //法规名称
    private int category = 0;       //法规类别

    public int getDoc_id() {
        return doc_id;
    }

    public void setDoc_id(int doc_id) {
        this.doc_id = doc_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }
}
