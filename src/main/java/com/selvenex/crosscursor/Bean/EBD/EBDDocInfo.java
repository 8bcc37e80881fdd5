package com.selvenex.crosscursor.Bean.EBD;

/**
 * One entry of the document catalogue that the server returns as a JSON array.
 */
public class EBDDocInfo {
    private int id = 0;
    private String name = "";               //文书名称
    /**
     * The document's EBDData as a JSON string nested in the entry; it is parsed only when the
     * document is opened.
     */
    private String data_structure = "";     //文书结构

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getData_structure() {
        return data_structure;
    }

    public void setData_structure(String data_structure) {
        this.data_structure = data_structure;
    }
}
