/*
 * Finds legal articles for a question by calling an HTTP similarity-search service and then has an
 * LLM agent narrow the results. searchLawsWithTopk builds the request URL and returns either the
 * raw JSON body or a Chinese status message. searchLaws and searchLawRaw wrap it, and
 * searchLawWithLLM passes the formatted articles to a LegalRetrievalAgent that picks article ids.
 * searchLawAuto first asks a LawQueryRefinerAgent to split the question into up to five groups,
 * runs each group's queries in parallel, drops articles already seen in any group, filters each
 * group with the LLM and joins what is kept under per-group headings. If parsing or any later step
 * fails, it falls back to searchLawWithLLM with nationwide scope.
 */
package com.selvenex.crosscursor.Agent.Tools.LawSearchTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.Consultation.LawQueryRefinerAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.LegalRetrievalAgent;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.Tool;
import dev.langchain4j.service.AiServices;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds only static methods and no shared fields; each call builds its own HTTP client and its own
 * agents.
 */
public class LawSearchTools {

    // 清洗内容中残留的结果序号：
    // 1. 支持前导序号（如 "1. 内容..." / "12、内容..." / "3) 内容..." / "4: 内容..."）。
    // 2. 序号后必须带分隔符，避免把正常法条正文中的数字误删。
    private static String stripLeadingResultIndex(String text) {
        if (text == null) {
            return "";
        }
        String trimmed = text.trim();
        // The regex needs digits followed by a separator, so "12、合同…" becomes "合同…", while
        // "2020年…" is kept because 年 is not a separator.
        return trimmed.replaceAll("^\\s*\\d+\\s*[\\.．、\\)）:]\\s*", "").trim();
    }

    private static String normalizeArticleForDedup(String text) {
        String cleaned = stripLeadingResultIndex(text);
        // Collapses whitespace runs so the same article counts once when two queries return it
        // with different spacing or index prefixes; for example "1. 甲  乙" and "3) 甲 乙" both give
        // the key "甲 乙".
        return cleaned
                .replaceAll("\\s+", " ")
                .trim();
    }

    @Tool("""
            法律条文语义检索：
            功能：根据用户的问题或关键词，检索相关的法律法规条文。
            注意：所有参数均为必填项。
            参数说明：
              - keywords: (必填) 检索关键词或自然语言描述，例如“合同违约责任”
              - scope: (必填) 用户所在地区，比如”四川省成都市“。如果不确定或涉及全国，必须传“全国”
            返回值：
              - 返回相关的法律条文列表（JSON格式）
            使用说明：
              - 请根据用户的具体问题提取关键信息作为 keywords。
              - 必须确保所有参数都有值，不能为 null。
            """)
    public static String searchLaws(String keywords, String scope) {
        // The tool entry always asks the service for five final results.
        return searchLawsWithTopk(keywords, scope, 5);
    }

    // 按指定 topk_final 检索法律条文
    public static String searchLawsWithTopk(String keywords, String scope, int topkFinal) {
        try {
            // Blank keywords produce a message string instead of an exception, so every outcome
            // reaches the caller as text.
            if (keywords == null || keywords.trim().isEmpty()) {
                return "检索内容不能为空";
            }

            // Clamps the requested count to the range 1 to 20, so 0 becomes 1 and 50 becomes 20;
            // topk_global and topk_local stay fixed at 5.
            int finalK = Math.max(1, Math.min(topkFinal, 20));
            String baseUrl = Constant.SearchSimilarLaw
                    + URLEncoder.encode(keywords, "UTF-8")
                    + "&topk_global=5&topk_local=5"
                    + "&topk_final=" + finalK;
            String url = baseUrl;

            // 如果 Scope 为空、或者是"全国"，则不传 scope 参数
            if (scope != null && !scope.trim().isEmpty() && !"全国".equals(scope)) {
                url += "&scope=" + URLEncoder.encode(scope, "UTF-8");
            }

            // A new client is built on each call, with a 10-second connect timeout and a 20-second
            // read timeout; a timeout throws and ends up in the catch below.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .readTimeout(Duration.ofSeconds(20))
                    .build();

            Request request = new Request.Builder().url(url).get().build();

            try (Response response = okHttpClient.newCall(request).execute()) {
                if (response.code() == 200) {
                    String json = response.body() == null ? "" : response.body().string();

                    // 简单的空结果判断（如果返回 [] 或者 {}，也视为无结果）
                    if (json.isEmpty()) return "未检索到相关法条";
                    // The "[]" and "{}" cases return a message that still contains the no-result
                    // phrase, so callers that match that phrase treat them the same as an empty
                    // body.
                    if ("[]".equals(json.trim()) || "{}".equals(json.trim())) return "未检索到相关法条 (Empty JSON)";

                    return json;
                } else {
                    return "检索服务返回错误: " + response.code();
                }
            }

        } catch (Exception e) {
            // Encoding, network and read errors all become a message string, so this method does
            // not propagate exceptions.
            return "法律检索失败，可能是服务不可用。错误信息：" + e.getMessage();
        }
    }

