package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the backend's IM and team services: the Constant.java URLs under Im/
 * (GetChatHistory, GetConversations, GetGroups, CreateGroup, AddGroupMembers, RenameGroup,
 * QuitGroup) and under Main/ (GetFirmMember, ShowALLFirmInfo, ApplyChangeFirm, ChangeUserFirm,
 * GetLinkmanMsg, GetMoreLinkmanMsg, DealAddFriendApply), as far as the app calls them
 * (GetOfflineChatMsg and GetFriendInfo are not called). Form POSTs; the replies are what the
 * callers match: JSON, or a plain string such as "Suc".
 * <p>
 * Kept in memory, per server instance:
 * <ul>
 *   <li>Chat messages: each chat message (typeu 1001) that {@link ImServer} relays, as the app's
 *   CCIMMsg JSON; a message without conversation_id gets the app's: the group id for a "_g"
 *   receiver, else the two phones with the larger number first (IMManger.GetUserABConversationID).</li>
 *   <li>Groups: id "NNNN_g", name, owner, members (phones with names).</li>
 *   <li>Firms: the three of {@link #FIRMS}; capacity is the number of places left. A firm with a
 *   super account (super_acct) takes members by application: ApplyChangeFirm leaves a join request
 *   (LinkmanMsg type 0, sword "FIRMID*note") for its super account, who accepts or refuses it with
 *   ChangeUserFirm; a firm without one takes an applicant at once. Firm membership is the
 *   account's firm_id (Accounts), with a title kept here.</li>
 *   <li>Contact messages (LinkmanMsg): join requests, friend requests (type 1, made only by tests)
 *   and notices (type 2, e.g. the answer to a request). A request that has been dealt with is
 *   gone from the lists.</li>
 * </ul>
 * Test-only endpoints:
 * <ul>
 *   <li>POST /test/SetFirm phone, firm_id, title, super ("1": the firm's super account, and the
 *   account's is_super_acc = 1) [the account JSON | account_does_not_exist]</li>
 *   <li>POST /test/LinkmanMsg type, sphone, sname, tophone, sword [the message JSON]</li>
 * </ul>
 */
public class Team {

    /** GetChatHistory's page: the latest messages before before_stp, oldest first. */
    public static final int HISTORY_PAGE = 20;
    /** GetLinkmanMsg / GetMoreLinkmanMsg page, newest first. */
    public static final int LINKMAN_PAGE = 10;

    /** The firms that the server ships: firm_id, firm_name, capacity, super_acct. */
    static final Object[][] FIRMS = {
            {1, "正衡律师事务所", 30, "13900000001"},
            {2, "明德律师事务所", 10, ""},
            {3, "致远律师事务所", 0, "13900000003"},
    };

    private static final class Group {
        String id, name, owner;
        final Map<String, String> members = new LinkedHashMap<>(); // phone -> name
    }

    private final Accounts accounts;
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> firms = new LinkedHashMap<>();
    private final Map<String, String> titles = new LinkedHashMap<>();
    private final List<JSONObject> linkmanMsgs = new ArrayList<>();
    private final Map<String, Set<String>> friends = new LinkedHashMap<>();
    private int nextGroup = 1001;
    private int nextLinkmanId = 1;

    Team(StandInServer server, Accounts accounts, ImServer im) {
        this.accounts = accounts;
        for (Object[] f : FIRMS) {
            JSONObject o = new JSONObject(true);
            o.put("firm_id", f[0]);
            o.put("firm_name", f[1]);
            o.put("capacity", f[2]);
            o.put("super_acct", f[3]);
            o.put("logo_url", "");
            firms.put((Integer) f[0], o);
        }
        im.joinTeam(this::groupMembers, this::storeChat);
        String api = StandInServer.API + "Im/";
        server.route(api + "GetChatHistory", this::getChatHistory);
        server.route(api + "GetConversations", this::getConversations);
        server.route(api + "GetGroups", this::getGroups);
        server.route(api + "CreateGroup", this::createGroup);
        server.route(api + "AddGroupMembers", this::addGroupMembers);
        server.route(api + "RenameGroup", this::renameGroup);
        server.route(api + "QuitGroup", this::quitGroup);
        String main = StandInServer.API + "Main/";
        server.route(main + "GetFirmMember", this::getFirmMember);
        server.route(main + "ShowALLFirmInfo", this::showAllFirmInfo);
        server.route(main + "ApplyChangeFirm", this::applyChangeFirm);
        server.route(main + "ChangeUserFirm", this::changeUserFirm);
        server.route(main + "GetLinkmanMsg", this::getLinkmanMsg);
        server.route(main + "GetMoreLinkmanMsg", this::getMoreLinkmanMsg);
        server.route(main + "DealAddFriendApply", this::dealAddFriendApply);
        server.route("/test/SetFirm", this::testSetFirm);
        server.route("/test/LinkmanMsg", this::testLinkmanMsg);
    }

    // ---- chat messages (from ImServer) ----

    private synchronized Collection<String> groupMembers(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? new ArrayList<>() : new ArrayList<>(g.members.keySet());
    }

    private synchronized void storeChat(JSONObject msg) {
        String conv = msg.getString("conversation_id");
        if (conv == null || conv.isEmpty()) {
            String to = msg.getString("toid"), sid = msg.getString("sid");
            if (to == null || sid == null) return;
            msg.put("conversation_id", to.endsWith("_g") ? to : pairId(sid, to));
        }
        if (msg.getLongValue("stp") == 0) msg.put("stp", System.currentTimeMillis());
        messages.add(msg);
    }

    /** IMManger.GetUserABConversationID: the numerically larger phone first. */
    static String pairId(String a, String b) {
        try {
            return Long.parseLong(a) > Long.parseLong(b) ? a + b : b + a;
        } catch (NumberFormatException e) {
            return a.compareTo(b) > 0 ? a + b : b + a;
        }
    }

    private boolean takesPart(String phone, JSONObject m) {
        String conv = m.getString("conversation_id");
        if (conv.endsWith("_g")) {
            Group g = groups.get(conv);
            return g != null && g.members.containsKey(phone);
        }
        return phone.equals(m.getString("sid")) || phone.equals(m.getString("toid"));
    }

    /** GetChatHistory {phone, conversation_id, type, before_stp} → JSON array of CCIMMsg, oldest first */
    private synchronized Reply getChatHistory(Req req) {
        String conv = req.param("conversation_id", "");
        String before = req.param("before_stp", "");
        long limit = before.isEmpty() ? Long.MAX_VALUE : Long.parseLong(before.trim());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject m : messages) {
            if (conv.equals(m.getString("conversation_id")) && m.getLongValue("stp") < limit) found.add(m);
        }
        found.sort((a, b) -> Long.compare(a.getLongValue("stp"), b.getLongValue("stp")));
        return Reply.json(new JSONArray(new ArrayList<>(found.subList(Math.max(0, found.size() - HISTORY_PAGE), found.size()))));
    }

    /**
     * GetConversations {phone, type} → JSON array, newest first, one a conversation the phone takes
     * part in: its last message's conversation_id, msg_type, sid, sname, toid, toname, content,
     * stp, and unread (0: the server keeps no read state; messages reach the app live or at login)
     */
    private synchronized Reply getConversations(Req req) {
        String phone = req.param("phone", "");
        Map<String, JSONObject> last = new LinkedHashMap<>();
        for (JSONObject m : messages) {
            if (!takesPart(phone, m)) continue;
            JSONObject prev = last.get(m.getString("conversation_id"));
            if (prev == null || m.getLongValue("stp") >= prev.getLongValue("stp")) last.put(m.getString("conversation_id"), m);
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : last.values()) {
            JSONObject c = new JSONObject(true);
            for (String k : new String[]{"conversation_id", "msg_type", "sid", "sname", "toid", "toname", "content", "stp"}) {
                c.put(k, m.get(k));
            }
            c.put("unread", 0);
            out.add(c);
        }
        out.sort((a, b) -> Long.compare(b.getLongValue("stp"), a.getLongValue("stp")));
        return Reply.json(new JSONArray(new ArrayList<>(out)));
    }

    // ---- groups ----

    private JSONObject groupJson(Group g) {
        JSONObject o = new JSONObject(true);
        o.put("group_id", g.id);
        o.put("group_name", g.name);
        o.put("owner_phone", g.owner);
        JSONArray ms = new JSONArray();
        for (Map.Entry<String, String> e : g.members.entrySet()) {
            ms.add(new JSONObject(true).fluentPut("phone", e.getKey()).fluentPut("name", e.getValue()));
        }
        o.put("members", ms);
        return o;
    }

    /** GetGroups {phone} → JSON array of {group_id, group_name, owner_phone, members} that the phone is in */
    private synchronized Reply getGroups(Req req) {
        String phone = req.param("phone", "");
        JSONArray out = new JSONArray();
        for (Group g : groups.values()) {
            if (g.members.containsKey(phone)) out.add(groupJson(g));
        }
        return Reply.json(out);
    }

    private void addMembers(Group g, String membersJson) {
        JSONArray ms = JSON.parseArray(membersJson == null || membersJson.isEmpty() ? "[]" : membersJson);
        for (int i = 0; i < ms.size(); i++) {
            JSONObject m = ms.getJSONObject(i);
            String phone = m.getString("phone");
            if (phone != null && !phone.isEmpty()) g.members.put(phone, m.getString("name") == null ? "" : m.getString("name"));
        }
    }

    /** CreateGroup {group_name, owner_phone, members: JSON array of {phone, name}} → the group {group_id, group_name, ...} | Err:reason */
    private synchronized Reply createGroup(Req req) {
        String name = req.param("group_name", "");
        String owner = req.param("owner_phone", "");
        if (name.isEmpty() || owner.isEmpty()) return Reply.text("Err:group_name and owner_phone are needed");
        Group g = new Group();
        g.id = (nextGroup++) + "_g";
        g.name = name;
        g.owner = owner;
        Accounts.User u = accounts.user(owner);
        g.members.put(owner, u == null ? "" : u.getName());
        addMembers(g, req.param("members"));
        groups.put(g.id, g);
        return Reply.json(groupJson(g));
    }

    /** AddGroupMembers {group_id, members: JSON array of {phone, name}} → Suc | Err:no_such_group */
    private synchronized Reply addGroupMembers(Req req) {
        Group g = groups.get(req.param("group_id", ""));
        if (g == null) return Reply.text("Err:no_such_group");
        addMembers(g, req.param("members"));
        return Reply.text("Suc");
    }

    /** RenameGroup {group_id, group_name, phone} → {group_id, group_name} | Err:no_such_group | Err:not_member */
    private synchronized Reply renameGroup(Req req) {
        Group g = groups.get(req.param("group_id", ""));
        if (g == null) return Reply.text("Err:no_such_group");
        if (!g.members.containsKey(req.param("phone", ""))) return Reply.text("Err:not_member");
        g.name = req.param("group_name", g.name);
        JSONObject o = new JSONObject(true);
        o.put("group_id", g.id);
        o.put("group_name", g.name);
        return Reply.json(o);
    }

    /** QuitGroup {group_id, phone} → Suc | Err:no_such_group (the group goes when its last member leaves) */
    private synchronized Reply quitGroup(Req req) {
        Group g = groups.get(req.param("group_id", ""));
        if (g == null) return Reply.text("Err:no_such_group");
        g.members.remove(req.param("phone", ""));
        if (g.members.isEmpty()) groups.remove(g.id);
        return Reply.text("Suc");
    }

    // ---- firms ----

    /** GetFirmMember {firm_id} → JSON array of ColleagueInfo {phone, name, title} (firm 0, no firm: none) */
    private synchronized Reply getFirmMember(Req req) {
        int firm = parseInt(req.param("firm_id"));
        JSONArray out = new JSONArray();
        if (firm == 0) return Reply.json(out);
        for (String phone : titles.keySet()) {
            Accounts.User u = accounts.user(phone);
            if (u == null || u.getFirm_id() != firm) continue;
            JSONObject o = new JSONObject(true);
            o.put("phone", phone);
            o.put("name", u.getName());
            o.put("title", titles.get(phone));
            out.add(o);
        }
        return Reply.json(out);
    }

    /** ShowALLFirmInfo (GET) → JSON array of FirmInfo {firm_id, firm_name, capacity, super_acct, logo_url} */
    private synchronized Reply showAllFirmInfo(Req req) {
        return Reply.json(new JSONArray(new ArrayList<>(firms.values())));
    }

    /**
     * ApplyChangeFirm {phone, to_firm_id, sword} → the account JSON (joined at once: the firm has no
     * super account) | capacity==0 | Suc (a join request went to the super account) | AreadyApply |
     * Err:reason
     */
    private synchronized Reply applyChangeFirm(Req req) {
        String phone = req.param("phone", "");
        Accounts.User u = accounts.user(phone);
        JSONObject firm = firms.get(parseInt(req.param("to_firm_id")));
        if (u == null) return Reply.text("Err:" + Accounts.ACCOUNT_DOES_NOT_EXIST);
        if (firm == null) return Reply.text("Err:no_such_firm");
        if (firm.getIntValue("capacity") <= 0) return Reply.text("capacity==0");
        String superAcct = firm.getString("super_acct");
        if (superAcct.isEmpty()) {
            join(u, firm, "律师");
            return Reply.json(u);
        }
        String prefix = firm.getIntValue("firm_id") + "*";
        for (JSONObject m : linkmanMsgs) {
            if (m.getIntValue("type") == 0 && phone.equals(m.getString("sphone")) && m.getString("sword").startsWith(prefix)) {
                return Reply.text("AreadyApply");
            }
        }
        linkmanMsg(0, phone, u.getName(), superAcct, prefix + req.param("sword", ""));
        return Reply.text("Suc");
    }

    /**
     * ChangeUserFirm {id, phone, to_firm_id, opt: y | n} (the super account answers a join
     * request) → Suc | capacity==0 | Err:reason. The applicant gets a notice either way.
     */
    private synchronized Reply changeUserFirm(Req req) {
        JSONObject msg = linkman(parseInt(req.param("id")));
        Accounts.User u = accounts.user(req.param("phone", ""));
        JSONObject firm = firms.get(parseInt(req.param("to_firm_id")));
        if (msg == null || msg.getIntValue("type") != 0) return Reply.text("Err:no_such_apply");
        if (u == null || firm == null) return Reply.text("Err:no_such_user_or_firm");
        String firmName = firm.getString("firm_name");
        if ("y".equals(req.param("opt"))) {
            if (firm.getIntValue("capacity") <= 0) return Reply.text("capacity==0");
            join(u, firm, "律师");
            linkmanMsg(2, msg.getString("tophone"), nameOf(msg.getString("tophone")), u.getPhone(), "您已加入" + firmName);
        } else {
            linkmanMsg(2, msg.getString("tophone"), nameOf(msg.getString("tophone")), u.getPhone(), firmName + "拒绝了您的加入申请");
        }
        linkmanMsgs.remove(msg);
        return Reply.text("Suc");
    }

    private void join(Accounts.User u, JSONObject firm, String title) {
        JSONObject old = firms.get(u.getFirm_id());
        if (old == firm) return;
        if (old != null) old.put("capacity", old.getIntValue("capacity") + 1);
        firm.put("capacity", firm.getIntValue("capacity") - 1);
        u.setFirm_id(firm.getIntValue("firm_id"));
        titles.put(u.getPhone(), title);
    }

    // ---- contact messages ----

    private JSONObject linkmanMsg(int type, String sphone, String sname, String tophone, String sword) {
        JSONObject m = new JSONObject(true);
        m.put("id", nextLinkmanId++);
        m.put("type", type);
        m.put("sphone", sphone);
        m.put("sname", sname == null ? "" : sname);
        m.put("tophone", tophone);
        m.put("sword", sword == null ? "" : sword);
        m.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
        linkmanMsgs.add(m);
        return m;
    }

    private JSONObject linkman(int id) {
        for (JSONObject m : linkmanMsgs) {
            if (m.getIntValue("id") == id) return m;
        }
        return null;
    }

    private String nameOf(String phone) {
        Accounts.User u = accounts.user(phone);
        return u == null ? "" : u.getName();
    }

    private Reply linkmanPage(String phone, int below) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = linkmanMsgs.size() - 1; i >= 0 && out.size() < LINKMAN_PAGE; i--) {
            JSONObject m = linkmanMsgs.get(i);
            if (phone.equals(m.getString("tophone")) && m.getIntValue("id") < below) out.add(m);
        }
        return Reply.json(new JSONArray(new ArrayList<>(out)));
    }

    /** GetLinkmanMsg {phone} → JSON array of LinkmanMsg for the phone, newest (highest id) first, one page */
    private synchronized Reply getLinkmanMsg(Req req) {
        return linkmanPage(req.param("phone", ""), Integer.MAX_VALUE);
    }

    /** GetMoreLinkmanMsg {phone, start_at: the last id shown} → the next page, ids below start_at */
    private synchronized Reply getMoreLinkmanMsg(Req req) {
        return linkmanPage(req.param("phone", ""), parseInt(req.param("start_at")));
    }

    /** DealAddFriendApply {id, opt: y | n} → Suc | Err:no_such_apply (y: the two become friends; the sender gets a notice) */
    private synchronized Reply dealAddFriendApply(Req req) {
        JSONObject msg = linkman(parseInt(req.param("id")));
        if (msg == null || msg.getIntValue("type") != 1) return Reply.text("Err:no_such_apply");
        String from = msg.getString("sphone"), to = msg.getString("tophone");
        boolean yes = "y".equals(req.param("opt"));
        if (yes) {
            friends.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
            friends.computeIfAbsent(to, k -> new LinkedHashSet<>()).add(from);
        }
        linkmanMsg(2, to, nameOf(to), from, nameOf(to) + (yes ? "同意了您的好友申请" : "拒绝了您的好友申请"));
        linkmanMsgs.remove(msg);
        return Reply.text("Suc");
    }

    // ---- test-only endpoints ----

    private synchronized Reply testSetFirm(Req req) {
        Accounts.User u = accounts.user(req.param("phone"));
        if (u == null) return Reply.text(Accounts.ACCOUNT_DOES_NOT_EXIST);
        JSONObject firm = firms.get(parseInt(req.param("firm_id")));
        if (firm == null) return Reply.text("Err:no_such_firm");
        join(u, firm, req.param("title", "律师"));
        if ("1".equals(req.param("super"))) {
            firm.put("super_acct", u.getPhone());
            u.setIs_super_acc(1);
        }
        return Reply.json(u);
    }

    private synchronized Reply testLinkmanMsg(Req req) {
        return Reply.json(linkmanMsg(parseInt(req.param("type")), req.param("sphone", ""), req.param("sname", ""),
                req.param("tophone", ""), req.param("sword", "")));
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
