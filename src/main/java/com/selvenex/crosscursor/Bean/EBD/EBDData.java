package com.selvenex.crosscursor.Bean.EBD;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole structure of one element-based document, parsed from the data_structure string of an
 * EBDDocInfo. The list starts empty and the setter keeps the caller's own list.
 */
public class EBDData {
    private String doc_name = "";       //文书名称
    private String instruction = "";    //填写说明
    /**
     * A date string; the export overwrites it with the current date before writing.
     */
    private String stp = "";            //填写时间
    private List<EBDLevel1Item> ebdLevel1Items = new ArrayList<>();

    public String getDoc_name() {
        return doc_name;
    }

    public void setDoc_name(String doc_name) {
        this.doc_name = doc_name;
    }

    public String getInstruction() {
        return instruction;
    }

    public void setInstruction(String instruction) {
        this.instruction = instruction;
    }

    public String getStp() {
        return stp;
    }

    public void setStp(String stp) {
        this.stp = stp;
    }

    public List<EBDLevel1Item> getEbdLevel1Items() {
        return ebdLevel1Items;
    }

    public void setEbdLevel1Items(List<EBDLevel1Item> ebdLevel1Items) {
        this.ebdLevel1Items = ebdLevel1Items;
    }
}
