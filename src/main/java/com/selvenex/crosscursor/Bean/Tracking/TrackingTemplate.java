package com.selvenex.crosscursor.Bean.Tracking;

/**
 * A reusable list of tracking nodes. belongTo is 0 for an official template and the firm's id for
 * a firm's own.
 */
public class TrackingTemplate {
    private String name = "";                   //模板名称
    private int belongTo = 0;                   //0官方模板 其他为律所ID
    /**
     * The nodes as a TrackingNode JSON array text; only their names and remarks matter.
     */
    private String trackingTemplateInfo = "";   //模板节点

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getBelongTo() {
        return belongTo;
    }

    public void setBelongTo(int belongTo) {
        this.belongTo = belongTo;
    }

    public String getTrackingTemplateInfo() {
        return trackingTemplateInfo;
    }

    public void setTrackingTemplateInfo(String trackingTemplateInfo) {
        this.trackingTemplateInfo = trackingTemplateInfo;
    }
}
