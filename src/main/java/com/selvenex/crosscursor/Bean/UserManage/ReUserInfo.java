/*
 * Carries one user's account state: contact and login fields, time stamps for membership, trial
 * and ban, a ban reason, a keyword, token and flow counters, and two integer flags. Every field
 * starts with a non-null default, so reading a fresh instance never yields null; the VIP and ban
 * times start at the Unix epoch text.
 */
package com.selvenex.crosscursor.Bean.UserManage;

public class ReUserInfo {

    //手机号码
    private String phone = "";
    //用户名
    private String name = "";
    //密码
    private String pwd = "";
    //VIP 到期时间
    private String vip_stp = "1970-01-01 00:00:00";
    //体验会员时间
    private String erl_stp = "";
    //账户禁用时间
    private String ban_stp = "1970-01-01 00:00:00";
    //账户禁用原因
    private String ban_msg = "";
    //当前APP关键词
    private String kn = "";
    //当前API-TOKEN
    private long tokens = 0;
    //当前流量
    private long img_flow = 0;
    //付费用户ID
    private int firm_id = 0;
    //是否为超级账号
    private int is_super_acc = 0;

    public int getFirm_id() {
        return firm_id;
    }

    public void setFirm_id(int firm_id) {
        this.firm_id = firm_id;
    }

    public int getIs_super_acc() {
        return is_super_acc;
    }

    public void setIs_super_acc(int is_super_acc) {
        this.is_super_acc = is_super_acc;
    }

    /**
     * True only when is_super_acc is exactly 1; any other value, such as 2 or -1, counts as not
     * super, while getIs_super_acc still returns the raw number.
     */
    public boolean isSuperAcc(){
        return is_super_acc == 1;
    }

    public String getKn() {
        return kn;
    }

    public void setKn(String kn) {
        this.kn = kn;
    }

    public long getImg_flow() {
        return img_flow;
    }

    public void setImg_flow(long img_flow) {
        this.img_flow = img_flow;
    }

    /**
     * tokens and img_flow are long, so counts beyond the int range fit; this class only stores
     * them and never adjusts them.
     */
    public long getTokens() {
        return tokens;
    }

    public void setTokens(long tokens) {
        this.tokens = tokens;
    }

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

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getVip_stp() {
        return vip_stp;
    }

    public void setVip_stp(String vip_stp) {
        this.vip_stp = vip_stp;
    }

    public String getErl_stp() {
        return erl_stp;
    }

    public void setErl_stp(String erl_stp) {
        this.erl_stp = erl_stp;
    }

    public String getBan_stp() {
        return ban_stp;
    }

    public void setBan_stp(String ban_stp) {
        this.ban_stp = ban_stp;
    }

    public String getBan_msg() {
        return ban_msg;
    }

    public void setBan_msg(String ban_msg) {
        this.ban_msg = ban_msg;
    }
}
