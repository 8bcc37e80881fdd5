package com.selvenex.crosscursor.Bean.Tracking;

/**
 * One step of a case tracking. Nodes travel as the JSON array in TrackingEvent.nodes_json and in
 * TrackingTemplate.trackingTemplateInfo.
 */
public class TrackingNode {
    private String id = "";         //节点ID（UUID）
    private String name = "";       //节点名称
    /**
     * "yyyy-MM-dd HH:mm:ss", or empty when the node has no time.
     */
    private String time = "";       //节点时间
    private String remark = "";     //备注
    private boolean finished = false;   //是否已完成
    /**
     * The node's messages as a JSON array text; each message has send_id, send_name, content,
     * type (0 text, 1 image, 2 file), note (the original file name) and time. Empty when there are
     * none.
     */
    private String im_info = "";    //节点消息

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getIm_info() {
        return im_info;
    }

    public void setIm_info(String im_info) {
        this.im_info = im_info;
    }
}
