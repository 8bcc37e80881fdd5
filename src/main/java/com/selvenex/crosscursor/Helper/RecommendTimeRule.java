/*
 * Parses a JSON time rule attached to a model entry and says whether the current moment suits it.
 * parse builds an immutable rule from a mode ("recommend" or "avoid"), an optional time zone and a
 * list of day-and-time windows. It returns null for anything it cannot use. tierNow checks the
 * clock in the rule's zone against each window and maps the result to one of three tier numbers.
 * tierOf chains both steps so callers can sort by tier.
 */
package com.selvenex.crosscursor.Helper;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RecommendTimeRule {

    /**
     * Tier numbers rise from best to worst: an ascending sort puts entries recommended now first,
     * entries without a usable rule next, and entries not recommended now last.
     */
    public static final int TIER_RECOMMENDED_NOW = 0;
    public static final int TIER_NO_INFO = 1;
    public static final int TIER_NOT_RECOMMENDED_NOW = 2;
    /**
     * True when the windows mark times to avoid; the match result is then inverted.
     */
    private final boolean avoidMode;
    private final ZoneId zone;
    /**
     * Never empty, because parse returns null instead of building a rule with no valid windows.
     */
    private final List<Window> windows;
    private RecommendTimeRule(boolean avoidMode, ZoneId zone, List<Window> windows) {
        this.avoidMode = avoidMode;
        this.zone = zone;
        this.windows = windows;
    }
    /**
     * Expects e.g.
     * {"mode":"recommend","timezone":"GMT+8","windows":[{"days":"1-5","start":"09:00","end":"18:00"}]}.
     * Blank input, a missing or unknown mode, invalid JSON or no valid window all give null, while
     * single bad windows are skipped.
     */
    @Nullable
    public static RecommendTimeRule parse(@Nullable String raw) {
        if (raw == null) return null;
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) return null;
        try {
            JSONObject root = JSON.parseObject(trimmed);
            if (root == null) return null;
            String modeStr = root.getString("mode");
            boolean avoid;
            if ("avoid".equalsIgnoreCase(modeStr)) {
                avoid = true;
            } else if ("recommend".equalsIgnoreCase(modeStr)) {
                avoid = false;
            } else {
                return null;
            }
            JSONArray windowArr = root.getJSONArray("windows");
            if (windowArr == null || windowArr.isEmpty()) return null;
            List<Window> list = new ArrayList<>();
            for (int i = 0; i < windowArr.size(); i++) {
                Window w = parseWindow(windowArr.getJSONObject(i));
                if (w != null) list.add(w);
            }
            if (list.isEmpty()) return null;
            return new RecommendTimeRule(avoid, parseZone(root.getString("timezone")), list);
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Parses on every call, so each call reads the clock afresh; no usable rule means
     * TIER_NO_INFO.
     */
    public static int tierOf(@Nullable String recommendUseTime) {
        RecommendTimeRule rule = parse(recommendUseTime);
        return rule == null ? TIER_NO_INFO : rule.tierNow();
    }

    public boolean isRecommendedNow() {
        return tierNow() == TIER_RECOMMENDED_NOW;
    }

    /** 当前时刻落在任一时间窗内：recommend 模式为推荐，avoid 模式为不推荐 */
    public int tierNow() {
        // Both the weekday and the time of day are taken in the rule's zone, not the device zone.
        ZonedDateTime now = ZonedDateTime.now(zone);
        int dow = now.getDayOfWeek().getValue(); // 1=周一 … 7=周日
        LocalTime time = now.toLocalTime();
        boolean inRange = false;
        for (Window w : windows) {
            // An empty day set matches every day. The day checked is today's even for an overnight
            // window, so a Friday-only 22:00-02:00 window covers Friday 23:00 but not Saturday
            // 01:00.
            if (!(w.days.isEmpty() || w.days.contains(dow))) continue;
            if (w.overnight) {
                // An overnight window matches from start onward or before end: with 22:00-02:00,
                // 23:00 and 01:00 match but 03:00 does not.
                if (!time.isBefore(w.start) || time.isBefore(w.end)) {
                    inRange = true;
                    break;
                }
            } else {
                // Start is inclusive and end exclusive: with 09:00-18:00, 09:00 matches but 18:00
                // does not, and equal start and end never match.
                if (!time.isBefore(w.start) && time.isBefore(w.end)) {
                    inRange = true;
                    break;
                }
            }
        }
        // In avoid mode a time outside every window counts as recommended, and a time inside one
        // as not recommended.
        boolean recommended = avoidMode ? !inRange : inRange;
        return recommended ? TIER_RECOMMENDED_NOW : TIER_NOT_RECOMMENDED_NOW;
    }
    @Nullable
    private static Window parseWindow(@Nullable JSONObject obj) {
        if (obj == null) return null;
        LocalTime start = parseTime(obj.getString("start"));
        LocalTime end = parseTime(obj.getString("end"));
        // A window missing a valid start or end is dropped by the caller.
        if (start == null || end == null) return null;
        return new Window(parseDays(obj.get("days")), start, end);
    }

    @Nullable
    private static LocalTime parseTime(@Nullable String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.isEmpty()) return null;
        try {
            // Any value beginning "24:00" becomes the last instant of the day, so an end of 24:00
            // covers every time up to midnight.
            if (s.startsWith("24:00")) return LocalTime.MAX;
            // HH:mm and HH:mm:ss parse directly; anything else gets ":00" appended, so "09"
            // becomes "09:00", and unparseable text gives null.
            if (s.length() == 5 || s.length() == 8) {
                return LocalTime.parse(s);
            }
            return LocalTime.parse(s + ":00");
        } catch (Exception e) {
            return null;
        }
    }
    private static ZoneId parseZone(@Nullable String s) {
        // A blank zone uses the same GMT+8 default as an invalid one.
        if (s == null || s.trim().isEmpty()) return ZoneId.of("GMT+8");
        try {
            return ZoneId.of(s.trim());
        } catch (Exception e) {
            return ZoneId.of("GMT+8"); // 时区无效时回退 GMT+8
        }
    }
    private static Set<Integer> parseDays(@Nullable Object raw) {
        Set<Integer> set = new HashSet<>();
        // A missing days value gives an empty set, which tierNow treats as every day; a list of
        // only unrecognised tokens ends the same way.
        if (raw == null) return set;
        // A single non-array value such as "1-5" or "daily" is read as one token.
        if (!(raw instanceof JSONArray)) {
            addDayToken(set, String.valueOf(raw));
            return set;
        }
        JSONArray arr = (JSONArray) raw;
        for (int i = 0; i < arr.size(); i++) {
            addDayToken(set, arr.getString(i));
        }
        return set;
    }
    private static void addDayToken(Set<Integer> set, @Nullable String token) {
        if (token == null) return;
        String t = token.trim().toLowerCase();
        if (t.isEmpty()) return;
        // Each of these word tokens selects all seven days.
        if (t.equals("daily") || t.equals("all") || t.equals("everyday") || t.equals("每天")) {
            for (int d = 1; d <= 7; d++) set.add(d);
            return;
        }
        if (t.contains("-")) {
            String[] ab = t.split("-", 2);
            try {
                int a = Integer.parseInt(ab[0].trim());
                int b = Integer.parseInt(ab[1].trim());
                // Ranges are clamped to 1..7, so "0-9" gives every day and "3-5" gives Wednesday
                // to Friday; a reversed range such as "5-1" adds nothing, and non-numeric parts
                // are ignored.
                for (int d = Math.max(1, a); d <= Math.min(7, b); d++) set.add(d);
            } catch (NumberFormatException ignored) {
            }
            return;
        }
        try {
            int d = Integer.parseInt(t);
            // Single numbers outside 1..7 are ignored.
            if (d >= 1 && d <= 7) set.add(d);
        } catch (NumberFormatException ignored) {
        }
    }
    private static final class Window {
        final Set<Integer> days = new HashSet<>();
        final LocalTime start;
        final LocalTime end;
        final boolean overnight; // 跨零点（如 22:00-02:00）
        Window(Set<Integer> days, LocalTime start, LocalTime end) {
            // The days are copied into the window's own set.
            this.days.addAll(days);
            this.start = start;
            this.end = end;
            // A start later than the end marks a window that runs past midnight; equal times are
            // not overnight.
            this.overnight = start.isAfter(end);
        }
    }
}
