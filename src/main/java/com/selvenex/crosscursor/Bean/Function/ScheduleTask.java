/*
 * Serializable task record mapped by the afinal library's @Table annotation to the schedule_task
 * table. It holds content, end and warning times as strings, an upper party's name and phone, an
 * images string, a status and an originating event id. The full constructor takes the creator's
 * phone from ReApp.LUInfo and stamps the creation time. ReApp.LUInfo must therefore be non-null
 * before that constructor runs. The empty constructor leaves every field at 0 or an empty string.
 */
package com.selvenex.crosscursor.Bean.Function;

import com.selvenex.crosscursor.ReApp;

import java.io.Serializable;

import net.tsz.afinal.annotation.sqlite.Table;

@Table(name = "schedule_task")
public class ScheduleTask implements Serializable {
    private int id = 0;
    private int status = 0;
    private int ori_event_id = 0;
    /**
     * create_stp is a long in epoch milliseconds when the constructor sets it, while end_stp and
     * warning_stp stay strings in whatever form the caller passes.
     */
    private long create_stp = 0L;
    private String end_stp = "";
    private String warning_stp = "";
    private String phone = "";
    private String content = "";
    private String upper_name = "";
    private String upper_phone = "";
    private String imgs = "";

    public ScheduleTask() {
    }

    public ScheduleTask(int id, String content, String end_stp, String warning_stp, String upper_name, String upper_phone, String imgs, int ori_event_id) {
        this.id = id;
        this.content = content;
        this.end_stp = end_stp;
        this.warning_stp = warning_stp;
        // phone is not a parameter. It is read from ReApp.LUInfo once at construction, so a later
        // change there does not reach this task.
        this.phone = ReApp.LUInfo.getPhone();
        // System.currentTimeMillis gives epoch milliseconds, so two tasks built in the same
        // millisecond get equal create_stp values.
        this.create_stp = System.currentTimeMillis();
        this.upper_name = upper_name;
        this.upper_phone = upper_phone;
        this.imgs = imgs;
        this.ori_event_id = ori_event_id;
    }

    public int getOri_event_id() {
        return ori_event_id;
    }

    public void setOri_event_id(int ori_event_id) {
        this.ori_event_id = ori_event_id;
    }

    public String getUpper_phone() {
        return upper_phone;
    }

    public void setUpper_phone(String upper_phone) {
        this.upper_phone = upper_phone;
    }

    public String getImgs() {
        return imgs;
    }

    public void setImgs(String imgs) {
        this.imgs = imgs;
    }

    public String getUpper_name() {
        return upper_name;
    }

    public void setUpper_name(String upper_name) {
        this.upper_name = upper_name;
    }

    public long getCreate_stp() {
        return create_stp;
    }

    public void setCreate_stp(long create_stp) {
        this.create_stp = create_stp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getEnd_stp() {
        return end_stp;
    }

    public void setEnd_stp(String end_stp) {
        this.end_stp = end_stp;
    }

    public String getWarning_stp() {
        return warning_stp;
    }

    public void setWarning_stp(String warning_stp) {
        this.warning_stp = warning_stp;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
