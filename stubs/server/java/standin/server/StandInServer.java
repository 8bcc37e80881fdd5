package standin.server;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend servers, which can't be had here. One program, on loopback
 * (127.0.0.1) only:
 * <ul>
 *   <li>HTTPS on port 443, with a self-signed certificate made at start by the JDK's keytool for
 *   the host names in {@link #HOST_NAMES} (trusted by the JVM's default trust, which the app's
 *   OkHttp clients check: see trustInThisJvm);</li>
 *   <li>plain HTTP on port 80 (the http:// bucket-storage.example URLs) and on port 8001 (the two
 *   search services, Constant.SearchSimilarCase / SearchSimilarLaw);</li>
 *   <li>the IM port Constant.IMPort ({@link #IM_PORT}): the IM server stand-in, {@link ImServer},
 *   speaking the line-JSON protocol of the client stand-in (ClientCoreSDK).</li>
 * </ul>
 * Every HTTP(S) port serves the same routes: a request goes to the handler registered for its
 * host name and path prefix ({@link #routePrefix}), else to the one registered for its host name
 * ({@link #routeHost}), else to the one registered for its exact path ({@link #route}),
 * else it gets 404 "not_found". The app keeps its own host names; the hosts file stubs/hosts maps
 * them to 127.0.0.1 and is handed to the JVM as -Djdk.net.hosts.file (surefire's argLine).
 * <p>
 * What the server is given is kept in memory, per server instance: each area of the backend is a
 * class that registers its routes here ({@link Accounts}, {@link Bucket}, {@link ImServer}, {@link Team}, {@link UserSettings}). Every request except the
 * /test/ ones is also logged, so that a test can read what the server received
 * (GET /test/Requests?path=SUFFIX, or {@link TestHooks#received}). Endpoints under /test/ are
 * used only by tests (see {@link TestHooks}).
 * <p>
 * Start: tests call {@link #start()} (once per JVM, however many times it is called and from
 * whichever class loader; see there); {@link #main} runs it standalone, as root because of ports
 * 80 and 443.
 */
public class StandInServer {

    /** Prefix of every backend URL in Constant.java (https://IP/cross_cursor_server/public/index.php/...). */
    public static final String API = "/cross_cursor_server/public/index.php/";

    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    /** Constant.SearchSimilarCase / SearchSimilarLaw: http://IP:8001/... */
    public static final int SEARCH_PORT = 8001;
    /** Constant.IMPort */
    public static final int IM_PORT = 8901;

    /**
     * The host names that the app's code uses for its servers; stubs/hosts maps the same names to
     * 127.0.0.1 (keep the two lists alike). They are the certificate's subject alternative names.
     */
    public static final String[] HOST_NAMES = {
            "api-server.example",      // Constant.IP: the backend, its pages and the LLM endpoints it hands out
            "bucket-storage.example",  // Constant.Bos*: public URLs of the bucket
            "storage.example",         // FraTracking: public URLs of uploaded files
            "backend.example",         // SystemWebView: base URL of HTML content
            "bj.bcebos.com",           // ReApp.Bosclient endpoint (BOS API)
            "tcia.bj.bcebos.com",      // the same, addressed by bucket name
            "open.bigmodel.cn",        // Constant.GLM4: LLM fallback when no llm_config is held
            "cn.bing.com",             // WebTools: web search page
    };

    /** JVM-wide mark (a system property) that some copy of this class has started the server. */
    private static final String RUNNING_PROPERTY = "standin.server.running";

    /** Handles one request. */
    public interface Handler {
        Reply handle(Req req) throws Exception;
    }

    /** Writes a streamed reply body (e.g. server-sent events), flushing as it goes. */
    public interface BodyWriter {
        void write(OutputStream out) throws IOException;
    }

    /** One request: method, host, path, query and form fields, raw body. */
    public static final class Req {
        public final String method;
        /** Host header without the port, lower case. */
        public final String host;
        public final String path;
        public final Map<String, String> query;
        /** application/x-www-form-urlencoded fields (OkHttp FormBody, as Encapsulation.MyHttp sends them). */
        public final Map<String, String> form;
        public final byte[] body;
        public final String contentType;
        public final HttpExchange exchange;

        Req(HttpExchange ex) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            if (h == null) h = "";
            int colon = h.lastIndexOf(':');
            if (colon > 0 && h.indexOf(']') < colon) h = h.substring(0, colon);
            host = h.toLowerCase();
            path = ex.getRequestURI().getPath() == null ? "/" : ex.getRequestURI().getPath();
            query = parseFields(ex.getRequestURI().getRawQuery());
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            contentType = ct == null ? "" : ct;
            form = contentType.startsWith("application/x-www-form-urlencoded")
                    ? parseFields(new String(body, StandardCharsets.UTF_8))
                    : Collections.emptyMap();
        }

        /** A form field, else a query parameter, else null. */
        public String param(String name) {
            String v = form.get(name);
            return v != null ? v : query.get(name);
        }

        /** A form field or query parameter, else the given default. */
        public String param(String name, String dflt) {
            String v = param(name);
            return v != null ? v : dflt;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One reply: status, content type, and a body (whole, or streamed). */
    public static final class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final BodyWriter writer;
        public final Map<String, String> headers = new LinkedHashMap<>();

        private Reply(int status, String contentType, byte[] body, BodyWriter writer) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.writer = writer;
        }

        /** Plain text, status 200: the app's MyHttp matches reply strings such as "Suc" or "pwd_err". */
        public static Reply text(String s) {
            return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
        }

        /** The object as JSON (fastjson), status 200. */
        public static Reply json(Object o) {
            String s = o instanceof String ? (String) o : JSON.toJSONString(o);
            return new Reply(200, "application/json; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
        }

        public static Reply html(String s) {
            return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null);
        }

        public static Reply bytes(int status, String contentType, byte[] body) {
            return new Reply(status, contentType, body, null);
        }

        public static Reply status(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
        }

        /** A body written by the writer, sent chunked. */
        public static Reply streamed(String contentType, BodyWriter writer) {
            return new Reply(200, contentType, new byte[0], writer);
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static StandInServer instance;

    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> hostRoutes = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixRoutes = new ConcurrentHashMap<>();
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    private final List<HttpServer> servers = new ArrayList<>();
    private ExecutorService executor;

    public final Accounts accounts;
    public final Bucket bucket;
    public final Llm llm;
    public final Laws laws;
    public final ImServer im;
    public final Team team;
    public final Collaboration collaboration;

    private StandInServer() {
        route("/test/Requests", this::requests);
        accounts = new Accounts(this);
        bucket = new Bucket(this);
        llm = new Llm(this);
        laws = new Laws(this);
        new WebSearch(this);
        new Sessions(this);
        im = new ImServer(this);
        team = new Team(this, accounts, im);
        new Cases(this);
        new UserSettings(this);
        collaboration = new Collaboration(this);
        new CalcData(this);
        new EbdDocs(this);
    }

    /**
     * Starts the server once per JVM; later calls return at once.
     * <p>
     * Robolectric loads the test's classes again in its sandbox class loader (one per sandbox), so
     * a test may call this on a copy of the class whose static fields are not the JVM's only ones,
     * and whose code Robolectric rewrites (System.currentTimeMillis() would read its paused clock).
     * So a copy that is not the system class loader's hands the call on to the system class
     * loader's copy, which runs the server: one server, on the real clock, whichever sandbox asks.
     */
    public static void start() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (StandInServer.class.getClassLoader() != system) {
            try {
                Class<?> c = Class.forName(StandInServer.class.getName(), true, system);
                if (c != StandInServer.class) {
                    c.getMethod("start").invoke(null);
                    return;
                }
            } catch (ClassNotFoundException e) {
                // not on the system class path: this copy runs it
            } catch (InvocationTargetException e) {
                Throwable t = e.getCause();
                if (t instanceof RuntimeException) throw (RuntimeException) t;
                throw new IllegalStateException(t);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        startHere();
    }

    private static synchronized void startHere() {
        if (instance != null || System.getProperty(RUNNING_PROPERTY) != null) return;
        // fastjson makes its serializers in a class loader whose parent is the context class
        // loader of the thread that first uses it: make that this copy's, not the caller's (a
        // Robolectric sandbox's), else it serializes another copy of the server's classes.
        Thread current = Thread.currentThread();
        ClassLoader callers = current.getContextClassLoader();
        current.setContextClassLoader(StandInServer.class.getClassLoader());
        try {
            StandInServer s = new StandInServer();
            s.open();
            instance = s;
        } finally {
            current.setContextClassLoader(callers);
        }
        System.setProperty(RUNNING_PROPERTY, "true");
    }

    /** The running server of this class loader's copy (null before start() or in a sandbox copy). */
    public static StandInServer get() {
        return instance;
    }

    /** Routes requests for this exact path (any host) to the handler. */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Routes every request for this host name (any path) to the handler; goes before path routes. */
    public void routeHost(String host, Handler h) {
        hostRoutes.put(host.toLowerCase(), h);
    }

    /**
     * Routes every request for this host name whose path starts with the prefix to the handler;
     * goes before host and path routes (e.g. the law files under one folder of a bucket host).
     */
    public void routePrefix(String host, String pathPrefix, Handler h) {
        prefixRoutes.put(host.toLowerCase() + pathPrefix, h);
    }

    /** The requests received so far (not the /test/ ones): fields, plus _method, _host, _path and _body. */
    public List<Map<String, String>> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void open() {
        // Server threads take this copy's class loader as their context class loader too (see
        // startHere).
        ClassLoader own = StandInServer.class.getClassLoader();
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            t.setContextClassLoader(own);
            return t;
        });
        InetAddress loopback;
        try {
            loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(selfSignedTls()));
            servers.add(https);
            servers.add(HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0));
            servers.add(HttpServer.create(new InetSocketAddress(loopback, SEARCH_PORT), 0));
        } catch (Exception e) {
            for (HttpServer s : servers) s.stop(0);
            throw new IllegalStateException("stand-in server: cannot open 127.0.0.1 ports "
                    + HTTPS_PORT + ", " + HTTP_PORT + ", " + SEARCH_PORT
                    + " (taken, or not run as root?): " + e, e);
        }
        for (HttpServer s : servers) {
            s.createContext("/", this::serve);
            s.setExecutor(executor);
        }
        // HttpServer.start() makes its dispatcher thread with the daemon state of the thread that
        // calls it: start them from a daemon thread, so that the server never keeps a test JVM
        // alive.
        Thread starter = new Thread(() -> {
            for (HttpServer s : servers) s.start();
        }, "stand-in-server-start");
        starter.setDaemon(true);
        starter.setContextClassLoader(own);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        openIm(loopback, own);
    }

    /** Constant.IMPort (8901): the IM server stand-in. */
    private void openIm(InetAddress loopback, ClassLoader own) {
        im.open(loopback, own);
    }

    /** A key pair and self-signed certificate for HOST_NAMES, made by the JDK's keytool. */
    private static SSLContext selfSignedTls() throws Exception {
        char[] pass = "standin".toCharArray();
        Path dir = Files.createTempDirectory("standin-tls");
        Path file = dir.resolve("standin.p12");
        try {
            File keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toFile();
            StringBuilder san = new StringBuilder("SAN=");
            for (String h : HOST_NAMES) san.append("dns:").append(h).append(',');
            san.append("ip:127.0.0.1");
            Process p = new ProcessBuilder(keytool.canExecute() ? keytool.getPath() : "keytool",
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=" + HOST_NAMES[0], "-ext", san.toString(),
                    "-keystore", file.toString(), "-storetype", "PKCS12",
                    "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, pass);
            }
            trustInThisJvm(ks.getCertificate("standin"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            // Makes the JDK set up its TLS classes (named groups) now, on this thread. Left to the
            // first handshake on a server thread under Robolectric, with its Conscrypt provider
            // in front, their set-up failed (ExceptionInInitializerError: ECFieldF2m), for every
            // TLS connection of the JVM.
            ctx.createSSLEngine();
            return ctx;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    /**
     * Makes the certificate trusted by this JVM's default trust (the JDK's cacerts plus this
     * certificate, as javax.net.ssl.trustStore), for the app's clients that build a default-trust
     * OkHttp client of their own (WebTools' web search) and run in the same JVM as the server
     * (tests, the start command). Left alone when the JVM was given a trust store of its own.
     * HttpsURLConnection's default (Glide's and the image loader's pictures) gets the same trust
     * through the JDK's own TLS: under Robolectric the default context is Conscrypt's, which
     * trusts no certificate here.
     */
    private static void trustInThisJvm(java.security.cert.Certificate cert) throws Exception {
        if (System.getProperty("javax.net.ssl.trustStore") != null) return;
        char[] pass = "changeit".toCharArray();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(cacerts)) {
            try (InputStream in = Files.newInputStream(cacerts)) {
                trust.load(in, pass);
            }
        } else {
            trust.load(null, pass);
        }
        trust.setCertificateEntry("standin-server", cert);
        Path file = Files.createTempFile("standin-trust", ".p12");
        file.toFile().deleteOnExit();
        try (OutputStream out = Files.newOutputStream(file)) {
            trust.store(out, pass);
        }
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", new String(pass));
        System.setProperty("javax.net.ssl.trustStore", file.toString());
        javax.net.ssl.TrustManagerFactory tmf = javax.net.ssl.TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(trust);
        SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
        jdk.init(null, tmf.getTrustManagers(), null);
        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(jdk.getSocketFactory());
        // The JDK's TLS sets up its named groups once a JVM, with the first provider of EC
        // parameters: under Robolectric that is Conscrypt, which takes no binary curve
        // (ExceptionInInitializerError: ECFieldF2m, then no JDK TLS socket at all). So that set-up
        // runs here, with Conscrypt out of the list for the moment.
        java.security.Provider[] providers = java.security.Security.getProviders();
        List<Integer> at = new ArrayList<>();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().equals("Conscrypt")) {
                at.add(i);
                java.security.Security.removeProvider("Conscrypt");
            }
        }
        try {
            jdk.getSocketFactory().createSocket().close();
        } finally {
            for (int i : at) java.security.Security.insertProviderAt(providers[i], i + 1);
        }
    }

    private void serve(HttpExchange ex) {
        try {
            Req req = new Req(ex);
            if (!req.path.startsWith("/test/")) log(req);
            Reply reply;
            try {
                Handler h = null;
                for (Map.Entry<String, Handler> e : prefixRoutes.entrySet()) {
                    if ((req.host + req.path).startsWith(e.getKey())) h = e.getValue();
                }
                if (h == null) h = hostRoutes.get(req.host);
                if (h == null) h = routes.get(req.path);
                reply = h != null ? h.handle(req) : Reply.status(404, "not_found");
            } catch (Exception e) {
                e.printStackTrace();
                reply = Reply.status(500, "Err:" + e);
            }
            for (Map.Entry<String, String> e : reply.headers.entrySet()) {
                ex.getResponseHeaders().set(e.getKey(), e.getValue());
            }
            ex.getResponseHeaders().set("Content-Type", reply.contentType);
            if (reply.writer != null) {
                ex.sendResponseHeaders(reply.status, 0);
                try (OutputStream out = ex.getResponseBody()) {
                    reply.writer.write(out);
                }
            } else if (req.method.equals("HEAD") || reply.body.length == 0) {
                ex.sendResponseHeaders(reply.status, -1);
            } else {
                ex.sendResponseHeaders(reply.status, reply.body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private void log(Req req) {
        Map<String, String> r = new LinkedHashMap<>(req.query);
        r.putAll(req.form);
        r.put("_method", req.method);
        r.put("_host", req.host);
        r.put("_path", req.path);
        if (req.form.isEmpty() && req.body.length > 0 && !req.contentType.startsWith("multipart/")
                && !req.contentType.startsWith("application/octet-stream")) {
            r.put("_body", req.bodyText());
        }
        received.add(r);
    }

    /** GET /test/Requests?path=SUFFIX: JSON array of the received requests whose path ends with SUFFIX. */
    private Reply requests(Req req) {
        String suffix = req.param("path", "");
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : received()) {
            if (r.get("_path").endsWith(suffix)) out.add(r);
        }
        return Reply.json(out);
    }

    static Map<String, String> parseFields(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            m.putIfAbsent(k, v);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** Runs the server standalone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on 127.0.0.1: https " + HTTPS_PORT + ", http " + HTTP_PORT
                + " and " + SEARCH_PORT + ", IM " + IM_PORT);
        Thread.currentThread().join();
    }
}
