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

    /** Puts the account in the firm (its firm_id); returns the account JSON. */
    public static String setFirm(String phone, int firmId) {
        return post("/test/SetFirm", "phone", phone, "firm_id", String.valueOf(firmId));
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

    /** The stored account JSON, or "account_does_not_exist". */
    public static String user(String phone) {
        return get("/test/User", "phone", phone);
    }

    /** Makes the next count LLM chat completions answer HTTP 500 (Llm). */
    public static String llmFail(int count) {
        return post("/test/LlmFail", "count", String.valueOf(count));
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
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            try (InputStream reply = in) {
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
