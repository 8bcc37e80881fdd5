package standin.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * What tests use of the stand-in server (StandInServer): it starts the server, then calls its
 * test-only endpoints over plain HTTP on 127.0.0.1:80 (no host-name lookup), so it works from any
 * class loader, Robolectric's sandboxes included. Replies are the endpoints' bodies: JSON text
 * (parse it with fastjson) or a plain string such as "Suc" or "account_does_not_exist".
 * <p>
 * Typical use in a test: {@code @BeforeClass TestHooks.start()}, then drive the app's screens; read
 * an SMS code with {@link #smsCode}, make an account VIP with {@link #makeVip}, and check what the
 * server received with {@link #received}.
 */
public final class TestHooks {

    private TestHooks() {
    }

    /** Starts the stand-in server (once per JVM). */
    public static void start() {
        StandInServer.start();
    }

    /** The last SMS code sent to the phone and not used yet, or "no_sms_info". */
    public static String smsCode(String phone) {
        return get("/test/SmsCode", "phone", phone);
    }

    /** Makes the phone's SMS code older than its time limit. */
    public static String expireSmsCode(String phone) {
        return post("/test/ExpireSmsCode", "phone", phone);
    }

    /** Makes the account VIP for the days from now; returns the account JSON. */
    public static String makeVip(String phone, int days) {
        return post("/test/MakeVip", "phone", phone, "days", String.valueOf(days));
    }

    /** Adds tokens and image flow (KB) to the account; returns the account JSON. */
    public static String grantTokens(String phone, long tokens, long imgFlow) {
        return post("/test/GrantTokens", "phone", phone, "tokens", String.valueOf(tokens),
                "img_flow", String.valueOf(imgFlow));
    }

    /** Bans the account until banStp ("yyyy-MM-dd HH:mm:ss") with the message; returns the account JSON. */
    public static String ban(String phone, String banStp, String banMsg) {
        return post("/test/Ban", "phone", phone, "ban_stp", banStp, "ban_msg", banMsg);
    }

    /** Sets the cc_app_vrs that SynUserInfo hands out (a version code above the app's asks it to update). */
    public static String appVersion(int vrsCode, int isEnforce, String downloadUrl, String description) {
        return post("/test/AppVersion", "vrs_code", String.valueOf(vrsCode), "is_enforce", String.valueOf(isEnforce),
                "download_url", downloadUrl, "description", description);
    }

    /** Gives the account a firm_id of its own (no firm of Team's): its trackings are apart from others'; returns the account JSON. */
    public static String ownFirm(String phone, int firmId) {
        return post("/test/OwnFirm", "phone", phone, "firm_id", String.valueOf(firmId));
    }

    /** Stores a warning event (ScheduleTask JSON; without an id it gets a new one); returns it. */
    public static String putEvent(String eventJson) {
        return post("/test/PutEvent", "event", eventJson);
    }

    /** Stores a tracking (TrackingEvent JSON) as given (without an id it gets a new one); returns it. */
    public static String putTrackingEvent(String eventJson) {
        return post("/test/PutTrackingEvent", "event", eventJson);
    }

    /** The stored tracking JSON, or "not_found". */
    public static String trackingEvent(String id) {
        return get("/test/TrackingEvent", "id", id);
    }

    /** Makes a redeem code worth the VIP days, tokens and image flow (KB), for RedeemService to take once. */
    public static String redeemCode(String code, int days, long tokens, long imgFlow) {
        return post("/test/RedeemCode", "code", code, "days", String.valueOf(days), "tokens", String.valueOf(tokens),
                "img_flow", String.valueOf(imgFlow));
    }

    /**
     * Makes an account the way the app's Register screen does, through the app's own endpoints:
     * SendSmsCode, then Register with the code that the SMS stand-in kept. Returns the Register
     * reply (the account JSON, what the app stores with ReApp.UpdateUinfo).
     */
    public static String signUp(String phone, String pwd, String name) {
        post(StandInServer.API + "Main/SendSmsCode", "phone", phone);
        return post(StandInServer.API + "Main/Register", "phone", phone, "pwd", pwd, "name", name,
                "sms", smsCode(phone));
    }

    /** The reply of the app's Login endpoint (the account JSON that the app stores, or "pwd_err" ...). */
    public static String login(String phone, String pwd) {
        return post(StandInServer.API + "Main/Login", "phone", phone, "pwd", pwd);
    }

    /** The stored account JSON, or "account_does_not_exist". */
    public static String user(String phone) {
        return get("/test/User", "phone", phone);
    }

    /** Makes the next count LLM chat completions answer HTTP 500 (Llm). */
    public static String llmFail(int count) {
        return post("/test/LlmFail", "count", String.valueOf(count));
    }

    /**
     * The next count LLM chat completions whose system prompt or last user message holds the phrase
     * answer the text instead (Llm); an empty answer makes them answer HTTP 500.
     */
    public static String llmOn(String phrase, int count, String answer) {
        return post("/test/LlmOn", "phrase", phrase, "count", String.valueOf(count), "answer", answer);
    }

    /** Makes every LLM chat completion wait ms before it answers; 0 ends it (Llm). */
    public static String llmDelay(long ms) {
        return post("/test/LlmDelay", "ms", String.valueOf(ms));
    }

    /**
     * JSON array of the requests received so far whose path ends with pathSuffix (e.g.
     * "Main/Register"): each holds the form fields and query parameters, plus _method, _host,
     * _path and, for a body that is not a form, _body.
     */
    public static String received(String pathSuffix) {
        return get("/test/Requests", "path", pathSuffix);
    }

    // ---- IM (ImServer): a test client inside the server acts as the paired PC ("PHONE_pc") or as another user ----

    /** Logs a test IM client in as uid (a link already logged in as uid is kicked out, code 1); "Suc". */
    public static String imLogin(String uid) {
        return post("/test/ImLogin", "uid", uid);
    }

    /** Logs the test IM client uid out ("PHONE_pc": PHONE gets the PC-offline push); "Suc" or "not_online". */
    public static String imLogout(String uid) {
        return post("/test/ImLogout", "uid", uid);
    }

    /** The test IM client "from" sends data to "to" (typeu 1001: a chat message; -1: none); returns the fp or "not_online". */
    public static String imSend(String from, String to, String data, int typeu) {
        return post("/test/ImSend", "from", from, "to", to, "data", data, "typeu", String.valueOf(typeu));
    }

    /** JSON array of the protocol lines the test IM client uid has got so far ("data", "ack", "kickout"...). */
    public static String imInbox(String uid) {
        return get("/test/ImInbox", "uid", uid);
    }

    /** A system push (from "1", a Push {title, content, payload}) to uid: "Suc", or "kept" for its next login. */
    public static String imPush(String to, String title, String content, String payload) {
        return post("/test/ImPush", "to", to, "title", title, "content", content, "payload", payload);
    }

    /** The server sends uid off line with the code (1: logged in elsewhere, 2: forced) and reason; "Suc" or "not_online". */
    public static String imKickout(String uid, int code, String reason) {
        return post("/test/ImKickout", "uid", uid, "code", String.valueOf(code), "reason", reason);
    }

    /** JSON array of the uids logged in to the IM server. */
    public static String imOnline() {
        return get("/test/ImOnline");
    }

    // ---- firms and contact messages (Team) ----

    /** Puts the account in the firm (1-3, see Team.FIRMS) with the title; superAcc: it becomes the firm's super account. Returns the account JSON. */
    public static String setFirm(String phone, int firmId, String title, boolean superAcc) {
        return post("/test/SetFirm", "phone", phone, "firm_id", String.valueOf(firmId), "title", title,
                "super", superAcc ? "1" : "0");
    }

    /** Leaves a contact message (type 0 join request with sword "FIRMID*note", 1 friend request, 2 notice) for tophone; returns it as JSON. */
    public static String linkmanMsg(int type, String sphone, String sname, String tophone, String sword) {
        return post("/test/LinkmanMsg", "type", String.valueOf(type), "sphone", sphone, "sname", sname,
                "tophone", tophone, "sword", sword);
    }

    /** The bytes of the object KEY in the app's bucket "tcia" (what the app uploaded, or shipped), or null. */
    public static byte[] bucketObject(String key) {
        return bytes("GET", "/test/BucketObject?" + fields("key", key), null);
    }

    /** Stores DATA as the object KEY in the app's bucket "tcia" (as if the app or the backend had put it). */
    public static void putBucketObject(String key, byte[] data) {
        bytes("PUT", "/test/BucketObject?" + fields("key", key), data);
    }

    /** Removes the object KEY from the app's bucket "tcia". */
    public static void deleteBucketObject(String key) {
        bytes("DELETE", "/test/BucketObject?" + fields("key", key), null);
    }

    /** JSON array of the keys in the app's bucket "tcia" that start with PREFIX. */
    public static String bucketKeys(String prefix) {
        return get("/test/BucketList", "prefix", prefix);
    }

    private static String get(String path, String... kv) {
        return call("GET", path + "?" + fields(kv), null);
    }

    private static String post(String path, String... kv) {
        return call("POST", path, fields(kv));
    }

    private static String fields(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(kv[i + 1] == null ? "" : kv[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static String call(String method, String pathAndQuery, String form) {
        byte[] b = bytes(method, pathAndQuery, form == null ? null : form.getBytes(StandardCharsets.UTF_8));
        return b == null ? "" : new String(b, StandardCharsets.UTF_8);
    }

    /** The reply body (of an error status too), or null on 404 / no body. */
    private static byte[] bytes(String method, String pathAndQuery, byte[] body) {
        start();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http", "127.0.0.1", StandInServer.HTTP_PORT,
                    pathAndQuery).openConnection();
            c.setRequestMethod(method);
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", method.equals("POST")
                        ? "application/x-www-form-urlencoded" : "application/octet-stream");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = c.getResponseCode();
            try (InputStream reply = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                if (status == 404 && pathAndQuery.startsWith("/test/BucketObject")) return null;
                return reply == null ? null : reply.readAllBytes();
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: " + method + " " + pathAndQuery + ": " + e, e);
        }
    }
}