    public static String searchLawWithLLM(String keywords, String scope) {
        String lawsResult = searchLaws(keywords, scope);
        // Failures are detected by substring on searchLaws' messages: the no-result text
        // (including the Empty JSON variant) and the non-200 text both stop here.
        if (lawsResult.contains("未检索到相关法条") || lawsResult.contains("检索服务返回错误")) {
            return "未检索到相关法律条文";
        }

        List<String> recallArticles = TextHelper.formatLegalArticlesWithId(lawsResult);
        if (recallArticles.isEmpty()) {
            return "未检索到相关法律条文";
        }

        String recallText = String.join("\n\n", recallArticles);
        LegalRetrievalAgent legalRetrievalAgent = AiServices.builder(LegalRetrievalAgent.class)
                .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                .build();
        String userContent = "【用户问题】\n" + keywords + "\n\n" +
                "【召回的法律条文】\n" + recallText;
        // The agent replies with raw id text; a blank reply, "无" or "[]" means it kept nothing.
        String selectedIdsRaw = legalRetrievalAgent.filterLegalArticles(userContent);

        if (selectedIdsRaw == null || selectedIdsRaw.trim().isEmpty() || "无".equals(selectedIdsRaw.trim()) || "[]".equals(selectedIdsRaw.trim())) {
            return "未检索到相关法律条文";
        }
        // TextHelper maps the chosen ids back onto the recalled article list, and an empty mapping
        // counts as no result.
        String filteredResult = TextHelper.selectArticlesByIds(recallArticles, selectedIdsRaw);
        if (filteredResult.isEmpty()) {
            return "未检索到相关法律条文";
        }
        ReApp.debug("INFO: LLM筛选后的法律条文: " + filteredResult);
        return filteredResult;
    }

