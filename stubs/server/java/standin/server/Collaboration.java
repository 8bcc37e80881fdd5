package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the backend's collaboration service (the '协作' tab): warning events
 * (archive/CreateEvent, GetEvent, GetMoreEvent, GetFinishEvent, GetMoreFinishEvent, ReviseEvent,
 * DeleteEvent) and case tracking (Main/GetTrackingEvents, GetMoreTrackingEvents,
 * SearchTrackingEvents, GetTrackingBriefData, SaveTrackingEvent, SetTrackingStatus,
 * DeleteTrackingEvent, GetTrackingTemplates, SaveTrackingTemplate, DeleteTrackingTemplate).
 * Everything lives in memory, per server instance.
 * <p>
 * Warning events are the app's Bean/Function/ScheduleTask: {id, status, ori_event_id, create_stp
 * (ms), end_stp, warning_stp ("yyyy-MM-dd HH:mm:ss"), phone (the owner), content, upper_name,
 * upper_phone (the creator), imgs (JSON array text of URLs)}. An event is finished (status 1) once
 * its end_stp has passed. is_cpoy is kept as it comes (a firm id, or -1); with a firm id, every other
 * member of that firm gets a copy of the event of their own (phone: the member, ori_event_id: the
 * creator's event, upper_*: the creator). Lists come
 * {@link #PAGE} at a time: ongoing ones by id (the next page: ids above start_at), finished ones
 * latest end first (the next page: end_stp before start_at). CreateEvent answers the new id as a
 * bare number; DeleteEvent "Suc"; ReviseEvent the event.
 * <p>
 * Tracking events are the app's Bean/Tracking/TrackingEvent (id, name, amount_in_dispute,
 * attorney_fees, firm_id, status 0 ongoing / 1 finished, creator_*, create_time, updater_*,
 * update_stp, nodes_json), listed by firm newest first, {@link #PAGE} at a time (the next page:
 * ids below last_id). SaveTrackingEvent stores event_data: a new one (empty id) gets an id,
 * create_time and update_stp; an existing one is saved only when its update_stp is the stored one,
 * else the reply is {code:"VERSION_CONFLICT", data: the stored event}. Templates (TrackingTemplate:
 * name, belongTo 0 official / firm id, trackingTemplateInfo = nodes JSON text): two official ones
 * ship here; a firm's are saved by SaveTrackingTemplate (same name and firm: replaced) and removed
 * by DeleteTrackingTemplate (name, firm_id).
 * <p>
 * Test-only endpoints: POST /test/PutEvent event (ScheduleTask JSON; no id: a new one) [the
 * event]; POST /test/PutTrackingEvent event (TrackingEvent JSON, stored as given; no id: a new one)
 * [the event]; GET /test/TrackingEvent id [the stored event, or "not_found"]; POST /test/OwnFirm
 * phone, firm_id [the account JSON]: gives the account that firm_id, a firm of its own that Team
 * does not list (trackings and templates are a firm's: this keeps one test's apart from
 * another's; /test/SetFirm joins one of Team's firms).
 */
public class Collaboration {

    /** Rows a list reply holds (FraTracking takes a page of 10 as "there may be more"). */
    static final int PAGE = 10;

    private final Map<Integer, JSONObject> events = new LinkedHashMap<>();
    private final Map<String, JSONObject> trackings = new LinkedHashMap<>();
    private final List<JSONObject> templates = new ArrayList<>();
    private final StandInServer server;
    private int nextEventId = 1;
    private long nextTrackingId = 1;

    Collaboration(StandInServer server) {
        this.server = server;
        String archive = StandInServer.API + "archive/";
        server.route(archive + "CreateEvent", this::createEvent);
        server.route(archive + "GetEvent", this::getEvent);
        server.route(archive + "GetMoreEvent", this::getMoreEvent);
        server.route(archive + "GetFinishEvent", this::getFinishEvent);
        server.route(archive + "GetMoreFinishEvent", this::getMoreFinishEvent);
        server.route(archive + "ReviseEvent", this::reviseEvent);
        server.route(archive + "DeleteEvent", this::deleteEvent);

        String main = StandInServer.API + "Main/";
        server.route(main + "GetTrackingEvents", this::getTrackingEvents);
        server.route(main + "GetMoreTrackingEvents", this::getMoreTrackingEvents);
        server.route(main + "SearchTrackingEvents", this::searchTrackingEvents);
        server.route(main + "GetTrackingBriefData", this::getTrackingBriefData);
        server.route(main + "SaveTrackingEvent", this::saveTrackingEvent);
        server.route(main + "SetTrackingStatus", this::setTrackingStatus);
        server.route(main + "DeleteTrackingEvent", this::deleteTrackingEvent);
        server.route(main + "GetTrackingTemplates", this::getTrackingTemplates);
        server.route(main + "SaveTrackingTemplate", this::saveTrackingTemplate);
        server.route(main + "DeleteTrackingTemplate", this::deleteTrackingTemplate);

        server.route("/test/PutEvent", this::testPutEvent);
        server.route("/test/PutTrackingEvent", this::testPutTrackingEvent);
        server.route("/test/TrackingEvent", this::testTrackingEvent);
        server.route("/test/OwnFirm", this::testOwnFirm);

        templates.add(template("民事诉讼", "立案", "举证期限", "开庭", "判决", "执行"));
        templates.add(template("劳动仲裁", "申请仲裁", "受理", "开庭", "裁决"));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static JSONObject template(String name, String... nodes) {
        JSONArray list = new JSONArray();
        for (String n : nodes) {
            JSONObject node = new JSONObject(true);
            node.put("id", UUID.randomUUID().toString());
            node.put("name", n);
            node.put("time", "");
            node.put("remark", "");
            node.put("finished", false);
            node.put("im_info", "");
            list.add(node);
        }
        JSONObject t = new JSONObject(true);
        t.put("name", name);
        t.put("belongTo", 0);
        t.put("trackingTemplateInfo", list.toJSONString());
        return t;
    }

    // ---- warning events ----

    /** The event with its status as of now: finished (1) once end_stp has passed. */
    private static JSONObject withStatus(JSONObject e) {
        String end = e.getString("end_stp");
        e.put("status", end != null && !end.isEmpty() && end.compareTo(now()) <= 0 ? 1 : 0);
        return e;
    }

    private List<JSONObject> eventsOf(String phone, int status) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : events.values()) {
            if (e.getString("phone").equals(phone) && withStatus(e).getIntValue("status") == status) out.add(e);
        }
        return out;
    }

    private static List<JSONObject> page(List<JSONObject> list) {
        return new ArrayList<>(list.subList(0, Math.min(PAGE, list.size())));
    }

    /** CreateEvent {upper_name, phone, end_stp, warning_stp, content, create_stp, is_cpoy, imgs} → the new id */
    private synchronized Reply createEvent(Req req) {
        JSONObject e = new JSONObject(true);
        e.put("id", nextEventId++);
        e.put("status", 0);
        e.put("ori_event_id", e.getIntValue("id"));
        e.put("create_stp", Long.parseLong(req.param("create_stp", "0")));
        e.put("end_stp", req.param("end_stp", ""));
        e.put("warning_stp", req.param("warning_stp", ""));
        e.put("phone", req.param("phone", ""));
        e.put("content", req.param("content", ""));
        e.put("upper_name", req.param("upper_name", ""));
        e.put("upper_phone", req.param("phone", ""));
        e.put("imgs", req.param("imgs", "[]"));
        e.put("is_cpoy", Integer.parseInt(req.param("is_cpoy", "-1")));
        events.put(e.getIntValue("id"), e);
        for (String member : server.accounts.phonesInFirm(e.getIntValue("is_cpoy"))) {
            if (member.equals(e.getString("phone"))) continue;
            JSONObject copy = new JSONObject(new LinkedHashMap<>(e));
            copy.put("id", nextEventId++);
            copy.put("phone", member);
            events.put(copy.getIntValue("id"), copy);
        }
        return Reply.text(String.valueOf(e.getIntValue("id")));
    }

    /** GetEvent {phone, type} → the first page of the phone's ongoing events, by id */
    private synchronized Reply getEvent(Req req) {
        return Reply.json(page(eventsOf(req.param("phone", ""), 0)));
    }

    /** GetMoreEvent {phone, type, start_at} → the next page: ongoing events with ids above start_at */
    private synchronized Reply getMoreEvent(Req req) {
        int after = Integer.parseInt(req.param("start_at", "0"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : eventsOf(req.param("phone", ""), 0)) {
            if (e.getIntValue("id") > after) out.add(e);
        }
        return Reply.json(page(out));
    }

    private List<JSONObject> finishedOf(String phone) {
        List<JSONObject> out = eventsOf(phone, 1);
        out.sort(Comparator.comparing((JSONObject e) -> e.getString("end_stp")).reversed());
        return out;
    }

    /** GetFinishEvent {phone} → the first page of the phone's finished events, latest end first */
    private synchronized Reply getFinishEvent(Req req) {
        return Reply.json(page(finishedOf(req.param("phone", ""))));
    }

    /** GetMoreFinishEvent {phone, start_at} → the next page: finished events that ended before start_at */
    private synchronized Reply getMoreFinishEvent(Req req) {
        String before = req.param("start_at", "");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : finishedOf(req.param("phone", ""))) {
            if (e.getString("end_stp").compareTo(before) < 0) out.add(e);
        }
        return Reply.json(page(out));
    }

    /** ReviseEvent {id, content, imgs} → the event | not_found */
    private synchronized Reply reviseEvent(Req req) {
        JSONObject e = events.get(Integer.parseInt(req.param("id", "0")));
        if (e == null) return Reply.text("not_found");
        e.put("content", req.param("content", ""));
        e.put("imgs", req.param("imgs", "[]"));
        return Reply.json(withStatus(e));
    }

    /** DeleteEvent {id} → Suc | not_found */
    private synchronized Reply deleteEvent(Req req) {
        return Reply.text(events.remove(Integer.parseInt(req.param("id", "0"))) != null ? "Suc" : "not_found");
    }

    // ---- case tracking ----

    private static long idOf(JSONObject t) {
        try {
            return Long.parseLong(t.getString("id"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The firm's trackings of the status (null: any), newest first. */
    private List<JSONObject> trackingsOf(int firmId, Integer status) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : trackings.values()) {
            if (t.getIntValue("firm_id") == firmId && (status == null || t.getIntValue("status") == status)) out.add(t);
        }
        out.sort(Comparator.comparingLong(Collaboration::idOf).reversed());
        return out;
    }

    /** GetTrackingEvents {firm_id, type} → the first page of the firm's trackings of that status */
    private synchronized Reply getTrackingEvents(Req req) {
        return Reply.json(page(trackingsOf(Integer.parseInt(req.param("firm_id", "0")), Integer.parseInt(req.param("type", "0")))));
    }

    /** GetMoreTrackingEvents {firm_id, type, last_id} → the next page: ids below last_id */
    private synchronized Reply getMoreTrackingEvents(Req req) {
        long last = Long.parseLong(req.param("last_id", "0"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : trackingsOf(Integer.parseInt(req.param("firm_id", "0")), Integer.parseInt(req.param("type", "0")))) {
            if (idOf(t) < last) out.add(t);
        }
        return Reply.json(page(out));
    }

    /** SearchTrackingEvents {firm_id, keyword, field (name | creator_name), status} → every match */
    private synchronized Reply searchTrackingEvents(Req req) {
        String field = "creator_name".equals(req.param("field")) ? "creator_name" : "name";
        String keyword = req.param("keyword", "");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : trackingsOf(Integer.parseInt(req.param("firm_id", "0")), Integer.parseInt(req.param("status", "0")))) {
            if (t.getString(field) != null && t.getString(field).contains(keyword)) out.add(t);
        }
        return Reply.json(out);
    }

    /** GetTrackingBriefData {firm_id} → every ongoing tracking of the firm */
    private synchronized Reply getTrackingBriefData(Req req) {
        return Reply.json(trackingsOf(Integer.parseInt(req.param("firm_id", "0")), 0));
    }

    /** SaveTrackingEvent {event_data} → the saved tracking | {code: VERSION_CONFLICT, data: the stored one} */
    private synchronized Reply saveTrackingEvent(Req req) {
        JSONObject given = JSON.parseObject(req.param("event_data", "{}"));
        String id = given.getString("id");
        JSONObject stored = id == null || id.isEmpty() ? null : trackings.get(id);
        if (stored == null) {
            JSONObject t = new JSONObject(true);
            t.putAll(given);
            t.put("id", String.valueOf(nextTrackingId++));
            t.put("status", 0);
            t.put("create_time", now());
            t.put("update_stp", now());
            trackings.put(t.getString("id"), t);
            return Reply.json(t);
        }
        if (!stored.getString("update_stp").equals(given.getString("update_stp"))) {
            JSONObject conflict = new JSONObject(true);
            conflict.put("code", "VERSION_CONFLICT");
            conflict.put("data", stored);
            return Reply.json(conflict);
        }
        for (String k : new String[]{"name", "amount_in_dispute", "attorney_fees", "updater_id", "updater_name", "nodes_json"}) {
            if (given.containsKey(k)) stored.put(k, given.get(k));
        }
        stored.put("update_stp", now());
        return Reply.json(stored);
    }

    /** SetTrackingStatus {id, status} → the tracking | not_found */
    private synchronized Reply setTrackingStatus(Req req) {
        JSONObject t = trackings.get(req.param("id", ""));
        if (t == null) return Reply.text("not_found");
        t.put("status", Integer.parseInt(req.param("status", "0")));
        return Reply.json(t);
    }

    /** DeleteTrackingEvent {id} → {code: Suc} | not_found */
    private synchronized Reply deleteTrackingEvent(Req req) {
        if (trackings.remove(req.param("id", "")) == null) return Reply.text("not_found");
        return Reply.json("{\"code\":\"Suc\"}");
    }

    /** GetTrackingTemplates {firm_id} → the official templates and the firm's */
    private synchronized Reply getTrackingTemplates(Req req) {
        int firm = Integer.parseInt(req.param("firm_id", "0"));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : templates) {
            if (t.getIntValue("belongTo") == 0 || t.getIntValue("belongTo") == firm) out.add(t);
        }
        return Reply.json(out);
    }

    /** SaveTrackingTemplate {template_data} → the template (one of the same name and firm is replaced) */
    private synchronized Reply saveTrackingTemplate(Req req) {
        JSONObject t = JSON.parseObject(req.param("template_data", "{}"));
        templates.removeIf(o -> o.getIntValue("belongTo") == t.getIntValue("belongTo")
                && o.getIntValue("belongTo") != 0 && o.getString("name").equals(t.getString("name")));
        templates.add(t);
        return Reply.json(t);
    }

    /** DeleteTrackingTemplate {name, firm_id} → {code: Suc} | not_found (official templates stay) */
    private synchronized Reply deleteTrackingTemplate(Req req) {
        int firm = Integer.parseInt(req.param("firm_id", "0"));
        boolean removed = firm != 0 && templates.removeIf(o -> o.getIntValue("belongTo") == firm
                && o.getString("name").equals(req.param("name")));
        return removed ? Reply.json("{\"code\":\"Suc\"}") : Reply.text("not_found");
    }

    // ---- test-only endpoints ----

    private synchronized Reply testPutEvent(Req req) {
        JSONObject e = JSON.parseObject(req.param("event", "{}"));
        if (e.getIntValue("id") == 0) e.put("id", nextEventId++);
        nextEventId = Math.max(nextEventId, e.getIntValue("id") + 1);
        events.put(e.getIntValue("id"), e);
        return Reply.json(withStatus(e));
    }

    private synchronized Reply testPutTrackingEvent(Req req) {
        JSONObject t = JSON.parseObject(req.param("event", "{}"), com.alibaba.fastjson.parser.Feature.OrderedField);
        if (t.getString("id") == null || t.getString("id").isEmpty()) t.put("id", String.valueOf(nextTrackingId++));
        nextTrackingId = Math.max(nextTrackingId, idOf(t) + 1);
        trackings.put(t.getString("id"), t);
        return Reply.json(t);
    }

    private Reply testOwnFirm(Req req) {
        Accounts.User u = server.accounts.user(req.param("phone"));
        if (u == null) return Reply.text(Accounts.ACCOUNT_DOES_NOT_EXIST);
        synchronized (server.accounts) {
            u.setFirm_id(Integer.parseInt(req.param("firm_id", "0")));
        }
        return Reply.json(u);
    }

    private synchronized Reply testTrackingEvent(Req req) {
        JSONObject t = trackings.get(req.param("id", ""));
        return t == null ? Reply.text("not_found") : Reply.json(t);
    }
}
