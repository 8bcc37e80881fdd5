package com.selvenex.crosscursor.Bean.EBD;

import com.selvenex.crosscursor.Enum.FieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * One field of a form. For Options and CheckBoxs, content "1" means selected and "0" not;
 * children hold the fields shown under it, to any depth.
 */
public class FormItem {
    private String name = "";           //字段名称
    /**
     * No default, so getType returns null until set or parsed; callers skip items without a type.
     * fastjson reads it from the constant's name, such as "Text".
     */
    private FieldType type;             //字段类型
    private String content = "";        //填写内容
    private String note = "";           //填写提示
    private List<FormItem> children = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public FieldType getType() {
        return type;
    }

    public void setType(FieldType type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<FormItem> getChildren() {
        return children;
    }

    public void setChildren(List<FormItem> children) {
        this.children = children;
    }
}
