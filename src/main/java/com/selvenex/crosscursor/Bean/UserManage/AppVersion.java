/*
 * Holds the latest app version info: version code, forced-update flag, platform, download page
 * address, description and a purchase hint. Integer fields default to 0 and text fields to the
 * empty string, so an instance that was never filled reads as no upgrade and no forced upgrade
 * under the greater-than-zero rule in the field comments.
 */
package com.selvenex.crosscursor.Bean.UserManage;

/**
 * 版本信息
 */
public class AppVersion {
    //版本号(大于 0 表示有版本可升级)
    private int vrs_code = 0;
    //是否强制升级(大于 0 表示要强制升级)
    private int is_enforce = 0;
    //苹果安卓
    private int platform = 0;
    //跳转 apk 下载页
    private String download_url = "";
    //版本描述
    private String description = "";
    //购买服务提示
    private String buy_service_info = "";

    public String getBuy_service_info() {
        return buy_service_info;
    }

    public void setBuy_service_info(String buy_service_info) {
        this.buy_service_info = buy_service_info;
    }

    /**
     * platform is kept as a bare int; this class gives its values no meaning.
     */
    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public int getVrs_code() {
        return vrs_code;
    }

    public void setVrs_code(int vrs_code) {
        this.vrs_code = vrs_code;
    }

    public int getIs_enforce() {
        return is_enforce;
    }

    public void setIs_enforce(int is_enforce) {
        this.is_enforce = is_enforce;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
