package com.selvenex.crosscursor.Activity.Function.Query;

import android.app.Activity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 离线行政区划与邮编库：省、市、区（县）的 6 位行政区划代码及邮政编码。
 * <p>
 * The data is the asset area/china_area.csv, one "code,name,zipcode" row per area after a header
 * row. Codes follow the national division codes: xx0000 is a province, xxxx00 a city (or a
 * placeholder such as "市辖区"), anything else a district or county (names and codes as the national
 * statistics bureau published them in 2023). It holds every province and
 * city, and the districts of the municipalities, the provincial capitals and a few large cities;
 * an area that is not listed is resolved through its city or province. Postcodes are given for most
 * cities, the municipalities and their districts, and the county-level cities under a province;
 * an empty zipcode means the postcode is taken from the city, then the province.
 * <p>
 * The data is loaded once per process and kept in static fields.
 */
public class ChinaAreaHelper {
    private static final String ASSET_PATH = "area/china_area.csv";

    /**
     * All areas in file order, and the same areas by code. Both are replaced together when a load
     * succeeds and never change after that.
     */
    private static volatile List<Area> areas = null;
    private static volatile Map<String, Area> areaByCode = null;

    /**
     * One row of the data. For a province row city is null; for a city row city is its own name.
     * zipCode is "" when the row has no postcode of its own.
     */
    public static class Area {
        public final String code;       // 6 位行政区划代码
        public final String province;   // 所属省级名称
        public final String city;       // 所属地级名称
        public final String name;       // 本级名称
        public final String zipCode;    // 邮政编码

        Area(String code, String province, String city, String name, String zipCode) {
            this.code = code;
            this.province = province;
            this.city = city;
            this.name = name;
            this.zipCode = zipCode;
        }
    }

    public static boolean IsLoaded() {
        return areas != null;
    }

    /**
     * Reads the asset on a background thread, then calls callback on the UI thread with true once
     * the data is usable, or false if reading failed. When the data is already loaded, callback
     * runs at once with true on the calling thread.
     */
    public static void Load(Activity activity, Consumer<Boolean> callback) {
        if (IsLoaded()) {
            callback.accept(true);
            return;
        }
        new Thread(() -> {
            boolean ok = LoadBlocking(activity);
            activity.runOnUiThread(() -> callback.accept(ok));
        }).start();
    }

    /**
     * Synchronized, so two loads started together read the asset only once.
     */
    private static synchronized boolean LoadBlocking(Activity activity) {
        if (IsLoaded()) return true;
        List<String[]> rows = new ArrayList<>();
        Map<String, String> nameByCode = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                activity.getAssets().open(ASSET_PATH), StandardCharsets.UTF_8))) {
            String line = reader.readLine(); // 表头
            while ((line = reader.readLine()) != null) {
                // The limit -1 keeps a trailing empty zipcode as its own field.
                String[] f = line.trim().split(",", -1);
                if (f.length != 3 || !f[0].matches("\\d{6}")) continue;
                rows.add(f);
                nameByCode.put(f[0], f[1]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (rows.isEmpty()) return false;

        List<Area> list = new ArrayList<>();
        Map<String, Area> byCode = new HashMap<>();
        for (String[] f : rows) {
            String code = f[0];
            String province = nameByCode.get(code.substring(0, 2) + "0000");
            String city = code.endsWith("0000") ? null : nameByCode.get(code.substring(0, 4) + "00");
            Area area = new Area(code, province, city, f[1], f[2]);
            list.add(area);
            byCode.put(code, area);
        }
        areaByCode = byCode;
        areas = Collections.unmodifiableList(list);
        return true;
    }

    /**
     * Names the area of a 6-digit code from the province down, skipping city placeholders such as
     * "市辖区". Example: "440106" gives "广东省 广州市 天河区" and "110101" gives "北京市 东城区". An
     * unlisted district falls back to its city, an unlisted city to the province; "未知地区" when not
     * even the province is known or the data is not loaded.
     */
    public static String ResolveRegion(String code) {
        Map<String, Area> byCode = areaByCode;
        if (byCode == null || code == null || !code.matches("\\d{6}")) return "未知地区";
        Area province = byCode.get(code.substring(0, 2) + "0000");
        if (province == null) return "未知地区";
        StringBuilder sb = new StringBuilder(province.name);
        if (!code.endsWith("0000")) {
            Area city = byCode.get(code.substring(0, 4) + "00");
            if (city != null && !IsPlaceholder(city.name)) sb.append(" ").append(city.name);
            if (!code.endsWith("00")) {
                Area district = byCode.get(code);
                if (district != null) sb.append(" ").append(district.name);
            }
        }
        return sb.toString();
    }

    /**
     * The most specific listed area with a postcode for a 6-digit code: the area itself, else its
     * city, else its province. Example: "440106" (天河区, no postcode of its own) gives 广州市 with
     * 510000. Null when none of them has one or the data is not loaded.
     */
    public static Area PostcodeFor(String code) {
        Map<String, Area> byCode = areaByCode;
        if (byCode == null || code == null || !code.matches("\\d{6}")) return null;
        String[] candidates = {code, code.substring(0, 4) + "00", code.substring(0, 2) + "0000"};
        for (String c : candidates) {
            Area a = byCode.get(c);
            if (a != null && !a.zipCode.isEmpty()) return a;
        }
        return null;
    }

    /**
     * Areas that match the keyword, in file order, at most max of them, each with its postcode or,
     * lacking one, the postcode that PostcodeFor gives it (city placeholders are left out). A row
     * matches when its code or postcode starts with the keyword, or its own, city or province name
     * contains it; so "广东" lists the cities of that province. Empty when the data is not loaded.
     */
    public static List<Area> Search(String keyword, int max) {
        List<Area> result = new ArrayList<>();
        List<Area> all = areas;
        if (all == null || keyword == null || keyword.trim().isEmpty()) return result;
        String kw = keyword.trim();
        for (Area a : all) {
            if (result.size() >= max) break;
            Area zip = a.zipCode.isEmpty() && !IsPlaceholder(a.name) ? PostcodeFor(a.code) : a;
            if (zip == null || zip.zipCode.isEmpty()) continue;
            if (a.code.startsWith(kw) || zip.zipCode.startsWith(kw) || a.name.contains(kw)
                    || (a.city != null && a.city.contains(kw))
                    || (a.province != null && a.province.contains(kw))) {
                result.add(zip == a ? a : new Area(a.code, a.province, a.city, a.name, zip.zipCode));
            }
        }
        return result;
    }

    /**
     * City-level rows that stand for a group rather than a city, such as "市辖区", "县" and
     * "省直辖县级行政区划".
     */
    private static boolean IsPlaceholder(String cityName) {
        return "市辖区".equals(cityName) || "县".equals(cityName) || cityName.endsWith("直辖县级行政区划");
    }
}