    /**
     * Refines the question into groups, searches each group, filters each group with the LLM and
     * returns the headed, merged text; any uncaught exception falls back to a single nationwide
     * search.
     */
    public static String searchLawAuto(String keywords) {
        try {
            LawQueryRefinerAgent refinerAgent = AiServices.builder(LawQueryRefinerAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                    .build();
            String refinerOutput = refinerAgent.refineQuery(keywords);

            List<String> groupKeywords = new ArrayList<>();
            List<List<String>> groupArticleQueries = new ArrayList<>();
            // Nationwide is the default and is replaced only when the refiner's JSON gives a
            // non-blank scope.
            String scope = "全国";

            try {
                JSONObject jsonObject = JSON.parseObject(
                        TextHelper.extractJsonFromResponse(refinerOutput)
                );

                if (jsonObject != null) {
                    JSONArray groups = jsonObject.getJSONArray("groups");
                    if (groups != null && !groups.isEmpty()) {
                        // At most the first five groups are used and the rest are ignored.
                        int groupSize = Math.min(groups.size(), 5);
                        for (int i = 0; i < groupSize; i++) {
                            JSONObject group = groups.getJSONObject(i);
                            if (group == null) {
                                continue;
                            }
                            String groupKeyword = group.getString("keywords");
                            String hypothetical = group.getString("hypothetical");
                            List<String> singleGroupQueries = new ArrayList<>();
                            if (groupKeyword != null && !groupKeyword.trim().isEmpty()) {
                                singleGroupQueries.add(groupKeyword.trim());
                            }
                            if (hypothetical != null && !hypothetical.trim().isEmpty()) {
                                singleGroupQueries.add(hypothetical.trim());
                            }
                            if (!singleGroupQueries.isEmpty()) {
                                // A group without keywords but with a hypothetical gets the title
                                // "要点N", where N counts kept groups; for example, the third kept
                                // group becomes "要点3".
                                groupKeywords.add(groupKeyword != null && !groupKeyword.trim().isEmpty() ? groupKeyword.trim() : "要点" + (groupKeywords.size() + 1));
                                groupArticleQueries.add(singleGroupQueries);
                            }
                        }
                    }

                    String scopeResult = jsonObject.getString("scope");
                    if (scopeResult != null && !scopeResult.trim().isEmpty()) {
                        scope = scopeResult;
                    }
                }
            } catch (Exception parseEx) {
                // Groups parsed before the exception stay in the lists and are still searched, and
                // the scope keeps whatever value it had at that point.
                ReApp.debug("WARN: Failed to parse JSON, fallback to direct search: " + parseEx.getMessage());
            }

            if (groupArticleQueries.isEmpty()) {
                ReApp.debug("INFO: 未解析到groups，回退到直接检索");
                // The fallback ignores any scope the refiner parsed and searches nationwide.
                return searchLawWithLLM(keywords, "全国");
            }

            ReApp.debug("INFO: 检索分组数量: " + groupArticleQueries.size());
            for (int i = 0; i < groupKeywords.size(); i++) {
                ReApp.debug("INFO:   [组" + (i + 1) + "] 标题(keywords)=" + groupKeywords.get(i)
                        + " | 检索词数=" + groupArticleQueries.get(i).size());
            }

            ReApp.debug("INFO: 地域范围: " + scope);

            StringBuilder allFilteredResults = new StringBuilder();
            int validGroupCount = 0;
            // One set is shared across all groups, so an article recalled for group 1 is removed
            // from group 2's list; a later group only gets new articles.
            Set<String> seenArticles = new LinkedHashSet<>();
            int mergedArticleCount = 0;

            ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "正在并行检索 " + groupArticleQueries.size() + " 组相关法律条文..."));
            ExecutorService searchExecutor = null;
            try {
                int queryCount = 0;
                for (List<String> singleGroupQueries : groupArticleQueries) {
                    queryCount += singleGroupQueries.size();
                }
                // The pool size is the total query count capped at 6 and floored at 1; five groups
                // with two queries each give 10, so 6 threads.
                searchExecutor = Executors.newFixedThreadPool(Math.min(Math.max(1, queryCount), 6));
                // The lambdas need effectively final copies of the executor and the scope.
                final ExecutorService executor = searchExecutor;
                final String searchScope = scope;

                for (int groupIndex = 0; groupIndex < groupArticleQueries.size(); groupIndex++) {
                    List<String> singleGroupQueries = groupArticleQueries.get(groupIndex);
                    String keyword = groupKeywords.get(groupIndex);
                    List<CompletableFuture<List<String>>> queryFutures = new ArrayList<>();
                    for (String query : singleGroupQueries) {
                        ReApp.debug("INFO: [组" + (groupIndex + 1) + "] BGE召回任务已提交: " + query);
                        queryFutures.add(CompletableFuture
                                .supplyAsync(() -> searchLawRaw(query, searchScope), executor)
                                .exceptionally(ex -> {
                                    ReApp.debug("WARN: BGE召回失败, query: " + query + ", error: " + ex.getMessage());
                                    return new ArrayList<>();
                                }));
                    }

                    // Groups run one after another and only the queries within a group run in
                    // parallel; waiting here makes merging follow query order (keywords first,
                    // then hypothetical), so deduplication is deterministic.
                    CompletableFuture.allOf(queryFutures.toArray(new CompletableFuture[0])).join();

                    List<String> mergedArticles = new ArrayList<>();
                    for (CompletableFuture<List<String>> future : queryFutures) {
                        List<String> singleQueryArticles = future.join();
                        for (String rawItem : singleQueryArticles) {
                            // The service's own index is removed before the key is computed, and
                            // the article is stored without it.
                            String item = stripLeadingResultIndex(rawItem);
                            if (item.isEmpty()) {
                                continue;
                            }
                            String dedupKey = normalizeArticleForDedup(item);
                            if (dedupKey.isEmpty() || !seenArticles.add(dedupKey)) {
                                continue;
                            }
                            mergedArticles.add(item);
                            mergedArticleCount++;
                        }
                    }

                    if (mergedArticles.isEmpty()) {
                        ReApp.debug("INFO: [组" + (groupIndex + 1) + "] BGE召回无法条");
                        continue;
                    }

                    List<String> normalizedArticles = new ArrayList<>();
                    for (int i = 0; i < mergedArticles.size(); i++) {
                        // Renumbers from 1 so the ids the LLM returns refer to positions in
                        // normalizedArticles, which is the list passed to selectArticlesByIds.
                        normalizedArticles.add((i + 1) + ". " + mergedArticles.get(i));
                    }

                    String recallText = String.join("\n\n", normalizedArticles);
                    LegalRetrievalAgent legalRetrievalAgent = AiServices.builder(LegalRetrievalAgent.class)
                            .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                            .build();
                    String userContent = "【用户问题】\n" + keywords + "\n\n"
                            + "【召回的法律条文】\n" + recallText;
                    // This makes one LLM call per group with non-empty recall, called one at a
                    // time.
                    String filteredResult = legalRetrievalAgent.filterLegalArticles(userContent);

                    if (filteredResult != null && !filteredResult.trim().isEmpty()
                            && !"无".equals(filteredResult.trim())
                            && !"[]".equals(filteredResult.trim())) {
                        String selectedRaw = TextHelper.selectArticlesByIds(normalizedArticles, filteredResult);
                        if (selectedRaw != null && !selectedRaw.trim().isEmpty()) {
                            List<String> selectedArticles = new ArrayList<>();
                            // The selected text is split on blank lines, and the numbering added
                            // above is removed again before output.
                            for (String item : selectedRaw.split("\\n\\s*\\n+")) {
                                String trimmedItem = stripLeadingResultIndex(item.trim());
                                if (!trimmedItem.isEmpty()) {
                                    selectedArticles.add(trimmedItem);
                                }
                            }
                            if (!selectedArticles.isEmpty()) {
                                ReApp.debug("INFO: [组" + (groupIndex + 1) + "] LLM筛选后法条数: " + selectedArticles.size());
                                // Groups are separated by a blank line, with none placed before
                                // the first kept group.
                                if (validGroupCount > 0 && allFilteredResults.length() > 0) {
                                    allFilteredResults.append("\n\n");
                                }
                                // Each kept group is headed by its title in 【】, followed by its
                                // articles separated by blank lines.
                                allFilteredResults.append("【").append(keyword).append("】\n");
                                allFilteredResults.append(String.join("\n\n", selectedArticles));
                                validGroupCount++;
                            }
                        }
                    } else {
                        ReApp.debug("INFO: [组" + (groupIndex + 1) + "] LLM筛选后无法条");
                    }
                }
            } finally {
                // Shutdown runs in finally so the pool threads end even if an LLM call throws;
                // tasks already submitted are allowed to finish.
                if (searchExecutor != null) {
                    searchExecutor.shutdown();
                }
            }

            // If no group kept any article, the method returns the same no-result text as
            // searchLawWithLLM.
            if (allFilteredResults.length() == 0) {
                return "未检索到相关法律条文";
            }

            // mergedArticleCount counts the unique recalled articles before LLM filtering, not the
            // articles kept.
            ReApp.debug("INFO: 共获取 " + validGroupCount + " 组有效检索结果，去重后法条数量: " + mergedArticleCount);
            ReApp.debug("INFO: 获取到的法律条文: " + allFilteredResults);
            ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "法律条文检索完成..."));

            return allFilteredResults.toString();

        } catch (Exception e) {
            // Failures outside the per-query handling, such as the refiner call or an LLM filter
            // call, end up here.
            ReApp.debug("WARN: searchLawAuto failed, fallback to direct search, error: " + e.getMessage());
            return searchLawWithLLM(keywords, "全国");
        }
    }

    private static List<String> searchLawRaw(String keywords, String scope) {
        // Turns the no-result and non-200 messages into an empty list for the parallel merge; any
        // other string from searchLaws goes to the formatter.
        String lawsResult = searchLaws(keywords, scope);
        if (lawsResult.contains("未检索到相关法条") || lawsResult.contains("检索服务返回错误")) {
            return new ArrayList<>();
        }
        return TextHelper.formatLegalArticlesWithId(lawsResult);
    }
}
