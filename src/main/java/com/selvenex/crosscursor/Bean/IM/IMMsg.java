/*
 * Serializable chat message stored in the im_msg table through afinal's @Table annotation, with
 * local_id marked as the key column by @Id. It carries the conversation, sender and receiver ids
 * and cached names, content, note, send time, a local file path and int flags for read, sent and
 * own-message state. The nine-argument constructor leaves local_id, is_read, is_send, is_self and
 * local_path at 0 or empty. A message built that way therefore starts unread, unsent and not
 * marked as the user's own.
 */
package com.selvenex.crosscursor.Bean.IM;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Id;
import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "im_msg")
public class IMMsg implements Serializable {
    /**
     * Both constructors leave local_id at 0, so any other value comes from setLocal_id or from
     * whatever fills the object from the table.
     */
    @Id(column = "local_id")
    private int local_id=0;             //客户端本地消息ID
    private String conversation_id="";
    private int is_read=0;              //0未读 1已读
    private int is_send=0;              //0未发送成功 1已发送成功
    private int msg_type=0;             //消息类型
    private String sid="";              //发送人
    private String toid="";             //接收人
    private String sname="";            //发送人姓名（缓存）
    private String toname="";           //接收人姓名（缓存）
    private String content="";          //消息内容
    private String note="";             //备注内容
    private long stp=0;                 //消息发送时间戳
    private String local_path="";       //本地文件路径
    /**
     * is_self is an int flag like is_read and is_send, not a boolean, and neither constructor sets
     * it.
     */
    private int is_self=0;              //是否是本人消息

    public IMMsg(){}

    /**
     * Takes the same nine parameters in the same order as the CCIMMsg constructor. conversation_id
     * is passed in as given and is not derived here from sid or toid.
     */
    public IMMsg(String conversation_id,int msg_type, String sid, String toid, String sname, String toname, String content, long stp, String note){
        this.conversation_id=conversation_id;
        this.msg_type=msg_type;
        this.sid=sid;
        this.toid=toid;
        this.sname=sname;
        this.toname=toname;
        this.content=content;
        this.stp=stp;
        this.note=note;
    }

    public int getLocal_id() {
        return local_id;
    }

    public void setLocal_id(int local_id) {
        this.local_id = local_id;
    }

    public String getConversation_id() {
        return conversation_id;
    }

    public void setConversation_id(String conversation_id) {
        this.conversation_id = conversation_id;
    }

    public int getIs_read() {
        return is_read;
    }

    public void setIs_read(int is_read) {
        this.is_read = is_read;
    }

    public int getIs_send() {
        return is_send;
    }

    public void setIs_send(int is_send) {
        this.is_send = is_send;
    }

    public int getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(int msg_type) {
        this.msg_type = msg_type;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getToid() {
        return toid;
    }

    public void setToid(String toid) {
        this.toid = toid;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getToname() {
        return toname;
    }

    public void setToname(String toname) {
        this.toname = toname;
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

    public long getStp() {
        return stp;
    }

    public void setStp(long stp) {
        this.stp = stp;
    }

    public String getLocal_path() {
        return local_path;
    }

    public void setLocal_path(String local_path) {
        this.local_path = local_path;
    }

    public int getIs_self() {
        return is_self;
    }

    public void setIs_self(int is_self) {
        this.is_self = is_self;
    }
}
