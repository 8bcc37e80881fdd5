/*
 * Mutable bean for one named item with a summary, a note, a list of template strings, a list of
 * alternative items of the same class, an index, an extendable flag and a list of FormItem
 * entries. Every getter returns the stored reference and every setter stores the given one. No
 * copy is made, so the lists are shared with callers.
 */
package com.selvenex.crosscursor.Bean.EBD;

import java.util.ArrayList;
import java.util.List;

public class EBDLevel2Item {
    private String item_name = "";
    /**
     * summary starts as null, while the other strings start empty, so readers of getSummary must
     * allow for null.
     */
    private String summary = null;
    private String note = "";
    private List<String> template_content = new ArrayList<>();
    /**
     * Each alternative is itself an EBDLevel2Item, so items can nest to any depth; the list starts
     * empty.
     */
    private List<EBDLevel2Item> alternatives = new ArrayList<>();
    /**
     * Starts at 0, and setCurrent_render_idx stores any int as given; no bounds are kept against
     * alternatives or template_content here.
     */
    private int current_render_idx = 0;
    private boolean is_extendable = false;
    private List<FormItem> formItems = new ArrayList<>();

    public int getCurrent_render_idx() {
        return current_render_idx;
    }

    public void setCurrent_render_idx(int current_render_idx) {
        this.current_render_idx = current_render_idx;
    }

    /**
     * Returns the live list, so adding to it changes this item directly.
     */
    public List<EBDLevel2Item> getAlternatives() {
        return alternatives;
    }

    /**
     * Keeps the passed reference, null included, and getAlternatives will then return null.
     */
    public void setAlternatives(List<EBDLevel2Item> alternatives) {
        this.alternatives = alternatives;
    }

    public boolean isIs_extendable() {

        return is_extendable;
    }

    public void setIs_extendable(boolean is_extendable) {
        this.is_extendable = is_extendable;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getItem_name() {
        return item_name;
    }

    public void setItem_name(String item_name) {
        this.item_name = item_name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<FormItem> getFormItems() {
        return formItems;
    }

    public void setFormItems(List<FormItem> formItems) {
        this.formItems = formItems;
    }

    public List<String> getTemplate_content() {
        return template_content;
    }

    public void setTemplate_content(List<String> template_content) {
        this.template_content = template_content;
    }
}
