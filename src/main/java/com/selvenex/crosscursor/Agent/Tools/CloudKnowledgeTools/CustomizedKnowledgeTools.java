/*
 * Provides agent tools that look up the user's knowledge entries, held in the shared list
 * ReApp.knowledgeInfos. Each tool first calls ensureKnowledgeLoaded. That method fills the list
 * from the local database, and only if it is still empty does it post the user's phone to the
 * server. It downloads no more than once per 24 hours, tracked by a timestamp in
 * SharedPreferences. Downloaded entries are merged by title and written back through DBHelper.
 * Search ranks entries by embedding cosine similarity between the query and each title.
 */
package com.selvenex.crosscursor.Agent.Tools.CloudKnowledgeTools;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.Tools.CloudKnowledgeTools.Bean.SearchResult;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.DBHelper;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.CosineSimilarity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

public class CustomizedKnowledgeTools {

    /**
     * SharedPreferences file name and key for the time, in epoch milliseconds, of the last
     * download attempt.
     */
    private static final String SYNC_PREF = "agent_kn_sync";
    private static final String SYNC_KEY = "last_sync_time";

    /**
     * Returns null when the list stays empty, when no embedding model is available, when nothing
     * scores above the threshold, or when any step throws.
     */
    @Tool("在用户自定义知识库中搜索关键词。参数 query 必填。")
    public static String searchCustomizedKnowledge(String query) {
        ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "正在搜索用户自定义知识库..."));
        ensureKnowledgeLoaded();

        if (ReApp.knowledgeInfos == null || ReApp.knowledgeInfos.isEmpty()) {
            ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "用户自定义知识库为空.."));
            return null;
        }

        try {
            EmbeddingModel embeddingModel = AgentBase.getEmbeddingModel();
            if (embeddingModel != null) {
                // The query is embedded once, but every non-blank title is embedded again on each
                // call, so the cost grows with the number of entries.
                Embedding queryEmb = embeddingModel.embed(query).content();

                List<SearchResult> results = new ArrayList<>();
                for (KnowledgeInfo info : ReApp.knowledgeInfos) {
                    // Entries with a null or blank title are skipped because the title is the only
                    // text compared.
                    if (info.getKnowledge_title() == null || info.getKnowledge_title().trim().isEmpty()) {
                        continue;
                    }
                    Embedding emb = embeddingModel.embed(info.getKnowledge_title()).content();
                    double similarity = CosineSimilarity.between(queryEmb, emb);
                    // The threshold is strict: a score of exactly 0.8 is dropped.
                    if (similarity > 0.8) {
                        results.add(new SearchResult(info, similarity));
                    }
                }
                // Sorts by descending score. For example, scores 0.81, 0.95, 0.9, 0.85 become
                // 0.95, 0.9, 0.85, 0.81, and the cut below keeps the first three.
                results.sort((a, b) -> Double.compare(b.score, a.score));

                if (results.size() > 3) {
                    results = new ArrayList<>(results.subList(0, 3));
                }
                if (!results.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    int idx = 1;
                    for (SearchResult r : results) {
                        // Each hit becomes one line of the form "[n] title：content", numbered from
                        // 1.
                        sb.append("[")
                                .append(idx)
                                .append("] ")
                                .append(r.info.getKnowledge_title())
                                .append("：")
                                .append(r.info.getKnowledge_content())
                                .append("\n");
                        idx++;
                    }
                    // The formatted text is also stored on AgentBase, but only when at least one
                    // entry matched.
                    AgentBase.lastCloudKnowledge = sb.toString();
                    return sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Tool("列出所有云端知识库标题")
    public List<String> listKnowledgeTitles() {
        ensureKnowledgeLoaded();
        List<String> result = new ArrayList<>();
        if (ReApp.knowledgeInfos != null) {
            for (KnowledgeInfo info : ReApp.knowledgeInfos) {
                result.add(info.getKnowledge_title());
            }
        }
        return result;
    }

    @Tool("根据标题获取知识库内容。参数 title 必填，不能为空。")
    public String getKnowledgeContent(String title) {
        ensureKnowledgeLoaded();
        if (ReApp.knowledgeInfos != null) {
            for (KnowledgeInfo info : ReApp.knowledgeInfos) {
                // An exact, case-sensitive title match returns the first entry found, so later
                // entries with the same title are never reached.
                if (title.equals(info.getKnowledge_title())) {
                    return info.getKnowledge_content();
                }
            }
        }
        return "未找到相关内容";
    }

    private static void ensureKnowledgeLoaded() {
        if (ReApp.knowledgeInfos == null || ReApp.knowledgeInfos.isEmpty()) {
            // The database is read only when the shared list is null or empty, so entries already
            // in memory take priority over the stored copy.
            ReApp.knowledgeInfos = DBHelper.GetKnowledgeInfo(ReApp.c);
        }

        if (ReApp.knowledgeInfos != null && !ReApp.knowledgeInfos.isEmpty()) {
            return;
        }

        // Download from the server at most once per day
        long lastSync = getLastKnowledgeSyncTime();
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours. With a last attempt at time t, a call at t + 86400000 still
        // returns, and a call one millisecond later downloads. A stored value of 0 means any
        // current time passes.
        if (now - lastSync <= 86400000L) {
            return;
        }

        downloadKnowledge();
    }

    private static void downloadKnowledge() {
        // Without a logged-in user phone, the method returns before the try block, so no sync time
        // is recorded and the next call may try again.
        if (ReApp.LUInfo == null || ReApp.LUInfo.getPhone() == null) {
            return;
        }

        try {
            FormBody body = new FormBody.Builder()
                    .add("phone", ReApp.LUInfo.getPhone())
                    .build();

            Request request = new Request.Builder()
                    .url(Constant.DownloadKn)
                    .post(body)
                    .build();

            try (Response response = ReApp.ok.newCall(request).execute()) {
                if (response.isSuccessful() && response.body() != null) {
                    // The response must be a JSON object with a "kn" field holding an array of
                    // entries; anything else leaves the list unchanged.
                    JSONObject obj = JSON.parseObject(response.body().string());
                    if (obj != null && obj.containsKey("kn")) {
                        List<KnowledgeInfo> infos = JSON.parseArray(obj.getString("kn"), KnowledgeInfo.class);
                        if (infos != null && !infos.isEmpty()) {
                            // Titles already present seed the set, so downloaded entries whose
                            // title is already known are skipped. A repeated title within the
                            // download is added only once.
                            Set<String> existing = new HashSet<>();
                            if (ReApp.knowledgeInfos == null) {
                                ReApp.knowledgeInfos = new ArrayList<>();
                            }
                            for (KnowledgeInfo knowledgeInfo : ReApp.knowledgeInfos) {
                                existing.add(knowledgeInfo.getKnowledge_title());
                            }

                            boolean updated = false;
                            for (KnowledgeInfo info : infos) {
                                if (!existing.contains(info.getKnowledge_title())) {
                                    ReApp.knowledgeInfos.add(info);
                                    existing.add(info.getKnowledge_title());
                                    updated = true;
                                }
                            }

                            // The database is rewritten only when at least one new title was
                            // added.
                            if (updated) {
                                DBHelper.SetKnowledgeInfo();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The attempt time is saved in finally, so a failed request or an empty reply also
            // blocks further downloads for 24 hours.
            setLastKnowledgeSyncTime(System.currentTimeMillis());
        }
    }

    private static long getLastKnowledgeSyncTime() {
        try {
            // A missing preference, or any exception while reading it, yields 0, which lets the
            // next check download.
            return ReApp.c.getSharedPreferences(SYNC_PREF, Context.MODE_PRIVATE).getLong(SYNC_KEY, 0L);
        } catch (Exception e) {
            return 0L;
        }
    }

    private static void setLastKnowledgeSyncTime(long timeMillis) {
        try {
            ReApp.c.getSharedPreferences(SYNC_PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(SYNC_KEY, timeMillis)
                    .apply();
        } catch (Exception ignored) {
        }
    }
}
