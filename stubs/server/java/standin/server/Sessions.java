package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the backend's agent chat sessions (form POSTs, as Encapsulation.MyHttp and the agent
 * tab send them); kept in memory, per server instance. (The user's cloud knowledge, UploadKn and
 * DownloadKn, is {@link UserSettings}'.)
 * <ul>
 *   <li>insertRequest {session_id, s_id (the user's phone), ask, answer, client_no} [Suc]: adds the
 *   turn to the session (made on its first turn, its summary the first ask without its
 *   [ActionData:…] tags, at most 30 characters); the session's stp becomes now.</li>
 *   <li>getSessionList {s_id, page (from 1), pageSize} [{list:[{session_id, summary, stp
 *   "yyyy-MM-dd HH:mm:ss", client_no}], totalPages}]: the user's sessions, newest first.</li>
 *   <li>getRequestBySessionID {session_id} [{history:[{ask, answer}]}], oldest first; an unknown
 *   session has an empty history.</li>
 *   <li>deleteSession {session_id} [Suc | no_session].</li>
 *   <li>updateSessionMemory {session_id, ...} [Suc | no_session]: keeps the fields given with the
 *   session.</li>
 * </ul>
 */
public class Sessions {

    /** One chat session of a user. */
    private static final class Session {
        final String id;
        final String owner;
        String summary = "";
        String clientNo = "";
        long stp;
        final List<String[]> turns = new ArrayList<>();
        final Map<String, String> memory = new LinkedHashMap<>();

        Session(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    private final Map<String, Session> sessions = new LinkedHashMap<>();

    Sessions(StandInServer server) {
        String main = StandInServer.API + "Main/";
        server.route(main + "insertRequest", this::insertRequest);
        server.route(main + "getSessionList", this::getSessionList);
        server.route(main + "getRequestBySessionID", this::getRequestBySessionId);
        server.route(main + "deleteSession", this::deleteSession);
        server.route(main + "updateSessionMemory", this::updateSessionMemory);
    }

    private synchronized Reply insertRequest(Req req) {
        String id = req.param("session_id", "");
        if (id.isEmpty()) return Reply.text("Err:session_id is required");
        Session s = sessions.get(id);
        if (s == null) {
            s = new Session(id, req.param("s_id", ""));
            String first = req.param("ask", "").replaceAll("(?s)\\[ActionData:.*", "").trim();
            s.summary = first.length() > 30 ? first.substring(0, 30) : first;
            s.clientNo = req.param("client_no", "");
            sessions.put(id, s);
        }
        s.turns.add(new String[]{req.param("ask", ""), req.param("answer", "")});
        s.stp = System.currentTimeMillis();
        return Reply.text("Suc");
    }

    private synchronized Reply getSessionList(Req req) {
        String owner = req.param("s_id", "");
        int page = Math.max(1, parse(req.param("page"), 1));
        int size = Math.max(1, parse(req.param("pageSize"), 20));
        List<Session> mine = new ArrayList<>();
        for (Session s : sessions.values()) if (s.owner.equals(owner)) mine.add(s);
        mine.sort((a, b) -> Long.compare(b.stp, a.stp));
        JSONArray list = new JSONArray();
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int i = (page - 1) * size; i < mine.size() && i < page * size; i++) {
            Session s = mine.get(i);
            JSONObject o = new JSONObject(true);
            o.put("session_id", s.id);
            o.put("summary", s.summary);
            o.put("stp", f.format(new Date(s.stp)));
            o.put("client_no", s.clientNo);
            list.add(o);
        }
        JSONObject o = new JSONObject(true);
        o.put("list", list);
        o.put("totalPages", (mine.size() + size - 1) / size);
        return Reply.json(o.toJSONString());
    }

    private synchronized Reply getRequestBySessionId(Req req) {
        Session s = sessions.get(req.param("session_id", ""));
        JSONArray history = new JSONArray();
        if (s != null) {
            for (String[] t : s.turns) {
                JSONObject o = new JSONObject(true);
                o.put("ask", t[0]);
                o.put("answer", t[1]);
                history.add(o);
            }
        }
        JSONObject o = new JSONObject(true);
        o.put("history", history);
        return Reply.json(o.toJSONString());
    }

    private synchronized Reply deleteSession(Req req) {
        return Reply.text(sessions.remove(req.param("session_id", "")) != null ? "Suc" : "no_session");
    }

    private synchronized Reply updateSessionMemory(Req req) {
        Session s = sessions.get(req.param("session_id", ""));
        if (s == null) return Reply.text("no_session");
        s.memory.putAll(req.form);
        return Reply.text("Suc");
    }

    private static int parse(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
