/*
 * Plain mutable message bean with a conversation id, sender and receiver ids and names, content,
 * note, an ext string, a timestamp, a local path, a read flag and an unread count. Unlike IMMsg it
 * carries no table annotation, local id, send flag or self flag, but it adds ext and unread. The
 * nine-argument constructor fills only the routing, content, time and note fields. is_read, ext,
 * local_path and unread keep their defaults of 0 or an empty string.
 */
package com.selvenex.crosscursor.Bean.IM;

public class CCIMMsg {

    private String conversation_id= "";
    private int is_read=0;
    private int msg_type=0;
    private String sid= "";
    private String toid= "";
    private String sname= "";
    private String toname= "";
    private String content= "";
    private String note= "";
    private String ext="" ;
    private long stp=0;
    private String local_path="";
    /**
     * unread is an int count kept apart from the is_read flag; nothing in this class keeps the two
     * in step.
     */
    private int unread=0;

    public CCIMMsg(){}

    /**
     * The parameter order differs from the field order: msg_type comes second and note comes last
     * after stp, so positional calls must follow this signature and not the field list.
     */
    public CCIMMsg(String conversation_id,int msg_type, String sid, String toid, String sname, String toname, String content, long stp, String note){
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

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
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

    public int getUnread() {
        return unread;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }
}
