package net.x52im.mobileimsdk.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.x52im.mobileimsdk.android.conf.ConfigEntity;
import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.android.event.ChatMessageEvent;
import net.x52im.mobileimsdk.android.event.MessageQoSEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the IM client SDK (MobileIMSDK's Android client; not served by any registry): a
 * small IM client with the members the app calls. It keeps one TCP link to the IM server at
 * ConfigEntity.serverIP : ConfigEntity.serverPort (read at each login) and hands what arrives to
 * the listeners set here, on the main thread.
 *
 * <h3>Protocol (the IM server stand-in speaks the same)</h3>
 * One JSON object per line, UTF-8, each line ended by "\n", both ways over one TCP connection.
 * Every object has a "type" field.
 * <p>Client to server:</p>
 * <ul>
 * <li>{"type":"login","uid":"13800000000","token":"1951","extra":"Android"} — the first line after
 *     connecting (LocalDataSender.SendLoginDataAsync).</li>
 * <li>{"type":"data","fp":"&lt;uuid&gt;","to":"&lt;user id&gt;","data":"&lt;text&gt;","typeu":1001} — a message
 *     for another user; typeu is -1 when the sender gives none (LocalDataSender.SendCommonDataAsync).
 *     Only sent after a successful login.</li>
 * <li>{"type":"logout"} — the client closes the connection right after it.</li>
 * </ul>
 * <p>Server to client:</p>
 * <ul>
 * <li>{"type":"login_resp","code":0} — answer to "login": 0 = logged in, any other number is an
 *     error code (the server then closes the connection). The app's login token is fixed, so the
 *     server checks only that uid is not empty.</li>
 * <li>{"type":"ack","fp":"&lt;uuid&gt;"} — the server took the "data" line with that fingerprint
 *     (it answers every "data" line with one).</li>
 * <li>{"type":"data","fp":"&lt;uuid&gt;","from":"&lt;user id&gt;","data":"&lt;text&gt;","typeu":1001} — a message
 *     for the logged-in user: the server forwards a client's "data" line to every connection
 *     logged in as "to", with "from" = the sender's uid and the same fp, data and typeu. The app
 *     treats from "1" as a system push (data = a Push JSON object) and from "0" as the list of
 *     offline pushes (data = a JSON array of OfflinePushMsg), typeu 1001 as a chat message
 *     (data = a CCIMMsg JSON object), and anything else as text or a file URL from the PC client.</li>
 * <li>{"type":"error","code":N,"msg":"..."} — an error the server reports.</li>
 * <li>{"type":"kickout","code":1,"reason":"..."} — the user is sent off line (code 1: the same
 *     uid logged in elsewhere; 2: forced off line by the server); the server then closes the
 *     connection.</li>
 * </ul>
 * When the server is not running, a login ends with onLoginResponse(CODE_CONNECT_FAILED) and the
 * sender's callback gets the same code; sending without a logged-in link returns
 * CODE_NOT_LOGGED_IN. Nothing is retried on its own.
 */
public class ClientCoreSDK {
    private final static String TAG = ClientCoreSDK.class.getSimpleName();

    /** Done. */
    public static final int CODE_OK = 0;
    /** init() has not been called (or release() was). */
    public static final int CODE_NOT_INITIALIZED = 201;
    /** The server could not be reached. */
    public static final int CODE_CONNECT_FAILED = 202;
    /** There is no logged-in link to send on. */
    public static final int CODE_NOT_LOGGED_IN = 203;
    /** Writing to the link failed. */
    public static final int CODE_SEND_FAILED = 204;
    /** The logged-in link broke (onLinkClose). */
    public static final int CODE_LINK_BROKEN = 205;

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static ClientCoreSDK instance = null;

    private volatile boolean initialized = false;
    private volatile boolean connectedToServer = false;

    private Socket socket = null;
    private Writer writer = null;
    private final Set<String> unackedFingerPrints = new LinkedHashSet<>();

    private ChatBaseEvent chatBaseEvent = null;
    private ChatMessageEvent chatMessageEvent = null;
    private MessageQoSEvent messageQoSEvent = null;

    public static synchronized ClientCoreSDK getInstance() {
        if (instance == null)
            instance = new ClientCoreSDK();
        return instance;
    }

    private ClientCoreSDK() {
    }

    public void init() {
        initialized = true;
    }

    /**
     * Closes the link (without onLinkClose) and leaves the SDK uninitialised until init() again.
     */
    public void release() {
        closeLink();
        initialized = false;
    }

    /**
     * True while the link is open and logged in.
     */
    public boolean isConnectedToServer() {
        return connectedToServer;
    }

    public void setChatBaseEvent(ChatBaseEvent chatBaseEvent) {
        this.chatBaseEvent = chatBaseEvent;
    }

    public void setChatMessageEvent(ChatMessageEvent chatMessageEvent) {
        this.chatMessageEvent = chatMessageEvent;
    }

    public void setMessageQoSEvent(MessageQoSEvent messageQoSEvent) {
        this.messageQoSEvent = messageQoSEvent;
    }

    /**
     * Opens a new link to the server (closing an old one) and starts reading it. On failure the
     * ChatBaseEvent hears onLoginResponse with the code, which is also returned. Blocks: call it
     * off the main thread.
     */
    public int openLink() {
        if (!initialized)
            return CODE_NOT_INITIALIZED;
        closeLink();
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(ConfigEntity.serverIP, ConfigEntity.serverPort), CONNECT_TIMEOUT_MS);
            Writer w = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
            BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            synchronized (this) {
                socket = s;
                writer = w;
            }
            Thread t = new Thread(() -> readLoop(s, r), "IM-link-reader");
            t.setDaemon(true);
            t.start();
            return CODE_OK;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "IM服务器连接失败：" + ConfigEntity.serverIP + ":" + ConfigEntity.serverPort + " " + e);
            try {
                s.close();
            } catch (IOException ignored) {
            }
            onMain(() -> {
                if (chatBaseEvent != null) chatBaseEvent.onLoginResponse(CODE_CONNECT_FAILED);
            });
            return CODE_CONNECT_FAILED;
        }
    }

    /**
     * Writes one protocol line on the open link. A "data" line's fingerprint is kept until the
     * server acknowledges it.
     */
    public int send(JSONObject line) {
        Writer w;
        synchronized (this) {
            w = writer;
        }
        if (w == null)
            return CODE_NOT_LOGGED_IN;
        String fp = line.optString("fp", null);
        try {
            synchronized (w) {
                w.write(line.toString());
                w.write('\n');
                w.flush();
            }
            if (fp != null) {
                synchronized (unackedFingerPrints) {
                    unackedFingerPrints.add(fp);
                }
            }
            return CODE_OK;
        } catch (IOException e) {
            Log.w(TAG, "IM数据发送失败：" + e);
            return CODE_SEND_FAILED;
        }
    }

    /**
     * Closes the open link on purpose (no onLinkClose). Unacknowledged messages are reported lost.
     */
    public void closeLink() {
        closeLink(null);
    }

    private void closeLink(Socket only) {
        Socket s;
        synchronized (this) {
            if (socket == null || (only != null && socket != only))
                return;
            s = socket;
            socket = null;
            writer = null;
            connectedToServer = false;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        reportLost();
    }

    private void readLoop(Socket s, BufferedReader r) {
        try {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                try {
                    handleLine(s, new JSONObject(line));
                } catch (JSONException e) {
                    Log.w(TAG, "IM服务器数据无法解析：" + line);
                }
            }
        } catch (IOException ignored) {
            // closed here or by the server
        }
        boolean wasLoggedIn;
        synchronized (this) {
            if (socket != s)
                return; // closed on purpose
            wasLoggedIn = connectedToServer;
        }
        closeLink(s);
        if (wasLoggedIn) {
            onMain(() -> {
                if (chatBaseEvent != null) chatBaseEvent.onLinkClose(CODE_LINK_BROKEN);
            });
        }
    }

    private void handleLine(Socket s, JSONObject o) {
        switch (o.optString("type")) {
            case "login_resp": {
                int code = o.optInt("code", CODE_CONNECT_FAILED);
                synchronized (this) {
                    if (socket == s) connectedToServer = (code == CODE_OK);
                }
                onMain(() -> {
                    if (chatBaseEvent != null) chatBaseEvent.onLoginResponse(code);
                });
                break;
            }
            case "data": {
                String fp = o.optString("fp", "");
                String from = o.optString("from", "");
                String data = o.optString("data", "");
                int typeu = o.optInt("typeu", -1);
                onMain(() -> {
                    if (chatMessageEvent != null) chatMessageEvent.onRecieveMessage(fp, from, data, typeu);
                });
                break;
            }
            case "ack": {
                String fp = o.optString("fp", "");
                boolean known;
                synchronized (unackedFingerPrints) {
                    known = unackedFingerPrints.remove(fp);
                }
                if (known) {
                    onMain(() -> {
                        if (messageQoSEvent != null) messageQoSEvent.messagesBeReceived(fp);
                    });
                }
                break;
            }
            case "error": {
                int code = o.optInt("code", -1);
                String msg = o.optString("msg", "");
                onMain(() -> {
                    if (chatMessageEvent != null) chatMessageEvent.onErrorResponse(code, msg);
                });
                break;
            }
            case "kickout": {
                PKickoutInfo info = new PKickoutInfo(o.optInt("code", -1), o.optString("reason", ""));
                closeLink(s);
                onMain(() -> {
                    if (chatBaseEvent != null) chatBaseEvent.onKickout(info);
                });
                break;
            }
            default:
                Log.w(TAG, "IM服务器数据类型未知：" + o);
        }
    }

    private void reportLost() {
        List<String> lost;
        synchronized (unackedFingerPrints) {
            if (unackedFingerPrints.isEmpty()) return;
            lost = new ArrayList<>(unackedFingerPrints);
            unackedFingerPrints.clear();
        }
        onMain(() -> {
            if (messageQoSEvent != null) messageQoSEvent.messagesLost(lost);
        });
    }

    private void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
