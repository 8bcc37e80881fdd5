package com.selvenex.crosscursor.Bean.Tracking;

import java.util.ArrayList;
import java.util.List;

/**
 * A case being tracked by a firm. The server stores the nodes only as the nodes_json text; nodes
 * is the parsed list the screens work on, and it is never sent.
 */
public class TrackingEvent {
    /**
     * Given by the server. Empty until the event is first saved, which is how a new event is told
     * from an edited one.
     */
    private String id = "";                 //事件ID
    private String name = "";               //案件名称
    private double amount_in_dispute = 0;   //标的额
    private double attorney_fees = 0;       //律师费
    private int firm_id = 0;                //所属律所ID
    private int status = 0;                 //0进行中 1已结束
    private String creator_id = "";         //创建人手机号
    private String creator_name = "";       //创建人姓名
    private String create_time = "";        //创建时间
    private String updater_id = "";         //最后修改人手机号
    private String updater_name = "";       //最后修改人姓名
    /**
     * The time of the last change, as the server wrote it. A save sends it back unchanged; when
     * the server's copy has changed since, it answers VERSION_CONFLICT instead of saving.
     */
    private String update_stp = "";         //最后修改时间
    private String nodes_json = "";         //节点列表 JSON
    /**
     * transient, so fastjson leaves it out of the JSON text: a copy carries its nodes only in
     * nodes_json, and whoever parses one rebuilds this list from it.
     */
    private transient List<TrackingNode> nodes = new ArrayList<>();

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

    public double getAmount_in_dispute() {
        return amount_in_dispute;
    }

    public void setAmount_in_dispute(double amount_in_dispute) {
        this.amount_in_dispute = amount_in_dispute;
    }

    public double getAttorney_fees() {
        return attorney_fees;
    }

    public void setAttorney_fees(double attorney_fees) {
        this.attorney_fees = attorney_fees;
    }

    public int getFirm_id() {
        return firm_id;
    }

    public void setFirm_id(int firm_id) {
        this.firm_id = firm_id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * True for status 1 only.
     */
    public boolean isFinished() {
        return status == 1;
    }

    public String getCreator_id() {
        return creator_id;
    }

    public void setCreator_id(String creator_id) {
        this.creator_id = creator_id;
    }

    public String getCreator_name() {
        return creator_name;
    }

    public void setCreator_name(String creator_name) {
        this.creator_name = creator_name;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public String getUpdater_id() {
        return updater_id;
    }

    public void setUpdater_id(String updater_id) {
        this.updater_id = updater_id;
    }

    public String getUpdater_name() {
        return updater_name;
    }

    public void setUpdater_name(String updater_name) {
        this.updater_name = updater_name;
    }

    public String getUpdate_stp() {
        return update_stp;
    }

    public void setUpdate_stp(String update_stp) {
        this.update_stp = update_stp;
    }

    public String getNodes_json() {
        return nodes_json;
    }

    public void setNodes_json(String nodes_json) {
        this.nodes_json = nodes_json;
    }

    public List<TrackingNode> getNodes() {
        return nodes;
    }

    public void setNodes(List<TrackingNode> nodes) {
        this.nodes = nodes;
    }
}
