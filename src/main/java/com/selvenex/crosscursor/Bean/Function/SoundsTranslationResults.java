package com.selvenex.crosscursor.Bean.Function;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved transcription of one audio file: the whole text and its timed pieces. The list starts
 * empty and the setter keeps the caller's own list.
 */
public class SoundsTranslationResults {
    private String name = "";       //保存名称
    private String info = "";       //音频信息
    private String path = "";       //音频路径
    private String all_txt = "";    //完整转译文本
    private List<WAVTransInfo> wavTransInfoList = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAll_txt() {
        return all_txt;
    }

    public void setAll_txt(String all_txt) {
        this.all_txt = all_txt;
    }

    public List<WAVTransInfo> getWavTransInfoList() {
        return wavTransInfoList;
    }

    public void setWavTransInfoList(List<WAVTransInfo> wavTransInfoList) {
        this.wavTransInfoList = wavTransInfoList;
    }
}
