/*
 * Groups the sync result: version info, user info and a text-generation config string. The
 * constructor creates empty AppVersion and ReUserInfo objects so their getters return non-null
 * until a setter replaces them, while llm_config starts null.
 */
package com.selvenex.crosscursor.Bean.UserManage;

public class SynUserinfo {
    //最新版本信息
    private AppVersion cc_app_vrs;
    //用户信息
    private ReUserInfo uinfo;
    //文本生成相关配置
    private String llm_config;

    public SynUserinfo (){
        uinfo = new ReUserInfo();
        cc_app_vrs = new AppVersion();
    }

    public ReUserInfo getUinfo() {
        return uinfo;
    }

    public void setUinfo(ReUserInfo uinfo) {
        this.uinfo = uinfo;
    }

    public AppVersion getCc_app_vrs() {
        return cc_app_vrs;
    }

    public void setCc_app_vrs(AppVersion cc_app_vrs) {
        this.cc_app_vrs = cc_app_vrs;
    }

    public String getLlm_config() {
        return llm_config;
    }

    public void setLlm_config(String llm_config) {
        this.llm_config = llm_config;
    }
}
