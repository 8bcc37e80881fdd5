package standin.server;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.Accounts.User;
import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the backend's settings services (the app's Setting screen and the screens it
 * opens): the Constant.java URLs ChangeUserInfo, ChangeUserPwd, FeedBack, RedeemService, UploadKn
 * and DownloadKn, and the payment page BuyService (a wap payment page that the app opens in the
 * browser). Form POSTs as Encapsulation.MyHttp sends them; the replies are the JSON or plain
 * strings that the app's suc_keys tell apart. The accounts are those of {@link Accounts}.
 * <p>
 * What it is given is kept in memory: the feedback reports, each phone's uploaded knowledge list
 * (UploadKn replaces it, DownloadKn hands it back), the payment orders, the redeem codes and who
 * used them.
 * <p>
 * Payment answers unpaid: the BuyService page records the order as unpaid and says that the
 * payment was not completed; nothing makes the account VIP. Redeem codes exist only when a test
 * makes one (POST /test/RedeemCode code, days, tokens, img_flow [Suc]); RedeemService refuses an
 * unknown code ("invalid_code") and a used one ("redeemed"), and a good one adds its days to the
 * VIP time (from now, or from the VIP end if that is later), its tokens and its image flow, and
 * answers the account JSON.
 */
public class UserSettings {

    private final Accounts accounts;
    private final List<Map<String, String>> feedbacks = new ArrayList<>();
    private final Map<String, String> knowledge = new HashMap<>();
    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> redeemCodes = new HashMap<>();

    UserSettings(StandInServer server) {
        accounts = server.accounts;
        String main = StandInServer.API + "Main/";
        server.route(main + "ChangeUserInfo", this::changeUserInfo);
        server.route(main + "ChangeUserPwd", this::changeUserPwd);
        server.route(main + "FeedBack", this::feedBack);
        server.route(main + "RedeemService", this::redeemService);
        server.route(main + "UploadKn", this::uploadKn);
        server.route(main + "DownloadKn", this::downloadKn);
        server.route("/alipay.trade.wap.pay-PHP-UTF-8/wappay/pay.php", this::buyService);
        server.route("/test/RedeemCode", this::testRedeemCode);
    }

    /** ChangeUserInfo {phone, name} → the account (ReUserInfo JSON) | account_does_not_exist */
    private Reply changeUserInfo(Req req) {
        synchronized (accounts) {
            User u = accounts.user(req.param("phone"));
            if (u == null) return Reply.text(Accounts.ACCOUNT_DOES_NOT_EXIST);
            u.setName(req.param("name", u.getName()));
            return Reply.json(u);
        }
    }

    /** ChangeUserPwd {phone, old_pwd, new_pwd} → Suc | pwd_err | account_does_not_exist */
    private Reply changeUserPwd(Req req) {
        synchronized (accounts) {
            User u = accounts.user(req.param("phone"));
            if (u == null) return Reply.text(Accounts.ACCOUNT_DOES_NOT_EXIST);
            if (!u.getPwd().equals(req.param("old_pwd"))) return Reply.text("pwd_err");
            u.setPwd(req.param("new_pwd", ""));
            return Reply.text("Suc");
        }
    }

    /** FeedBack {deviceInfo, phone, name, content, imgs (JSON array of image URLs)} → Suc */
    private synchronized Reply feedBack(Req req) {
        Map<String, String> f = new LinkedHashMap<>();
        for (String k : new String[]{"deviceInfo", "phone", "name", "content", "imgs"}) {
            f.put(k, req.param(k, ""));
        }
        feedbacks.add(f);
        return Reply.text("Suc");
    }

    /** RedeemService {phone, redeem_code} → the account (ReUserInfo JSON) | redeemed | invalid_code | account_does_not_exist */
    private Reply redeemService(Req req) {
        synchronized (accounts) {
            User u = accounts.user(req.param("phone"));
            if (u == null) return Reply.text(Accounts.ACCOUNT_DOES_NOT_EXIST);
            synchronized (this) {
                JSONObject code = redeemCodes.get(req.param("redeem_code", ""));
                if (code == null) return Reply.text("invalid_code");
                if (code.containsKey("used_by")) return Reply.text("redeemed");
                code.put("used_by", u.getPhone());
                long from = Math.max(System.currentTimeMillis(), parse(u.getVip_stp()));
                u.setVip_stp(format(from + code.getLongValue("days") * 24 * 3600 * 1000L));
                u.setTokens(u.getTokens() + code.getLongValue("tokens"));
                u.setImg_flow(u.getImg_flow() + code.getLongValue("img_flow"));
                return Reply.json(u);
            }
        }
    }

    /** UploadKn {phone, kn (JSON array of KnowledgeInfo)} → Suc (replaces the phone's cloud copy) */
    private synchronized Reply uploadKn(Req req) {
        knowledge.put(req.param("phone", ""), req.param("kn", "[]"));
        return Reply.text("Suc");
    }

    /** DownloadKn {phone} → {phone, kn: the uploaded JSON array, as a string} | NullData */
    private synchronized Reply downloadKn(Req req) {
        String phone = req.param("phone", "");
        String kn = knowledge.get(phone);
        if (kn == null) return Reply.text("NullData");
        JSONObject o = new JSONObject(true);
        o.put("phone", phone);
        o.put("kn", kn);
        return Reply.json(o);
    }

    /**
     * BuyService (GET, opened in the browser) WIDout_trade_no, type → an HTML page: the order is
     * recorded as unpaid and the page says that the payment was not completed.
     */
    private synchronized Reply buyService(Req req) {
        String no = req.param("WIDout_trade_no", "");
        Map<String, String> order = new LinkedHashMap<>();
        order.put("out_trade_no", no);
        order.put("type", req.param("type", ""));
        order.put("status", "unpaid");
        orders.put(no, order);
        return Reply.html("<!DOCTYPE html>\n<html lang=\"zh-CN\">\n<head><meta charset=\"utf-8\"><title>支付</title></head>\n"
                + "<body>\n<h1>支付未完成</h1>\n<p>订单 " + no + "：未支付（unpaid）。</p>\n</body>\n</html>\n");
    }

    /** POST /test/RedeemCode code, days, tokens, img_flow (each number default 0) → Suc */
    private synchronized Reply testRedeemCode(Req req) {
        JSONObject c = new JSONObject(true);
        c.put("days", Long.parseLong(req.param("days", "0")));
        c.put("tokens", Long.parseLong(req.param("tokens", "0")));
        c.put("img_flow", Long.parseLong(req.param("img_flow", "0")));
        redeemCodes.put(req.param("code", ""), c);
        return Reply.text("Suc");
    }

    private static long parse(String stp) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stp).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }
}
