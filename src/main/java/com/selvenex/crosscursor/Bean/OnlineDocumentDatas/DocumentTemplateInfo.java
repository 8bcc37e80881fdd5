package com.selvenex.crosscursor.Bean.OnlineDocumentDatas;

/**
 * A document template in bucket storage. name is the file name shown in the list; key is the full
 * download URL.
 */
public class DocumentTemplateInfo {
    private String name = "";       //模板文件名
    private String key = "";        //下载地址

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
