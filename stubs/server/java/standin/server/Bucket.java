package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the bucket storage: the BOS object API that ReApp.Bosclient (bce-java-sdk's
 * BosClient, endpoint "bj.bcebos.com", plain HTTP as the app configures it) calls, and the public
 * URLs of the app's bucket "tcia" (Constant.BosBasePath and the other Constant.Bos* paths on
 * bucket-storage.example, FraTracking's storage.example).
 * <p>
 * Objects live in memory, per server instance, one sorted map a bucket. The SDK addresses a bucket
 * by host name ("tcia.bj.bcebos.com", path /v1/KEY); path style ("bj.bcebos.com", /v1/BUCKET/KEY)
 * is served too. Requests are not checked for their signature. BOS API served:
 * <ul>
 *   <li>PUT object: the body is the object; reply header ETag (MD5 hex);</li>
 *   <li>GET / HEAD object: the bytes with Content-Type, Content-Length, ETag, Last-Modified;</li>
 *   <li>DELETE object;</li>
 *   <li>GET bucket (listObjects): prefix, delimiter, marker, maxKeys; JSON reply as BOS gives it
 *   (name, prefix, delimiter, marker, nextMarker, maxKeys, isTruncated, contents, commonPrefixes);</li>
 *   <li>errors as BOS gives them: JSON {code, message, requestId} (NoSuchKey 404).</li>
 * </ul>
 * The public hosts serve GET / HEAD of bucket "tcia" by path (http on 80 and https on 443), 404
 * when there is no such object.
 * <p>
 * Shipped objects (made at start, in their plainest form): a small .docx document template under
 * documentTemplate/CATEGORY/ for each category of DocumentTemplate, and the law-article memorizer's
 * aol/aol_template.txt (AolMain: lines "number and hint#key points(+ between them)@article text").
 * <p>
 * Test-only endpoints: GET /test/BucketObject?key=K[&amp;bucket=B] [the bytes, or 404];
 * PUT /test/BucketObject?key=K[&amp;bucket=B] [Suc] stores the body; DELETE the same removes it;
 * GET /test/BucketList?prefix=P[&amp;bucket=B] [JSON array of the keys].
 */
public class Bucket {

    /** The bucket that the app uses, and that the public URLs serve. */
    public static final String APP_BUCKET = "tcia";
    /** ReApp.Bosclient's endpoint. */
    public static final String ENDPOINT = "bj.bcebos.com";
    /** Hosts of the public URLs of APP_BUCKET. */
    public static final String[] PUBLIC_HOSTS = {"bucket-storage.example", "storage.example"};

    /** DocumentTemplate's categories, with the templates shipped in each (titles of the .docx files). */
    static final String[][] TEMPLATES = {
            {"民事", "民事起诉状", "民事答辩状", "授权委托书"},
            {"刑事", "取保候审申请书", "刑事辩护委托协议"},
            {"行政", "行政起诉状", "行政复议申请书"},
            {"非诉", "律师函", "法律意见书"},
            {"仲裁", "仲裁申请书"},
            {"其他", "证据目录"},
    };

    /** aol/aol_template.txt: the memorizer's shared template. */
    static final String AOL_TEMPLATE = String.join("\n",
            "民法典第一条 立法目的#保护民事主体+调整民事关系+维护秩序@为了保护民事主体的合法权益，调整民事关系，维护社会和经济秩序，适应中国特色社会主义发展要求，弘扬社会主义核心价值观，根据宪法，制定本法。",
            "民法典第四条 平等原则#地位平等@民事主体在民事活动中的法律地位一律平等。",
            "民法典第五条 自愿原则#自愿+按照自己的意思@民事主体从事民事活动，应当遵循自愿原则，按照自己的意思设立、变更、终止民事法律关系。",
            "民法典第六条 公平原则#公平+合理确定权利义务@民事主体从事民事活动，应当遵循公平原则，合理确定各方的权利和义务。",
            "民法典第七条 诚信原则#诚信+秉持诚实+恪守承诺@民事主体从事民事活动，应当遵循诚信原则，秉持诚实，恪守承诺。",
            "民法典第一百八十八条 诉讼时效#三年+知道或者应当知道@向人民法院请求保护民事权利的诉讼时效期间为三年。法律另有规定的，依照其规定。");

