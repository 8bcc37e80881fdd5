package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LLM stand-in's answers (see {@link Llm}) to the two agents of the '协作' tab, computed from
 * the request:
 * <ul>
 *   <li>CreatEventActivity's event extraction ("提取唯一一条预警事件"): the user message is OCR text;
 *   the answer is {"内容": the text without its date, on one line, "截止时间": the first date in it
 *   as "yyyy-MM-dd HH:mm:ss" (its time, else 00:00:00), or "" when it names none}; "内容" is ""
 *   when no text is left.</li>
 *   <li>FraTracking's team brief ("团队项目跟踪简报助手"): the user message is
 *   TrackingBriefHelper's payload; the answer is Markdown with the prompt's ten numbered parts,
 *   each filled from the payload's events and stats ("暂无明确数据" where they give nothing).</li>
 * </ul>
 */
final class CollaborationAgents {

    private CollaborationAgents() {
    }

    private static final Pattern DATE = Pattern.compile(
            "(\\d{4})\\s*[年\\-/.]\\s*(\\d{1,2})\\s*[月\\-/.]\\s*(\\d{1,2})\\s*日?(?:\\s*(\\d{1,2})\\s*[:：时点]\\s*(\\d{1,2})?\\s*分?)?");

    static Llm.Answer eventInfo(Llm.Chat chat) {
        String text = chat.user;
        String deadline = "";
        Matcher m = DATE.matcher(text);
        if (m.find()) {
            deadline = String.format("%s-%02d-%02d %02d:%02d:00", m.group(1), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                    m.group(5) == null ? 0 : Integer.parseInt(m.group(5)));
            text = text.substring(0, m.start()) + text.substring(m.end());
        }
        String content = text.replaceAll("\\s+", " ").replaceAll("^[\\s，,：:。]+|[\\s，,：:]+$", "").trim();
        JSONObject o = new JSONObject(true);
        o.put("内容", content);
        o.put("截止时间", deadline);
        return Llm.Answer.text(o.toJSONString());
    }

    static Llm.Answer trackingBrief(Llm.Chat chat) {
        JSONObject payload;
        try {
            payload = JSON.parseObject(chat.user);
        } catch (RuntimeException e) {
            payload = new JSONObject();
        }
        JSONArray events = payload.getJSONArray("events") == null ? new JSONArray() : payload.getJSONArray("events");
        JSONObject stats = payload.getJSONObject("stats") == null ? new JSONObject() : payload.getJSONObject("stats");
        List<JSONObject> list = new ArrayList<>();
        for (Object e : events) list.add((JSONObject) e);
        // nearest deadline first; events whose current stage has no deadline last
        list.sort((a, b) -> Long.compare(remaining(a), remaining(b)));

        StringBuilder md = new StringBuilder("# 团队跟踪简报\n\n");
        md.append("生成时间：").append(payload.getString("generated_at")).append("，进行中项目 ")
                .append(stats.getIntValue("ongoing_event_count")).append(" 个。\n\n");
        md.append("## 1. 最近截止的紧急事件\n");
        items(md, list.subList(0, Math.min(5, list.size())), e -> e.getString("name") + "：当前阶段「" + stage(e, "name")
                + "」，截止 " + orNone(stage(e, "deadline")) + "，剩余 " + orNone(stage(e, "remaining_hint")));
        md.append("## 2. 当前节点新增动态\n");
        items(md, filter(list, e -> e.getJSONArray("recent_updates") != null && !e.getJSONArray("recent_updates").isEmpty()),
                e -> e.getString("name") + "：" + updates(e.getJSONArray("recent_updates")));
        md.append("## 3. 停滞事件\n");
        items(md, filter(list, e -> e.getBooleanValue("is_stagnant")), e -> e.getString("name") + "：已停滞 " + e.getString("stagnation_days") + " 天");
        md.append("## 4. 逾期事件\n");
        items(md, filter(list, e -> e.getBooleanValue("is_overdue")), e -> e.getString("name") + "：「" + stage(e, "name") + "」已逾期，请尽快补救");
        md.append("## 5. 等待中的事件\n");
        items(md, filter(list, e -> e.getBooleanValue("is_waiting")), e -> e.getString("name") + "：等待" + orNone(e.getString("waiting_target")) + "，" + orNone(e.getString("waiting_content")));
        md.append("## 6. 近期推进\n");
        items(md, filter(list, e -> e.get("recent_transition") != null), e -> e.getString("name") + "：已推进到「" + stage(e, "name") + "」");
        md.append("## 7. 今日优先处理\n");
        int[] rank = {0};
        items(md, list.subList(0, Math.min(5, list.size())), e -> (++rank[0]) + ". " + e.getString("name") + "（截止最近）");
        md.append("## 8. 团队统计\n\n| 进行中 | 72小时内到期 | 已逾期 | 停滞 | 等待 |\n| --- | --- | --- | --- | --- |\n| ")
                .append(stats.getIntValue("ongoing_event_count")).append(" | ").append(stats.getIntValue("due_within_72h_count"))
                .append(" | ").append(stats.getIntValue("overdue_count")).append(" | ").append(stats.getIntValue("stagnant_count"))
                .append(" | ").append(stats.getIntValue("waiting_count")).append(" |\n\n");
        md.append("## 9. 同类动态归纳\n");
        items(md, new ArrayList<>(), e -> "");
        md.append("## 10. 潜在风险\n");
        items(md, filter(list, e -> e.getJSONArray("risk_tags") != null && !e.getJSONArray("risk_tags").isEmpty()),
                e -> e.getString("name") + "：" + String.join("、", e.getJSONArray("risk_tags").toJavaList(String.class)));
        return Llm.Answer.text(md.toString());
    }

    private static long remaining(JSONObject e) {
        JSONObject s = e.getJSONObject("current_stage");
        return s != null && s.get("remaining_hours") != null ? s.getLongValue("remaining_hours") : Long.MAX_VALUE;
    }

    private static String stage(JSONObject e, String key) {
        JSONObject s = e.getJSONObject("current_stage");
        return s == null ? "" : String.valueOf(s.get(key) == null ? "" : s.get(key));
    }

    private static String orNone(String s) {
        return s == null || s.isEmpty() ? "暂无明确数据" : s;
    }

    private static String updates(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (Object u : a) {
            JSONObject o = u instanceof JSONObject ? (JSONObject) u : new JSONObject();
            out.add(o.getString("sender") + "（" + o.getString("type") + "）：" + o.getString("summary"));
        }
        return String.join("；", out);
    }

    private static List<JSONObject> filter(List<JSONObject> list, java.util.function.Predicate<JSONObject> p) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : list) if (p.test(e)) out.add(e);
        return out;
    }

    private static void items(StringBuilder md, List<JSONObject> list, java.util.function.Function<JSONObject, String> line) {
        if (list.isEmpty()) md.append("- 暂无明确数据\n");
        for (JSONObject e : list) md.append("- ").append(line.apply(e)).append('\n');
        md.append('\n');
    }
}
