package com.selvenex.crosscursor.Bean.Firm;

import net.tsz.afinal.annotation.sqlite.Table;

/**
 * A contact message addressed to tophone: a request to join a firm (type 0), a friend request
 * (type 1) or a notice (type 2). Cached in the linkman_msg table through the afinal annotation,
 * like ScheduleTask, so the server's id is kept in the id column.
 */
@Table(name = "linkman_msg")
public class LinkmanMsg {
    private int id = 0;             //消息ID
    private int type = 0;           //0入会申请 1好友申请 2通知
    private String sphone = "";     //发送人手机号
    private String sname = "";      //发送人姓名
    private String tophone = "";    //接收人手机号
    /**
     * For a join request it is "<firm id>*<remark>"; otherwise the plain remark or notice text.
     */
    private String sword = "";      //附言
    private String time = "";       //发送时间

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getSphone() {
        return sphone;
    }

    public void setSphone(String sphone) {
        this.sphone = sphone;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getTophone() {
        return tophone;
    }

    public void setTophone(String tophone) {
        this.tophone = tophone;
    }

    public String getSword() {
        return sword;
    }

    public void setSword(String sword) {
        this.sword = sword;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
