package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the app's IM server (a MobileIMSDK server, which can't be had) on
 * 127.0.0.1:{@link StandInServer#IM_PORT} (Constant.IMPort). It speaks the line-JSON protocol
 * written at the top of the client stand-in, stubs/java/net/x52im/mobileimsdk/android/
 * ClientCoreSDK.java: one JSON object a line, "login" / "data" / "logout" from the client,
 * "login_resp" / "ack" / "data" / "error" / "kickout" from the server.
 * <ul>
 *   <li>Login: any non-empty uid is let in (the app's token is a fixed "1951"); an empty one gets
 *   login_resp code {@link #CODE_BAD_LOGIN} and the link is closed. A second login with a uid
 *   that is already on line sends the older link {"type":"kickout","code":1} and closes it.</li>
 *   <li>Relay: a "data" line goes to the link logged in as "to" with "from" = the sender's uid;
 *   to a group id (ending "_g") it goes to each member but the sender (members come from
 *   {@link Team}). Every "data" line is acknowledged. A chat message (typeu 1001, data = the
 *   app's CCIMMsg JSON) is also handed to {@link Team} for the chat history, also when its
 *   receiver is off line; other lines for an off-line user are dropped.</li>
 *   <li>Pushes (from "1", data = the app's Push JSON {title, content, payload}): the PC client
 *   logs in as "PHONE_pc"; when it comes or goes, PHONE gets payload "equipment_xline" with
 *   title "PC在线" / "PC离线", and PHONE gets "PC在线" at its own login while its PC is on line.
 *   A push for a user who is off line is kept and handed over after that user's next login as one
 *   line from "0" whose data is a JSON array of OfflinePushMsg {content: Push JSON}.</li>
 * </ul>
 * Test-only endpoints (through {@link TestHooks}): a test client is a link inside the server that
 * keeps what it is sent, so a test can act as the paired PC ("PHONE_pc") or as another user:
 * <ul>
 *   <li>POST /test/ImLogin uid [Suc]: logs a test client in (kicking out a link with that uid)</li>
 *   <li>POST /test/ImLogout uid [Suc | not_online]</li>
 *   <li>POST /test/ImSend from, to, data, typeu [the fp | not_online]: the test client "from"
 *   sends a "data" line</li>
 *   <li>GET /test/ImInbox uid [JSON array of the lines the test client got, oldest first]</li>
 *   <li>POST /test/ImPush to, title, content, payload [Suc | kept]: a push from "1"; "kept"
 *   when "to" is off line (it comes after the next login)</li>
 *   <li>POST /test/ImKickout uid, code, reason [Suc | not_online]: sends that user off line</li>
 *   <li>GET /test/ImOnline [JSON array of the uids on line]</li>
 * </ul>
 */
public class ImServer {

    /** login_resp code for a login without uid. */
    public static final int CODE_BAD_LOGIN = 100;
    /** typeu of a chat message (IMManger.SendChatMsg). */
    public static final int TYPEU_CHAT = 1001;
    /** The sender id of system pushes, and of the offline push list. */
    public static final String FROM_PUSH = "1", FROM_OFFLINE = "0";

    /** One logged-in client: a TCP link, or a test client that keeps its lines. */
    private abstract static class Session {
        volatile String uid;

        abstract void write(JSONObject line);

        abstract void close();
    }

    private static final class LinkSession extends Session {
        final Socket socket;
        final Writer out;

        LinkSession(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        @Override
        void write(JSONObject line) {
            try {
                synchronized (out) {
                    out.write(line.toJSONString());
                    out.write('\n');
                    out.flush();
                }
            } catch (IOException ignored) {
                // the reader sees the broken link and closes it
            }
        }

        @Override
        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static final class TestSession extends Session {
        final List<JSONObject> inbox = Collections.synchronizedList(new ArrayList<>());

        @Override
        void write(JSONObject line) {
            inbox.add(line);
        }

        @Override
        void close() {
        }
    }

    private final Map<String, Session> online = new LinkedHashMap<>();
    private final Map<String, TestSession> testClients = new LinkedHashMap<>();
    private final Map<String, List<String>> offlinePushes = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> offlineChats = new LinkedHashMap<>();
    private volatile Function<String, Collection<String>> groupMembers = g -> Collections.emptyList();
    private volatile Consumer<JSONObject> chatStore = m -> {
    };
    private ServerSocket serverSocket;

    ImServer(StandInServer server) {
        server.route("/test/ImLogin", this::testLogin);
        server.route("/test/ImLogout", this::testLogout);
        server.route("/test/ImSend", this::testSend);
        server.route("/test/ImInbox", this::testInbox);
        server.route("/test/ImPush", this::testPush);
        server.route("/test/ImKickout", this::testKickout);
        server.route("/test/ImOnline", req -> Reply.json(onlineUids()));
    }

    /** Where group members come from and where chat messages go (set by {@link Team}). */
    void joinTeam(Function<String, Collection<String>> groupMembers, Consumer<JSONObject> chatStore) {
        this.groupMembers = groupMembers;
        this.chatStore = chatStore;
    }

    /** Opens the port and accepts links on a daemon thread. */
    void open(InetAddress loopback, ClassLoader own) {
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(loopback, StandInServer.IM_PORT));
        } catch (IOException e) {
            throw new IllegalStateException("stand-in IM server: cannot open 127.0.0.1:" + StandInServer.IM_PORT + ": " + e, e);
        }
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    Thread r = new Thread(() -> serveLink(s), "stand-in-im-link");
                    r.setDaemon(true);
                    r.setContextClassLoader(own);
                    r.start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) e.printStackTrace();
                }
            }
        }, "stand-in-im-accept");
        t.setDaemon(true);
        t.setContextClassLoader(own);
        t.start();
    }

    /** Pushes a Push {title, content, payload} from "1" to uid; false when uid is off line (it is then kept). */
    public boolean push(String uid, String title, String content, String payload) {
        JSONObject p = new JSONObject(true);
        p.put("title", title == null ? "" : title);
        p.put("content", content == null ? "" : content);
        p.put("payload", payload == null ? "" : payload);
        String text = p.toJSONString();
        Session s;
        synchronized (this) {
            s = online.get(uid);
            if (s == null) {
                offlinePushes.computeIfAbsent(uid, k -> new ArrayList<>()).add(text);
                return false;
            }
        }
        s.write(dataLine(FROM_PUSH, text, -1, null));
        return true;
    }

    public synchronized List<String> onlineUids() {
        return new ArrayList<>(online.keySet());
    }

    // ---- the protocol ----

    private void serveLink(Socket socket) {
        LinkSession session;
        try {
            session = new LinkSession(socket);
        } catch (IOException e) {
            return;
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                JSONObject o;
                try {
                    o = JSON.parseObject(line);
                } catch (RuntimeException e) {
                    session.write(error(400, "bad line"));
                    continue;
                }
                if (!handle(session, o)) break;
            }
        } catch (IOException ignored) {
            // link broken
        } finally {
            session.close();
            leave(session);
        }
    }

    /** Handles one line from a client; false when the link is to be closed. */
    private boolean handle(Session session, JSONObject o) {
        String type = o.getString("type");
        if ("login".equals(type)) {
            String uid = o.getString("uid");
            if (uid == null || uid.isEmpty()) {
                session.write(loginResp(CODE_BAD_LOGIN));
                return false;
            }
            login(session, uid);
            return true;
        }
        if (session.uid == null) {
            session.write(error(401, "not logged in"));
            return true;
        }
        if ("logout".equals(type)) return false;
        if ("data".equals(type)) {
            String fp = o.getString("fp");
            if (fp == null) fp = UUID.randomUUID().toString();
            relay(session.uid, o.getString("to"), o.getString("data"), o.getIntValue("typeu"), fp);
            JSONObject ack = new JSONObject(true);
            ack.put("type", "ack");
            ack.put("fp", fp);
            session.write(ack);
            return true;
        }
        session.write(error(400, "unknown type: " + type));
        return true;
    }

    private void login(Session session, String uid) {
        Session old;
        List<String> kept;
        List<JSONObject> chats;
        boolean pcOnline;
        synchronized (this) {
            old = online.put(uid, session);
            session.uid = uid;
            kept = offlinePushes.remove(uid);
            chats = offlineChats.remove(uid);
            pcOnline = online.containsKey(uid + "_pc");
        }
        if (old != null && old != session) {
            JSONObject k = new JSONObject(true);
            k.put("type", "kickout");
            k.put("code", 1);
            k.put("reason", "the same user logged in elsewhere");
            old.uid = null;
            old.write(k);
            old.close();
        }
        session.write(loginResp(0));
        if (kept != null) {
            JSONArray list = new JSONArray();
            for (String p : kept) {
                JSONObject m = new JSONObject(true);
                m.put("content", p);
                list.add(m);
            }
            session.write(dataLine(FROM_OFFLINE, list.toJSONString(), -1, null));
        }
        if (chats != null) {
            for (JSONObject c : chats) session.write(c);
        }
        if (uid.endsWith("_pc")) {
            if (old == null) pcState(uid, true);
        } else if (pcOnline) {
            session.write(dataLine(FROM_PUSH, pcPush(true), -1, null));
        }
    }

    /** The session's link is gone: takes it off line (if it still holds its uid). */
    private void leave(Session session) {
        String uid = session.uid;
        if (uid == null) return;
        synchronized (this) {
            if (online.get(uid) != session) return;
            online.remove(uid);
            session.uid = null;
        }
        if (uid.endsWith("_pc")) pcState(uid, false);
    }

    private void pcState(String pcUid, boolean on) {
        String phone = pcUid.substring(0, pcUid.length() - "_pc".length());
        Session s;
        synchronized (this) {
            s = online.get(phone);
        }
        if (s != null) s.write(dataLine(FROM_PUSH, pcPush(on), -1, null));
    }

    private static String pcPush(boolean on) {
        JSONObject p = new JSONObject(true);
        p.put("title", on ? "PC在线" : "PC离线");
        p.put("content", on ? "电脑端已上线" : "电脑端已下线");
        p.put("payload", "equipment_xline");
        return p.toJSONString();
    }

    private void relay(String from, String to, String data, int typeu, String fp) {
        if (to == null) return;
        List<String> targets = new ArrayList<>();
        if (to.endsWith("_g")) {
            for (String m : groupMembers.apply(to)) {
                if (!m.equals(from)) targets.add(m);
            }
        } else {
            targets.add(to);
        }
        if (typeu == TYPEU_CHAT) {
            try {
                JSONObject msg = JSON.parseObject(data);
                if (msg != null) chatStore.accept(msg);
            } catch (RuntimeException e) {
                // not a chat message object: relayed as it is, not stored
            }
        }
        JSONObject line = dataLine(from, data, typeu, fp);
        for (String t : targets) {
            Session s;
            synchronized (this) {
                s = online.get(t);
                if (s == null && typeu == TYPEU_CHAT) offlineChats.computeIfAbsent(t, k -> new ArrayList<>()).add(line);
            }
            if (s != null) s.write(line);
        }
    }

    private static JSONObject dataLine(String from, String data, int typeu, String fp) {
        JSONObject o = new JSONObject(true);
        o.put("type", "data");
        o.put("fp", fp == null ? UUID.randomUUID().toString() : fp);
        o.put("from", from);
        o.put("data", data == null ? "" : data);
        o.put("typeu", typeu);
        return o;
    }

    private static JSONObject loginResp(int code) {
        JSONObject o = new JSONObject(true);
        o.put("type", "login_resp");
        o.put("code", code);
        return o;
    }

    private static JSONObject error(int code, String msg) {
        JSONObject o = new JSONObject(true);
        o.put("type", "error");
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    // ---- test-only endpoints ----

    private Reply testLogin(Req req) {
        String uid = req.param("uid", "");
        TestSession s = new TestSession();
        synchronized (this) {
            testClients.put(uid, s);
        }
        handle(s, JSON.parseObject("{\"type\":\"login\"}").fluentPut("uid", uid));
        return Reply.text(s.uid != null ? "Suc" : "login_failed");
    }

    private TestSession testClient(String uid) {
        synchronized (this) {
            TestSession s = testClients.get(uid);
            return s != null && s.uid != null ? s : null;
        }
    }

    private Reply testLogout(Req req) {
        TestSession s = testClient(req.param("uid", ""));
        if (s == null) return Reply.text("not_online");
        leave(s);
        return Reply.text("Suc");
    }

    private Reply testSend(Req req) {
        TestSession s = testClient(req.param("from", ""));
        if (s == null) return Reply.text("not_online");
        String fp = UUID.randomUUID().toString();
        JSONObject o = new JSONObject(true);
        o.put("type", "data");
        o.put("fp", fp);
        o.put("to", req.param("to", ""));
        o.put("data", req.param("data", ""));
        o.put("typeu", Integer.parseInt(req.param("typeu", "-1")));
        handle(s, o);
        return Reply.text(fp);
    }

    private Reply testInbox(Req req) {
        TestSession s;
        synchronized (this) {
            s = testClients.get(req.param("uid", ""));
        }
        if (s == null) return Reply.json(new JSONArray());
        synchronized (s.inbox) {
            return Reply.json(new JSONArray(new ArrayList<>(s.inbox)));
        }
    }

    private Reply testPush(Req req) {
        boolean sent = push(req.param("to", ""), req.param("title", ""), req.param("content", ""), req.param("payload", ""));
        return Reply.text(sent ? "Suc" : "kept");
    }

    private Reply testKickout(Req req) {
        Session s;
        synchronized (this) {
            s = online.get(req.param("uid", ""));
        }
        if (s == null) return Reply.text("not_online");
        JSONObject k = new JSONObject(true);
        k.put("type", "kickout");
        k.put("code", Integer.parseInt(req.param("code", "2")));
        k.put("reason", req.param("reason", ""));
        s.write(k);
        leave(s);
        s.close();
        return Reply.text("Suc");
    }
}
