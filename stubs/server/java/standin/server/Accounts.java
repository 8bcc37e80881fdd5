package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the backend's account service: the Constant.java URLs IsExistUser, Register, Login,
 * SendSmsCode, ChangePwdBySmsCode, SynUserInfo and ResourceConsume, and the pages ServiceLegals,
 * PrivacyLegals and AboutUs. The app sends form POSTs (Encapsulation.MyHttp) and tells the
 * replies apart by their body: JSON ("isJson") or a plain string that contains a key such as
 * "pwd_err"; the replies here are those.
 * <p>
 * Accounts and SMS codes live in memory, per server instance. A new account is what the app's
 * ReUserInfo starts as: not VIP (vip_stp 1970-01-01 00:00:00), tokens 0, img_flow 0, not banned.
 * Purchases answer unpaid: only a test's own call (/test/MakeVip, /test/GrantTokens) makes an
 * account VIP or grants tokens and image flow.
 * <p>
 * SMS stand-in: SendSmsCode makes a 4-digit code (the app's screens want 4 characters), valid for
 * {@link #SMS_VALID_MS}, at most {@link #SMS_DAILY_LIMIT} a phone in 24 hours; it sends nothing
 * and keeps the code where a test reads it (GET /test/SmsCode?phone=...).
 * <p>
 * Test-only endpoints (form fields or query parameters; replies in brackets):
 * <ul>
 *   <li>GET /test/SmsCode phone [the code, or "no_sms_info"]</li>
 *   <li>POST /test/ExpireSmsCode phone [Suc | no_sms_info]: makes the phone's code too old</li>
 *   <li>POST /test/MakeVip phone, days (default 30) [the account JSON]: vip_stp = now + days</li>
 *   <li>POST /test/GrantTokens phone, tokens, img_flow (each default 0) [the account JSON]: adds them</li>
 *   <li>POST /test/Ban phone, ban_stp ("yyyy-MM-dd HH:mm:ss"), ban_msg [the account JSON]</li>
 *   <li>POST /test/AppVersion vrs_code, is_enforce, download_url, description [Suc]: the
 *   cc_app_vrs that SynUserInfo hands out from now on</li>
 *   <li>GET /test/User phone [the account JSON, or "account_does_not_exist"]</li>
 * </ul>
 */
public class Accounts {

    /** An SMS code is good for 5 minutes; later Register/ChangePwdBySmsCode get "exceeding_the_time_limit". */
    public static final long SMS_VALID_MS = 5 * 60 * 1000L;
    /** More sends to one phone within 24 hours get "frequent_request" (the app: "24小时后解除限制"). */
    public static final int SMS_DAILY_LIMIT = 10;

    static final String ACCOUNT_DOES_NOT_EXIST = "account_does_not_exist";

    /** An account: the fields of the app's Bean/UserManage/ReUserInfo, with its starting values. */
    public static class User {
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

        public String getPhone() { return phone; }
        public void setPhone(String phone) { this.phone = phone; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public String getPwd() { return pwd; }
        public void setPwd(String pwd) { this.pwd = pwd; }
        public String getVip_stp() { return vip_stp; }
        public void setVip_stp(String vip_stp) { this.vip_stp = vip_stp; }
        public String getErl_stp() { return erl_stp; }
        public void setErl_stp(String erl_stp) { this.erl_stp = erl_stp; }
        public String getBan_stp() { return ban_stp; }
        public void setBan_stp(String ban_stp) { this.ban_stp = ban_stp; }
        public String getBan_msg() { return ban_msg; }
        public void setBan_msg(String ban_msg) { this.ban_msg = ban_msg; }
        public String getKn() { return kn; }
        public void setKn(String kn) { this.kn = kn; }
        public long getTokens() { return tokens; }
        public void setTokens(long tokens) { this.tokens = tokens; }
        public long getImg_flow() { return img_flow; }
        public void setImg_flow(long img_flow) { this.img_flow = img_flow; }
        public int getFirm_id() { return firm_id; }
        public void setFirm_id(int firm_id) { this.firm_id = firm_id; }
        public int getIs_super_acc() { return is_super_acc; }
        public void setIs_super_acc(int is_super_acc) { this.is_super_acc = is_super_acc; }
    }

    /** A code sent to a phone, and when. */
    private static class Sms {
        final String code;
        long sentAt;

        Sms(String code, long sentAt) {
            this.code = code;
            this.sentAt = sentAt;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Sms> smsCodes = new HashMap<>();
    private final Map<String, List<Long>> smsSends = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** cc_app_vrs of the SynUserInfo reply (Bean/UserManage/AppVersion): no newer version than the app's own. */
    private final JSONObject appVersion = new JSONObject(true);

    Accounts(StandInServer server) {
        appVersion.put("vrs_code", 0);
        appVersion.put("is_enforce", 0);
        appVersion.put("platform", 0);
        appVersion.put("download_url", "https://api-server.example/download/CrossCursor.apk");
        appVersion.put("description", "");
        appVersion.put("buy_service_info", buyServiceInfo());

        String main = StandInServer.API + "Main/";
        server.route(main + "isExistUser", this::isExistUser);
        server.route(main + "Register", this::register);
        server.route(main + "Login", this::login);
        server.route(main + "SendSmsCode", this::sendSmsCode);
        server.route(main + "ChangePwdBySmsCode", this::changePwdBySmsCode);
        server.route(main + "SynUserInfo", this::synUserInfo);
        server.route(main + "ResourceConsume", this::resourceConsume);

        server.route("/service_legals.html", req -> Reply.html(page("服务协议",
                "本协议约定用户与本应用之间关于软件使用的权利和义务。用户注册并使用本应用即表示同意本协议。"
                        + "本应用提供的法律检索、文书辅助与智能问答内容仅供参考，不构成法律意见。")));
        server.route("/privacy_legals.html", req -> Reply.html(page("隐私协议",
                "本应用仅为提供服务收集必要的信息：手机号码、昵称以及用户主动上传的文件。"
                        + "这些信息只用于账号管理与所请求的功能，不会出售给第三方。")));
        server.route("/about_us.html", req -> Reply.html(page("关于我们",
                "CrossCursor 是面向律师的智能助手：智能对话、法律检索、文书模板、日程协作与跨端传输。")));

        server.route("/test/SmsCode", this::testSmsCode);
        server.route("/test/ExpireSmsCode", this::testExpireSmsCode);
        server.route("/test/MakeVip", this::testMakeVip);
        server.route("/test/GrantTokens", this::testGrantTokens);
        server.route("/test/Ban", this::testBan);
        server.route("/test/AppVersion", this::testAppVersion);
        server.route("/test/User", this::testUser);
    }

    /** The account with this phone, or null. */
    public synchronized User user(String phone) {
        return phone == null ? null : users.get(phone);
    }

    /** The phones of the accounts in this firm (firm 0, no firm: none). */
    synchronized List<String> phonesInFirm(int firm) {
        List<String> out = new ArrayList<>();
        for (User u : users.values()) {
            if (firm != 0 && u.getFirm_id() == firm) out.add(u.getPhone());
        }
        return out;
    }

    // ---- the app's endpoints ----

    /** IsExistUser {phone} → {phone, name} | account_does_not_exist */
    private synchronized Reply isExistUser(Req req) {
        User u = user(req.param("phone"));
        if (u == null) return Reply.text(ACCOUNT_DOES_NOT_EXIST);
        JSONObject o = new JSONObject(true);
        o.put("phone", u.getPhone());
        o.put("name", u.getName());
        return Reply.json(o);
    }

    /** Register {phone, pwd, name, sms} → the new account (ReUserInfo JSON) | acc_already_exist | no_sms_info | exceeding_the_time_limit | sms_code_err */
    private synchronized Reply register(Req req) {
        String phone = req.param("phone", "");
        if (users.containsKey(phone)) return Reply.text("acc_already_exist");
        Sms sms = smsCodes.get(phone);
        if (sms == null) return Reply.text("no_sms_info");
        if (expired(sms)) return Reply.text("exceeding_the_time_limit");
        if (!sms.code.equals(req.param("sms"))) return Reply.text("sms_code_err");
        smsCodes.remove(phone);
        User u = new User();
        u.setPhone(phone);
        u.setPwd(req.param("pwd", ""));
        u.setName(req.param("name", ""));
        users.put(phone, u);
        return Reply.json(u);
    }

    /** Login {phone, pwd} → the account (ReUserInfo JSON) | pwd_err | account_does_not_exist */
    private synchronized Reply login(Req req) {
        User u = user(req.param("phone"));
        if (u == null) return Reply.text(ACCOUNT_DOES_NOT_EXIST);
        if (!u.getPwd().equals(req.param("pwd"))) return Reply.text("pwd_err");
        return Reply.json(u);
    }

    /** SendSmsCode {phone} → Suc | frequent_request | Err:reason */
    private synchronized Reply sendSmsCode(Req req) {
        String phone = req.param("phone", "");
        if (!phone.matches("1\\d{10}")) return Reply.text("Err:手机号码格式不正确");
        long now = System.currentTimeMillis();
        List<Long> sends = smsSends.computeIfAbsent(phone, k -> new ArrayList<>());
        for (Iterator<Long> it = sends.iterator(); it.hasNext(); ) {
            if (now - it.next() >= 24 * 3600 * 1000L) it.remove();
        }
        if (sends.size() >= SMS_DAILY_LIMIT) return Reply.text("frequent_request");
        sends.add(now);
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(phone, new Sms(code, now));
        System.out.println("[stand-in SMS] " + phone + ": " + code);
        return Reply.text("Suc");
    }

    /** ChangePwdBySmsCode {phone, new_pwd, sms} → Suc | sms_code_incorrect | exceeding_the_time_limit | account_does_not_exist */
    private synchronized Reply changePwdBySmsCode(Req req) {
        String phone = req.param("phone", "");
        User u = user(phone);
        if (u == null) return Reply.text(ACCOUNT_DOES_NOT_EXIST);
        Sms sms = smsCodes.get(phone);
        if (sms == null) return Reply.text("sms_code_incorrect");
        if (expired(sms)) return Reply.text("exceeding_the_time_limit");
        if (!sms.code.equals(req.param("sms"))) return Reply.text("sms_code_incorrect");
        smsCodes.remove(phone);
        u.setPwd(req.param("new_pwd", ""));
        return Reply.text("Suc");
    }

    /**
     * SynUserInfo {phone, pwd, platform} → {cc_app_vrs: AppVersion, uinfo: ReUserInfo, llm_config:
     * encrypted (see {@link LlmConfig})} | access_denied (no such account, or another password)
     */
    private synchronized Reply synUserInfo(Req req) {
        User u = user(req.param("phone"));
        if (u == null || !u.getPwd().equals(req.param("pwd"))) return Reply.text("access_denied");
        JSONObject o = new JSONObject(true);
        o.put("cc_app_vrs", appVersion.clone());
        o.put("uinfo", JSON.toJSON(u));
        o.put("llm_config", LlmConfig.encrypt(LlmConfig.plainJson(u.getPhone())));
        return Reply.json(o);
    }

    /**
     * ResourceConsume {phone, current_launch_tokens_consume, current_launch_img_flow_consume} → Suc
     * (the amounts are taken off the account's tokens and img_flow, which may go below 0) |
     * account_does_not_exist | Err:reason
     */
    private synchronized Reply resourceConsume(Req req) {
        User u = user(req.param("phone"));
        if (u == null) return Reply.text(ACCOUNT_DOES_NOT_EXIST);
        long tokens, imgFlow;
        try {
            tokens = Long.parseLong(req.param("current_launch_tokens_consume", "0").trim());
            imgFlow = Long.parseLong(req.param("current_launch_img_flow_consume", "0").trim());
        } catch (NumberFormatException e) {
            return Reply.text("Err:" + e.getMessage());
        }
        u.setTokens(u.getTokens() - tokens);
        u.setImg_flow(u.getImg_flow() - imgFlow);
        return Reply.text("Suc");
    }

    // ---- test-only endpoints ----

    private synchronized Reply testSmsCode(Req req) {
        Sms sms = smsCodes.get(req.param("phone", ""));
        return Reply.text(sms == null ? "no_sms_info" : sms.code);
    }

    private synchronized Reply testExpireSmsCode(Req req) {
        Sms sms = smsCodes.get(req.param("phone", ""));
        if (sms == null) return Reply.text("no_sms_info");
        sms.sentAt -= SMS_VALID_MS + 1000;
        return Reply.text("Suc");
    }

    private synchronized Reply testMakeVip(Req req) {
        User u = user(req.param("phone"));
        if (u == null) return Reply.text(ACCOUNT_DOES_NOT_EXIST);
        long days = Long.parseLong(req.param("days", "30"));
        u.setVip_stp(format(System.currentTimeMillis() + days * 24 * 3600 * 1000L));
        return Reply.json(u);
    }

    private synchronized Reply testGrantTokens(Req req) {
        User u = user(req.param("phone"));
        if (u == null) return Reply.text(ACCOUNT_DOES_NOT_EXIST);
        u.setTokens(u.getTokens() + Long.parseLong(req.param("tokens", "0")));
        u.setImg_flow(u.getImg_flow() + Long.parseLong(req.param("img_flow", "0")));
        return Reply.json(u);
    }

    private synchronized Reply testBan(Req req) {
        User u = user(req.param("phone"));
        if (u == null) return Reply.text(ACCOUNT_DOES_NOT_EXIST);
        u.setBan_stp(req.param("ban_stp", u.getBan_stp()));
        u.setBan_msg(req.param("ban_msg", u.getBan_msg()));
        return Reply.json(u);
    }

    private synchronized Reply testAppVersion(Req req) {
        for (String k : new String[]{"vrs_code", "is_enforce"}) {
            if (req.param(k) != null) appVersion.put(k, Integer.parseInt(req.param(k)));
        }
        for (String k : new String[]{"download_url", "description"}) {
            if (req.param(k) != null) appVersion.put(k, req.param(k));
        }
        return Reply.text("Suc");
    }

    private synchronized Reply testUser(Req req) {
        User u = user(req.param("phone"));
        return u == null ? Reply.text(ACCOUNT_DOES_NOT_EXIST) : Reply.json(u);
    }

    // ---- helpers ----

    private static boolean expired(Sms sms) {
        return System.currentTimeMillis() - sms.sentAt > SMS_VALID_MS;
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** AppVersion.buy_service_info: a JSON array (string) of the services that ShopActivity lists. */
    private static String buyServiceInfo() {
        JSONArray a = new JSONArray();
        a.add(service("月度会员", "30天会员，开放全部会员功能", "含100万tokens与1GB传输流量", 30));
        a.add(service("年度会员", "365天会员，开放全部会员功能", "含1500万tokens与20GB传输流量", 298));
        a.add(service("tokens加油包", "100万tokens", "不改变会员期限", 10));
        return a.toJSONString();
    }

    private static JSONObject service(String title, String main, String second, int price) {
        JSONObject o = new JSONObject(true);
        o.put("title", title);
        o.put("main_description", main);
        o.put("second_description", second);
        o.put("price", price);
        return o;
    }

    private static String page(String title, String text) {
        return "<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + title + "</title></head>\n<body>\n<h1>" + title + "</h1>\n<p>" + text
                + "</p>\n</body>\n</html>\n";
    }
}
