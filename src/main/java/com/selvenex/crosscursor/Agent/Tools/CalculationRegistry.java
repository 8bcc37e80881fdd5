/*
 * Loads calculation-module metadata once from registry.json and optional per-module meta.json
 * assets, then serves it from a static list. Every lookup except a blank-id findById calls init()
 * first. On first use, init() fills the list under a class lock, and later calls skip loading once
 * the volatile flag is set. findByQuery scores each entry by keyword, name and description matches
 * and returns the highest scorers.
 */
package com.selvenex.crosscursor.Agent.Tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.ReApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 计算工具注册器 - 从 assets/static/calculations/ 加载法定计算模块元数据
 *
 * registry.json 列出所有计算块，每个计算块子目录可带 meta.json
 * (name / description / category / legal_basis / trigger_keywords)
 *
 * 提供：
 * - listAll() 列出所有可用计算
 * - findById(id) 查找
 * - findByQuery(query, limit) 关键词检索
 */
public class CalculationRegistry {

    private static final String ASSET_ROOT = "static/calculations";

    /**
     * Set even when loading throws, so a failed load is never retried and the list keeps whatever
     * entries were added before the failure.
     */
    private static volatile boolean initialized = false;

    /** 全部已加载的 CalcMeta */
    private static final List<CalcMeta> CALCULATIONS = new ArrayList<>();

    private CalculationRegistry() {}

    // ==================== 初始化 ====================

    private static void init() {
        // The second check inside the lock stops a thread that waited on the lock from loading
        // again and duplicating every entry.
        if (initialized) return;
        synchronized (CalculationRegistry.class) {
            if (initialized) return;
            try {
                loadRegistry();
            } catch (Exception e) {
                System.err.println("[CalculationRegistry] load failed: " + e.getMessage());
                e.printStackTrace();
            }
            initialized = true;
        }
    }

    private static void loadRegistry() {
        // When readAsset returns null, the list stays empty: listAll and findByQuery give empty
        // lists and findById gives null.
        String registryJson = readAsset(ASSET_ROOT + "/registry.json");
        if (registryJson == null) {
            System.err.println("[CalculationRegistry] assets/" + ASSET_ROOT + "/registry.json not found");
            return;
        }

        JSONArray arr = JSON.parseObject(registryJson).getJSONArray("calculations");
        if (arr == null) return;

        for (int i = 0; i < arr.size(); i++) {
            JSONObject item = arr.getJSONObject(i);
            String id = item.getString("id");
            // Entries without an id are dropped; duplicate ids are both kept, and findById returns
            // the first.
            if (id == null || id.isEmpty()) continue;

            CalcMeta meta = new CalcMeta();
            meta.id = id;
            meta.name = item.getString("name");
            meta.category = item.getString("category");

            // 读 meta.json，其中的 name / category 覆盖 registry 中的值
            String metaJson = readAsset(ASSET_ROOT + "/" + id + "/meta.json");
            if (metaJson != null) {
                JSONObject m = JSON.parseObject(metaJson);
                if (m.getString("name") != null) meta.name = m.getString("name");
                if (m.getString("category") != null) meta.category = m.getString("category");
                meta.description = m.getString("description");
                meta.legalBasis = m.getString("legal_basis");
                JSONArray kw = m.getJSONArray("trigger_keywords");
                if (kw != null) {
                    meta.triggerKeywords = new ArrayList<>(kw.size());
                    for (int k = 0; k < kw.size(); k++) meta.triggerKeywords.add(kw.getString(k));
                } else {
                    meta.triggerKeywords = Collections.emptyList();
                }
            } else {
                meta.triggerKeywords = Collections.emptyList();
            }

            CALCULATIONS.add(meta);
        }
        System.out.println("[CalculationRegistry] loaded " + CALCULATIONS.size() + " calculations");
    }

    private static String readAsset(String path) {
        // Any failure, including a missing file, yields null; bytes are collected before UTF-8
        // decoding so characters split across reads decode correctly.
        try (InputStream in = ReApp.c.getAssets().open(path)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    // ==================== 对外 API ====================

    public static List<CalcMeta> listAll() {
        init();
        // A read-only view of the shared list, not a copy.
        return Collections.unmodifiableList(CALCULATIONS);
    }

    public static CalcMeta findById(String id) {
        if (id == null || id.isEmpty()) return null;
        init();
        for (CalcMeta m : CALCULATIONS) {
            if (m.id.equals(id)) return m;
        }
        return null;
    }

    /**
     * 按关键词检索，返回最多 limit 个匹配。
     * 评分：query 包含 trigger_keywords 中的关键词 +10 分加关键词长度、包含 name +20 分、
     * query 中的词出现在 description 里 +2 分
     */
    public static List<CalcMeta> findByQuery(String query, int limit) {
        init();
        // A blank query skips scoring and returns a copy of the first limit entries in registry
        // order.
        if (query == null || query.isEmpty() || query.trim().isEmpty()) {
            // 空 query 返回前 limit 个
            List<CalcMeta> all = CALCULATIONS;
            return new ArrayList<>(all.subList(0, Math.min(limit, all.size())));
        }
        String q = query.toLowerCase();
        List<ScoredMeta> scored = new ArrayList<>();
        for (CalcMeta m : CALCULATIONS) {
            int score = 0;
            if (m.triggerKeywords != null) {
                for (String kw : m.triggerKeywords) {
                    if (kw != null && !kw.isEmpty() && q.contains(kw.toLowerCase())) {
                        // Longer keywords weigh more: a query containing keyword "工伤" adds
                        // 10+2=12, and if it also contains the full name the entry gains 20 more,
                        // 32 in total.
                        score += 10 + kw.length();
                    }
                }
            }
            if (m.name != null && q.contains(m.name.toLowerCase())) score += 20;
            if (m.description != null) {
                String desc = m.description.toLowerCase();
                // query 中长度不小于 2 的词出现在 description 里
                for (String term : q.split("[\\s,，。;；、？?！!()\\[\\]【】]+")) {
                    if (term.length() >= 2 && desc.contains(term)) score += 2;
                }
            }
            // Zero-score entries are left out, so a query matching nothing returns an empty list.
            if (score > 0) scored.add(new ScoredMeta(m, score));
        }
        // Highest score first; List.sort is stable, so ties keep registry order.
        scored.sort((Comparator<ScoredMeta>) (a, b) -> Integer.compare(b.score, a.score));
        List<CalcMeta> out = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, scored.size()); i++) out.add(scored.get(i).meta);
        return out;
    }

    // ==================== 内部类 ====================

    private static class ScoredMeta {
        final CalcMeta meta;
        final int score;
        ScoredMeta(CalcMeta meta, int score) { this.meta = meta; this.score = score; }
    }

    /** 计算块元数据快照 */
    public static class CalcMeta {
        public String id;
        public String name;
        public String category;
        public String description;
        public String legalBasis;
        /**
         * Never null after loading: empty when meta.json or its trigger_keywords is absent.
         */
        public List<String> triggerKeywords;

        @Override
        public String toString() { return id + " (" + name + ")"; }
    }
}
