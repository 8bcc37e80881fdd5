package com.selvenex.crosscursor.Bean.EBD;

import java.util.ArrayList;
import java.util.List;

/**
 * A top-level group of a document. The list starts empty and the setter keeps the caller's own
 * list.
 */
public class EBDLevel1Item {
    private String group_name = "";     //分组名称
    /**
     * Starts as null, like the summary of EBDLevel2Item. Null means the group has no summary row at
     * all; an empty string is a summary row still to be filled.
     */
    private String summary = null;      //概略
    private String note = "";           //填写提示
    private List<EBDLevel2Item> group_subitems = new ArrayList<>();

    public String getGroup_name() {
        return group_name;
    }

    public void setGroup_name(String group_name) {
        this.group_name = group_name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<EBDLevel2Item> getGroup_subitems() {
        return group_subitems;
    }

    public void setGroup_subitems(List<EBDLevel2Item> group_subitems) {
        this.group_subitems = group_subitems;
    }
}