    static final class Obj {
        final byte[] data;
        final String contentType;
        final Date lastModified;
        final String eTag;

        Obj(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
            this.lastModified = new Date();
            this.eTag = md5Hex(data);
        }
    }

    private final Map<String, NavigableMap<String, Obj>> buckets = new ConcurrentHashMap<>();

    Bucket(StandInServer s) {
        s.routeHost(ENDPOINT, this::pathStyle);
        s.routeHost(APP_BUCKET + "." + ENDPOINT, req -> api(APP_BUCKET, req.path, req));
        for (String h : PUBLIC_HOSTS) s.routeHost(h, this::publicUrl);
        s.route("/test/BucketObject", this::testObject);
        s.route("/test/BucketList", this::testList);
        ship();
    }

    /** Stores an object (the server's own data, or a test's). */
    public void put(String bucket, String key, byte[] data, String contentType) {
        objects(bucket).put(key, new Obj(data, contentType));
    }

    /** The object's bytes, or null. */
    public byte[] get(String bucket, String key) {
        Obj o = objects(bucket).get(key);
        return o == null ? null : o.data;
    }

    private NavigableMap<String, Obj> objects(String bucket) {
        return buckets.computeIfAbsent(bucket, b -> new ConcurrentSkipListMap<>());
    }

    private void ship() {
        for (String[] cat : TEMPLATES) {
            for (int i = 1; i < cat.length; i++) {
                put(APP_BUCKET, "documentTemplate/" + cat[0] + "/" + cat[i] + ".docx", docx(cat[i]),
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
            }
        }
        put(APP_BUCKET, "aol/aol_template.txt", AOL_TEMPLATE.getBytes(StandardCharsets.UTF_8), "text/plain");
    }

    /** A one-paragraph-a-line .docx: the title, then blanks to fill. */
    static byte[] docx(String title) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText(title);
            doc.createParagraph().createRun().setText("当事人：________");
            doc.createParagraph().createRun().setText("事实与理由：________");
            doc.createParagraph().createRun().setText("日期：____年__月__日");
            doc.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- BOS API ----

    /** bj.bcebos.com: /v1/BUCKET[/KEY] (also without /v1). */
    private Reply pathStyle(Req req) {
        String p = req.path.startsWith("/v1/") || req.path.equals("/v1") ? req.path.substring(3) : req.path;
        if (p.startsWith("/")) p = p.substring(1);
        if (p.isEmpty()) return error(400, "InvalidURI", "no bucket in the path");
        int slash = p.indexOf('/');
        String bucket = slash < 0 ? p : p.substring(0, slash);
        return api(bucket, slash < 0 ? "/" : p.substring(slash), req);
    }

    /** One bucket: PATH is "/v1/KEY", "/KEY", or "/v1" / "/" for the bucket itself. */
    private Reply api(String bucket, String path, Req req) {
        String key = path.startsWith("/v1/") || path.equals("/v1") ? path.substring(3) : path;
        if (key.startsWith("/")) key = key.substring(1);
        if (key.isEmpty()) {
            if (req.method.equals("GET")) return list(bucket, req);
            if (req.method.equals("HEAD") || req.method.equals("PUT")) return Reply.status(200, "");
            return error(405, "MethodNotAllowed", req.method + " on a bucket");
        }
        switch (req.method) {
            case "PUT": {
                Obj o = new Obj(req.body, req.exchange.getRequestHeaders().getFirst("Content-Type"));
                objects(bucket).put(key, o);
                return Reply.status(200, "").header("ETag", o.eTag);
            }
            case "GET":
            case "HEAD":
                return object(objects(bucket).get(key), key);
            case "DELETE":
                if (objects(bucket).remove(key) == null) return error(404, "NoSuchKey", "The specified key does not exist.");
                return Reply.status(204, "");
            default:
                return error(405, "MethodNotAllowed", req.method);
        }
    }

    private static Reply object(Obj o, String key) {
        if (o == null) return error(404, "NoSuchKey", "The specified key does not exist: " + key);
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        return Reply.bytes(200, o.contentType, o.data)
                .header("ETag", o.eTag)
                .header("Last-Modified", rfc822.format(o.lastModified))
                .header("x-bce-storage-class", "STANDARD");
    }

    private Reply list(String bucket, Req req) {
        String prefix = req.param("prefix", "");
        String delimiter = req.param("delimiter", "");
        String marker = req.param("marker", "");
        int maxKeys = Integer.parseInt(req.param("maxKeys", "1000"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        JSONArray contents = new JSONArray();
        List<String> prefixes = new ArrayList<>();
        String last = null;
        boolean truncated = false;
        NavigableMap<String, Obj> objs = objects(bucket);
        for (Map.Entry<String, Obj> e : (marker.isEmpty() ? objs : objs.tailMap(marker, false)).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) continue;
            String common = null;
            if (!delimiter.isEmpty()) {
                int d = key.indexOf(delimiter, prefix.length());
                if (d >= 0) common = key.substring(0, d + delimiter.length());
            }
            if (common != null && prefixes.contains(common)) continue;
            if (contents.size() + prefixes.size() >= maxKeys) {
                truncated = true;
                break;
            }
            last = key;
            if (common != null) {
                prefixes.add(common);
                continue;
            }
            JSONObject c = new JSONObject(true);
            c.put("key", key);
            c.put("lastModified", iso.format(e.getValue().lastModified));
            c.put("eTag", e.getValue().eTag);
            c.put("size", e.getValue().data.length);
            c.put("storageClass", "STANDARD");
            JSONObject owner = new JSONObject(true);
            owner.put("id", "standin");
            owner.put("displayName", "standin");
            c.put("owner", owner);
            contents.add(c);
        }
        JSONObject r = new JSONObject(true);
        r.put("name", bucket);
        r.put("prefix", prefix);
        if (!delimiter.isEmpty()) r.put("delimiter", delimiter);
        r.put("marker", marker);
        if (truncated) r.put("nextMarker", last);
        r.put("maxKeys", maxKeys);
        r.put("isTruncated", truncated);
        r.put("contents", contents);
        if (!prefixes.isEmpty()) {
            JSONArray cp = new JSONArray();
            for (String p : prefixes) {
                JSONObject o = new JSONObject(true);
                o.put("prefix", p);
                cp.add(o);
            }
            r.put("commonPrefixes", cp);
        }
        return Reply.json(r.toJSONString());
    }

    private static Reply error(int status, String code, String message) {
        JSONObject e = new JSONObject(true);
        e.put("code", code);
        e.put("message", message);
        e.put("requestId", UUID.randomUUID().toString());
        return Reply.bytes(status, "application/json; charset=utf-8", e.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- public URLs ----

    private Reply publicUrl(Req req) {
        if (!req.method.equals("GET") && !req.method.equals("HEAD")) return Reply.status(405, "method_not_allowed");
        String key = req.path.startsWith("/") ? req.path.substring(1) : req.path;
        Obj o = objects(APP_BUCKET).get(key);
        return o == null ? Reply.status(404, "not_found") : object(o, key);
    }

    // ---- tests ----

    private Reply testObject(Req req) {
        String bucket = req.param("bucket", APP_BUCKET);
        String key = req.param("key", "");
        switch (req.method) {
            case "PUT":
            case "POST":
                put(bucket, key, req.body, req.contentType);
                return Reply.text("Suc");
            case "DELETE":
                objects(bucket).remove(key);
                return Reply.text("Suc");
            default:
                Obj o = objects(bucket).get(key);
                return o == null ? Reply.status(404, "not_found") : Reply.bytes(200, o.contentType, o.data);
        }
    }

    private Reply testList(Req req) {
        String prefix = req.param("prefix", "");
        List<String> keys = new ArrayList<>();
        for (String k : objects(req.param("bucket", APP_BUCKET)).keySet()) {
            if (k.startsWith(prefix)) keys.add(k);
        }
        return Reply.json(JSON.toJSONString(keys));
    }

    static String md5Hex(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
