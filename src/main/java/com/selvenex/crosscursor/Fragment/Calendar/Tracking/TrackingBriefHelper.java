/*
 * Turns a list of tracking events into a compact JSON payload for a team brief, and supplies a
 * fixed Chinese prompt that asks for a ten-part Markdown brief built from that payload.
 * buildTrackingBriefPayload captures one timestamp and passes each event to
 * buildSingleTrackingBrief. That method takes the first unfinished node as the current stage and
 * reads the last four messages from its im_info JSON. From these it derives deadline, stagnation
 * and waiting flags. The payload then counts those flags across all kept events. The date, text
 * and duration helpers return empty strings, null or sentinel values instead of throwing, so one
 * bad field does not drop the whole brief.
 */
package com.selvenex.crosscursor.Fragment.Calendar.Tracking;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Bean.Tracking.TrackingEvent;
import com.selvenex.crosscursor.Bean.Tracking.TrackingNode;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stateless holder of static helpers; nothing is shared between calls except the generatedAt value
 * passed down from the payload builder.
 */
public class TrackingBriefHelper {

    /**
     * 构建项目跟踪简报的概要数据
     */
    public static JSONObject buildTrackingBriefPayload(List<TrackingEvent> events, int teamId) {
        // The true argument makes fastjson keep keys in insertion order, so the serialized payload
        // lists fields in the order they are put below.
        JSONObject payload = new JSONObject(true);
        JSONArray briefEvents = new JSONArray();
        JSONObject statistics = new JSONObject(true);
        JSONArray preprocessRules = new JSONArray();
        // Captured once so every event's remaining hours and stagnation hours are measured against
        // the same instant; taking now() per event would let counts drift near the 72-hour
        // boundaries.
        LocalDateTime generatedAt = LocalDateTime.now();

        int due72hCount = 0;
        int overdueCount = 0;
        int stagnantCount = 0;
        int waitingCount = 0;

        // The events list itself must be non-null; null elements are allowed and produce no brief.
        for (TrackingEvent event : events) {
            JSONObject brief = buildSingleTrackingBrief(event, generatedAt);
            // Events whose nodes are all finished, or that have no nodes, yield null here and are
            // left out of both the events array and every counter.
            if (brief == null || brief.isEmpty()) {
                continue;
            }
            briefEvents.add(brief);

            // One event can raise several counters at once, but overdue and due-within-72h never
            // both rise, because the 72-hour flag requires the event not to be overdue.
            if (brief.getBooleanValue("is_due_within_72h")) {
                due72hCount++;
            }
            if (brief.getBooleanValue("is_overdue")) {
                overdueCount++;
            }
            if (brief.getBooleanValue("is_stagnant")) {
                stagnantCount++;
            }
            if (brief.getBooleanValue("is_waiting")) {
                waitingCount++;
            }
        }

        // Equals the number of kept briefs, i.e. events with at least one unfinished node.
        statistics.put("ongoing_event_count", briefEvents.size());
        statistics.put("due_within_72h_count", due72hCount);
        statistics.put("overdue_count", overdueCount);
        statistics.put("stagnant_count", stagnantCount);
        statistics.put("waiting_count", waitingCount);

        // Descriptive text for the payload's reader; of these rules, only the four-message cap is
        // enforced in code, by the limit passed to extractRecentUpdates.
        preprocessRules.add("仅保留项目名称、当前进行中节点、下一待推进节点、最近动态、停滞/逾期/等待等核心信息");
        preprocessRules.add("历史已完成节点不保留完整明细，只保留必要的最近完成摘要");
        preprocessRules.add("最近动态最多保留每个项目4条，避免上下文超长");

        payload.put("generated_at", generatedAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        payload.put("team_id", teamId);
        // Matches item 1 of the prompt from buildTrackingBriefPrompt, which asks for the five
        // events nearest their deadline.
        payload.put("top_n_urgent", 5);
        payload.put("stats", statistics);
        payload.put("preprocess_rules", preprocessRules);
        payload.put("events", briefEvents);
        return payload;
    }

    /**
     * 构建单个项目的压缩版事件概要
     */
    private static JSONObject buildSingleTrackingBrief(TrackingEvent event, LocalDateTime generatedAt) {
        if (event == null) {
            return null;
        }

        // A null node list is treated as empty, so findCurrentNodeIndex returns -1 and the event
        // is skipped.
        List<TrackingNode> nodes = event.getNodes() == null ? new ArrayList<>() : event.getNodes();
        // The current stage is the first unfinished node in list order, even if later nodes are
        // already marked finished.
        int currentNodeIndex = findCurrentNodeIndex(nodes);
        if (currentNodeIndex < 0) {
            return null;
        }

        TrackingNode currentStage = nodes.get(currentNodeIndex);
        // The next stage is simply the following list entry, whether or not it is finished; null
        // when the current node is last.
        TrackingNode nextStage = currentNodeIndex + 1 < nodes.size() ? nodes.get(currentNodeIndex + 1) : null;
        // Because every node before the current index is finished, this returns the node just
        // before the current one, or null when the current node is at index 0.
        TrackingNode lastCompletedStage = findLastFinishedNode(nodes, currentNodeIndex);

        JSONArray recentUpdates = extractRecentUpdates(currentStage, 4);
        JSONObject waitingInfo = extractWaitingInfo(currentStage, recentUpdates);
        LocalDateTime currentDeadline = parseTrackingDateTime(currentStage.getTime());
        LocalDateTime nextDeadline = nextStage != null ? parseTrackingDateTime(nextStage.getTime()) : null;
        LocalDateTime lastActivityTime = findLastActivityTime(event, currentStage, recentUpdates, currentDeadline);

        // Duration.toHours truncates toward zero: 90 minutes ahead gives 1, and a deadline 30
        // minutes past gives 0. Long.MAX_VALUE marks a missing deadline and is printed as "未设置".
        long deadlineHours = currentDeadline != null
                ? Duration.between(generatedAt, currentDeadline).toHours()
                : Long.MAX_VALUE;
        boolean isOverdue = currentDeadline != null && currentDeadline.isBefore(generatedAt);
        // Example: a deadline 50 hours ahead gives deadlineHours 50, not overdue, so
        // due-within-72h is true; 73 hours ahead gives false.
        boolean isDueWithin72h = currentDeadline != null && !isOverdue && deadlineHours <= 72;

        // -1 means no usable activity time at all; an activity time in the future is clamped to 0
        // hours.
        long stagnationHours = lastActivityTime != null
                ? Math.max(0, Duration.between(lastActivityTime, generatedAt).toHours())
                : -1;
        // Example: last activity 80 hours ago gives stagnant true and stagnation_days "3.3" (80 /
        // 24).
        boolean isStagnant = stagnationHours >= 72;

        JSONObject brief = new JSONObject(true);
        brief.put("name", safeText(event.getName()));
        brief.put("creator_name", safeText(event.getCreator_name()));
        brief.put("create_time", safeText(event.getCreate_time()));
        // Falls back to the raw update_stp text only when no activity time could be parsed from
        // any source.
        brief.put("last_update_time", lastActivityTime != null
                ? formatDateTime(lastActivityTime)
                : safeText(event.getUpdate_stp()));
        brief.put("stagnation_hours", stagnationHours >= 0 ? stagnationHours : null);
        brief.put("stagnation_days", stagnationHours >= 0 ? String.format("%.1f", stagnationHours / 24d) : null);
        brief.put("is_stagnant", isStagnant);
        brief.put("is_overdue", isOverdue);
        brief.put("is_due_within_72h", isDueWithin72h);
        brief.put("current_stage", buildNodeSummary(currentStage, currentDeadline, isOverdue, deadlineHours));
        // The next stage is never flagged overdue here, but its remaining hours can still be
        // negative, and its hint then reads "已逾期".
        brief.put("next_stage", buildNodeSummary(nextStage, nextDeadline, false, nextDeadline != null
                ? Duration.between(generatedAt, nextDeadline).toHours()
                : Long.MAX_VALUE));
        brief.put("recent_updates", recentUpdates);
        brief.put("is_waiting", waitingInfo.getBooleanValue("is_waiting"));
        brief.put("waiting_target", waitingInfo.getString("target"));
        brief.put("waiting_content", waitingInfo.getString("content"));
        brief.put("waiting_evidence", waitingInfo.getString("evidence"));
        brief.put("recent_transition", buildRecentTransition(lastCompletedStage, currentStage, generatedAt));
        brief.put("risk_tags", buildRiskTags(isOverdue, isDueWithin72h, isStagnant, waitingInfo));
        return brief;
    }

    /**
     * 生成精简后的节点摘要
     */
    private static JSONObject buildNodeSummary(TrackingNode node,
                                               LocalDateTime deadline,
                                               boolean isOverdue,
                                               long remainingHours) {
        // Returns null for a missing next stage, so next_stage is null for the last node.
        if (node == null) {
            return null;
        }

        JSONObject summary = new JSONObject(true);
        summary.put("name", safeText(node.getName()));
        summary.put("deadline", safeText(node.getTime()));
        summary.put("remark", safeText(node.getRemark()));
        summary.put("finished", node.isFinished());
        // The raw deadline text is always included; the remaining-time fields are added only when
        // that text parsed into a date.
        if (deadline != null) {
            summary.put("remaining_hours", remainingHours);
            summary.put("remaining_hint", formatDurationHours(remainingHours));
            summary.put("is_overdue", isOverdue);
        }
        return summary;
    }

    /**
     * 提取最近动态
     */
    private static JSONArray extractRecentUpdates(TrackingNode node, int limit) {
        JSONArray result = new JSONArray();
        // im_info is expected to hold a JSON array of messages; a null or blank value yields an
        // empty array.
        if (node == null || node.getIm_info() == null || node.getIm_info().trim().isEmpty()) {
            return result;
        }

        try {
            JSONArray rawUpdates = JSON.parseArray(node.getIm_info());
            // Example: 10 messages with limit 4 gives startIndex 6, keeping indices 6 to 9, the
            // last four in stored order.
            int startIndex = Math.max(0, rawUpdates.size() - limit);
            for (int i = startIndex; i < rawUpdates.size(); i++) {
                JSONObject update = rawUpdates.getJSONObject(i);
                JSONObject item = new JSONObject(true);
                item.put("sender", safeText(update.getString("send_name")));
                item.put("time", safeText(update.getString("time")));
                // A missing type reads as 0 and is described as text.
                item.put("type", describeMessageType(update.getIntValue("type")));
                item.put("summary", summarizeMessage(update));
                result.add(item);
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * 识别当前节点是否存在等待状态
     */
    private static JSONObject extractWaitingInfo(TrackingNode node, JSONArray recentUpdates) {
        JSONObject waitingInfo = new JSONObject(true);
        StringBuilder evidenceBuilder = new StringBuilder();

        if (node != null) {
            // The evidence text is the node remark followed by each recent update's summary, one
            // per line; these are the only inputs to waiting detection.
            evidenceBuilder.append(safeText(node.getRemark())).append("\n");
        }
        for (int i = 0; i < recentUpdates.size(); i++) {
            JSONObject update = recentUpdates.getJSONObject(i);
            evidenceBuilder.append(safeText(update.getString("summary"))).append("\n");
        }

        String sourceText = evidenceBuilder.toString();
        // Plain substring matching; the single-character keyword "待" alone makes any remark or
        // message containing that character count as waiting.
        boolean isWaiting = containsAny(sourceText,
                "等待", "待", "审核", "审批", "回复", "反馈", "确认", "提交", "补充", "签字", "盖章", "邮寄");

        waitingInfo.put("is_waiting", isWaiting);
        // The target is guessed even when not waiting, so non-waiting events still carry a target
        // string.
        waitingInfo.put("target", guessWaitingTarget(sourceText));
        // Both fields come from the same joined text: content is its first 80 characters and
        // evidence its first 60, each trimmed, with newlines turned into spaces.
        waitingInfo.put("content", isWaiting ? truncateText(sourceText.replace("\n", " "), 80) : "");
        waitingInfo.put("evidence", isWaiting ? extractFirstEvidence(sourceText) : "");
        return waitingInfo;
    }

    /**
     * 生成风险标签
     */
    private static JSONArray buildRiskTags(boolean isOverdue,
                                           boolean isDueWithin72h,
                                           boolean isStagnant,
                                           JSONObject waitingInfo) {
        // Tags are added in a fixed order: overdue, due soon, stagnant, waiting.
        JSONArray riskTags = new JSONArray();
        if (isOverdue) {
            riskTags.add("已逾期");
        }
        if (isDueWithin72h) {
            riskTags.add("72小时内到期");
        }
        if (isStagnant) {
            riskTags.add("长时间停滞");
        }
        if (waitingInfo != null && waitingInfo.getBooleanValue("is_waiting")) {
            riskTags.add("等待中");
        }
        return riskTags;
    }

    /**
     * 描述最近状态转移
     */
    private static String buildRecentTransition(TrackingNode lastCompletedStage,
                                                TrackingNode currentStage,
                                                LocalDateTime generatedAt) {
        // Empty when the current stage is the first node and nothing has been completed yet.
        if (lastCompletedStage == null || currentStage == null) {
            return "";
        }

        // Elapsed time is measured from the completed node's time field; if that text does not
        // parse, the sentence omits the elapsed part.
        LocalDateTime completedTime = parseTrackingDateTime(lastCompletedStage.getTime());
        if (completedTime == null) {
            return "最近完成“" + safeText(lastCompletedStage.getName()) + "”，当前推进到“" + safeText(currentStage.getName()) + "”。";
        }

        // A completion time in the future is clamped to 0; 50 hours ago renders as "2天2小时".
        long elapsedHours = Math.max(0, Duration.between(completedTime, generatedAt).toHours());
        return "最近完成“" + safeText(lastCompletedStage.getName()) + "”，并推进到“" + safeText(currentStage.getName())
                + "”，距今约" + formatDurationHours(elapsedHours) + "。";
    }

    /**
     * 找到最近一个已完成节点
     */
    private static TrackingNode findLastFinishedNode(List<TrackingNode> nodes, int currentNodeIndex) {
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }

        // Starts just before the current index; with a negative index it scans the whole list from
        // the end, and Math.min keeps the start inside the list.
        int searchStart = currentNodeIndex >= 0 ? Math.min(currentNodeIndex - 1, nodes.size() - 1) : nodes.size() - 1;
        for (int i = searchStart; i >= 0; i--) {
            if (nodes.get(i).isFinished()) {
                return nodes.get(i);
            }
        }
        return null;
    }

    /**
     * 当前进行中的节点索引
     */
    private static int findCurrentNodeIndex(List<TrackingNode> nodes) {
        if (nodes == null) {
            return -1;
        }
        // Returns the first unfinished node in list order, or -1 when every node is finished or
        // the list is empty.
        for (int i = 0; i < nodes.size(); i++) {
            if (!nodes.get(i).isFinished()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 推断最近有效活动时间
     */
    private static LocalDateTime findLastActivityTime(TrackingEvent event,
                                                      TrackingNode currentStage,
                                                      JSONArray recentUpdates,
                                                      LocalDateTime currentDeadline) {
        // Precedence: update_stp, else create_time. Any later message time then replaces it, then
        // the current node's time, then the deadline.
        LocalDateTime latest = parseTrackingDateTime(event != null ? event.getUpdate_stp() : null);
        if (latest == null) {
            latest = parseTrackingDateTime(event != null ? event.getCreate_time() : null);
        }

        for (int i = 0; i < recentUpdates.size(); i++) {
            JSONObject update = recentUpdates.getJSONObject(i);
            LocalDateTime updateTime = parseTrackingDateTime(update.getString("time"));
            // Only a later time replaces the current value, so an older message cannot move the
            // activity time backwards.
            if (updateTime != null && (latest == null || updateTime.isAfter(latest))) {
                latest = updateTime;
            }
        }

        if (latest == null && currentStage != null) {
            latest = parseTrackingDateTime(currentStage.getTime());
        }
        // currentDeadline is parsed from the same node time as above, so in practice this returns
        // null only when every source was missing or unparsable.
        return latest != null ? latest : currentDeadline;
    }

    /**
     * 消息摘要提取
     */
    private static String summarizeMessage(JSONObject update) {
        if (update == null) {
            return "";
        }

        int type = update.getIntValue("type");
        String content = safeText(update.getString("content"));
        String note = safeText(update.getString("note"));
        // Type 1 is an image and type 2 a file. For both, the note is preferred over the content
        // and the label is cut to 50 characters; all other types return the content cut to 80.
        if (type == 1) {
            String label = !note.isEmpty() ? note : content;
            return "上传图片：" + truncateText(label, 50);
        }
        if (type == 2) {
            String label = !note.isEmpty() ? note : content;
            return "上传文件：" + truncateText(label, 50);
        }
        return truncateText(content, 80);
    }

    /**
     * 类型描述
     */
    private static String describeMessageType(int type) {
        if (type == 1) {
            return "图片";
        }
        if (type == 2) {
            return "文件";
        }
        // Any type other than 1 or 2, including the 0 read for a missing type, counts as text.
        return "文本";
    }

    /**
     * 等待对象猜测
     */
    private static String guessWaitingTarget(String text) {
        // Groups are checked in order and the first match wins; text that mentions both "客户" and
        // "法院" yields "客户/当事人".
        if (containsAny(text, "客户", "当事人", "委托人", "申请人")) {
            return "客户/当事人";
        }
        if (containsAny(text, "法院", "法官", "仲裁", "审判")) {
            return "法院/仲裁机构";
        }
        if (containsAny(text, "对方", "被告", "被申请人")) {
            return "对方";
        }
        if (containsAny(text, "团队", "同事", "律师", "法助", "助理")) {
            return "团队成员";
        }
        // "审批" is also a waiting keyword, so an approval mention with no earlier group match lands
        // here.
        if (containsAny(text, "机构", "部门", "窗口", "审批")) {
            return "外部机构";
        }
        return "待进一步确认";
    }

    /**
     * 提取等待证据
     */
    private static String extractFirstEvidence(String text) {
        if (text == null) {
            return "";
        }
        return truncateText(text.replace("\n", " ").trim(), 60);
    }

    /**
     * 关键词匹配
     */
    private static boolean containsAny(String text, String... keywords) {
        // Null or empty text never matches; null or empty keywords are skipped rather than
        // matching everything.
        if (text == null || text.isEmpty()) {
            return false;
        }
        for (String keyword : keywords) {
            if (keyword != null && !keyword.isEmpty() && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 文本截断
     */
    private static String truncateText(String text, int maxLength) {
        String safeText = safeText(text);
        // Length counts UTF-16 chars; a longer text is cut and given "...", so 100 chars with max
        // 80 returns 83 chars.
        if (safeText.length() <= maxLength) {
            return safeText;
        }
        return safeText.substring(0, maxLength) + "...";
    }

    /**
     * 空值保护
     */
    private static String safeText(String text) {
        // Trims as well as replacing null, so every text field in the payload is free of
        // surrounding whitespace.
        return text == null ? "" : text.trim();
    }

    /**
     * 时长格式化
     */
    private static String formatDurationHours(long hours) {
        // Long.MAX_VALUE is the no-deadline marker passed in by the brief builders.
        if (hours == Long.MAX_VALUE) {
            return "未设置";
        }
        // Negative hours mean past due: -30 gives "已逾期 1天6小时".
        if (hours < 0) {
            long overdueHours = Math.abs(hours);
            long days = overdueHours / 24;
            long remainHours = overdueHours % 24;
            return "已逾期 " + days + "天" + remainHours + "小时";
        }
        long days = hours / 24;
        long remainHours = hours % 24;
        return days + "天" + remainHours + "小时";
    }

    /**
     * 时间格式化
     */
    private static String formatDateTime(LocalDateTime dateTime) {
        if (dateTime == null) {
            return "";
        }
        return dateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * 时间解析
     */
    private static LocalDateTime parseTrackingDateTime(String value) {
        String normalized = safeText(value);
        if (normalized.isEmpty()) {
            return null;
        }

        // Patterns are tried in order and the first successful parse wins; date-only forms are
        // checked after the forms with times that share their prefix.
        List<String> patterns = Arrays.asList(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm",
                "yyyy/MM/dd",
                "yyyy年M月d日 HH:mm:ss",
                "yyyy年M月d日 HH:mm",
                "yyyy年M月d日"
        );

        for (String pattern : patterns) {
            try {
                // Patterns with hours parse as full date-times; date-only patterns parse as a date
                // at midnight.
                if (pattern.contains("H")) {
                    return LocalDateTime.parse(normalized, DateTimeFormatter.ofPattern(pattern));
                }
                return LocalDate.parse(normalized, DateTimeFormatter.ofPattern(pattern)).atStartOfDay();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * 进展简报提示词
     */
    public static String buildTrackingBriefPrompt() {
        // The fixed instruction text does not depend on the payload, but its item 1 matches
        // top_n_urgent and its item 8 asks for the same five counts that are put in stats.
        return "你是一个团队项目跟踪简报助手。你只能基于用户提供的结构化JSON数据生成简报，不得编造不存在的事实。"
                + "请严格使用中文 Markdown 输出，并且必须完整覆盖以下10项，按数字1到10依次输出，不得缺项，不得合并。\n"
                + "1. 距离截止时间最近的5项紧急事件：写明事件名称、当前阶段、截止时间、剩余时长与优先原因；不足5项则全部列出。\n"
                + "2. 当前进行中节点的新增动态汇总：重点写出上传信息/文件的人员身份及具体内容，避免遗漏。\n"
                + "3. 长时间无任何进展或更新的停滞事件：写明停滞时长。\n"
                + "4. 已超过截止时间但仍未完成的逾期事件：写明逾期时长与补救提醒。\n"
                + "5. 处于等待状态的事件：明确等待对象和等待内容，指出流程卡点。\n"
                + "6. 近期进入下一阶段或刚完成重要节点的事件：体现近期成果与推进情况。\n"
                + "7. 今日需优先处理事项排序：给出排序结果，并为每项写推荐原因。\n"
                + "8. 团队整体跟踪统计报表：至少包含进行中总数、72小时内到期数、已逾期数、停滞数、等待数。\n"
                + "9. 对同类新增动态进行归纳汇总：如多个项目同时上传材料、多个项目推进到同一阶段。\n"
                + "10. 潜在风险提醒：识别集中截止、长期停滞、关键材料未提交等风险，并给出针对性提醒。\n"
                + "额外要求：\n"
                + "- 数据不足时明确写“暂无明确数据”，不要编造。\n"
                + "- 每一项尽量使用项目符号列出。\n"
                + "- 简报要便于团队负责人快速阅读，先写结论，再写明细。";
    }
}
