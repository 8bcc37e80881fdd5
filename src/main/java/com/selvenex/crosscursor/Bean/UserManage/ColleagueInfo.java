package com.selvenex.crosscursor.Bean.UserManage;

/**
 * A member of the user's firm. sortLetters is filled on the phone from the name's pinyin, not by
 * the server.
 */
public class ColleagueInfo {
    private String phone = "";          //手机号
    private String name = "";           //姓名
    private String title = "";          //职位
    private String sortLetters = "";    //拼音首字母

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }
}
