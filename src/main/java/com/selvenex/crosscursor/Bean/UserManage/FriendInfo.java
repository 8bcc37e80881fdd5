package com.selvenex.crosscursor.Bean.UserManage;

/**
 * A friend of the user. sortLetters is filled on the phone from the name's pinyin, not by the
 * server.
 */
public class FriendInfo {
    private String fname = "";          //好友姓名
    private String sortLetters = "";    //拼音首字母

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
