/*
 * Finds local consultation knowledge in app assets under knowledge/consult, where each
 * subdirectory holding .txt files is a category and each file name without ".txt" is a knowledge
 * title. buildCategoryContextForRouter embeds the query once and lists, for every category, the
 * titles closest to it by cosine similarity, giving numbered text from which a category can be
 * picked. searchLocalConsultKnowledgeByCategoryId takes that 1-based number, ranks the category's
 * files, lets a BASIC-tier LLM selector choose among the top five, and returns the chosen files'
 * text. Both paths fill and reuse one shared title-embedding cache, and failures turn into an
 * empty string.
 */
package com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools;

import android.content.res.AssetManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.Consultation.LocalConsultKnowledgeSelectorAgent;
import com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.Bean.LocalConsultCandidateEntry;
import com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.Bean.LocalConsultCategoryEntry;
import com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.Bean.ScoredTitle;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.service.AiServices;
import dev.langchain4j.store.embedding.CosineSimilarity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalConsultKnowledgeTools {
    private static final String LOCAL_CONSULT_ASSET_ROOT = "knowledge/consult";

    /**
     * Keyed by "categoryName/fileName". Entries are only added in this code, so a title is
     * embedded at most once per key unless two threads miss at the same time.
     */
    private static final Map<String, Embedding> LOCAL_CONSULT_TITLE_EMBEDDING_CACHE = new ConcurrentHashMap<>();

    /**
     * The two parts are joined without a separator, with null treated as empty, e.g. "rent " +
     * null gives "rent ".
     */
    public static String searchLocalConsultKnowledgeByCategoryId(String queryPart1, String queryPart2, int categoryId) {
        String query = (queryPart1 == null ? "" : queryPart1) + (queryPart2 == null ? "" : queryPart2);
        if (query.trim().isEmpty()) {
            return "";
        }
        List<LocalConsultCategoryEntry> categories = listLocalConsultCategories();
        if (categories.isEmpty()) {
            return "";
        }
        // categoryId follows the 1-based numbering from listLocalConsultCategories, which is
        // re-listed and re-sorted on each call. With 4 categories, id 4 reads index 3, while 0 or
        // 5 returns "".
        if (categoryId < 1 || categoryId > categories.size()) {
            return "";
        }
        return searchWithinCategory(query, categories.get(categoryId - 1));
    }

    /**
     * Output looks like "1. name\n- title\n- title\n\n2. name\n...", trimmed at the end. A
     * maxTitlesPerCategory below 1 is raised to 1.
     */
    public static String buildCategoryContextForRouter(String queryPart1, String queryPart2, int maxTitlesPerCategory) {
        String query = (queryPart1 == null ? "" : queryPart1) + (queryPart2 == null ? "" : queryPart2);
        if (query.trim().isEmpty()) {
            return "";
        }
        EmbeddingModel model = AgentBase.getEmbeddingModel();
        if (model == null) {
            return "";
        }
        List<LocalConsultCategoryEntry> categories = listLocalConsultCategories();
        if (categories.isEmpty()) {
            return "";
        }
        try {
            // The query is embedded once and reused for every category's ranking.
            Embedding qEmb = model.embed(query).content();
            StringBuilder sb = new StringBuilder();
            for (LocalConsultCategoryEntry category : categories) {
                if (category == null || category.path == null) {
                    continue;
                }
                sb.append(category.id).append(". ").append(category.name).append('\n');
                List<String> titles = findTopTitlesInCategory(qEmb, model, category, Math.max(1, maxTitlesPerCategory));
                if (titles.isEmpty()) {
                    sb.append("- 暂无知识点\n");
                } else {
                    for (String t : titles) {
                        sb.append("- ").append(t).append('\n');
                    }
                }
                sb.append('\n');
            }
            return sb.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns up to top titles of one category, best cosine score first. A title whose embedding
     * fails is skipped, so one bad title does not empty the list.
     */
    private static List<String> findTopTitlesInCategory(Embedding qEmb,
                                                        EmbeddingModel model,
                                                        LocalConsultCategoryEntry category,
                                                        int top) {
        if (qEmb == null || model == null || category == null || category.path == null) {
            return Collections.emptyList();
        }
        List<String> titleFiles;
        try {
            titleFiles = new ArrayList<>();
            AssetManager assetManager = ReApp.c.getAssets();
            String[] files = assetManager.list(category.path);
            for (String file : files) {
                String lower = file.toLowerCase(Locale.ROOT);
                if (lower.endsWith(".txt")) {
                    titleFiles.add(file);
                }
            }
        } catch (Exception e) {
            return Collections.emptyList();
        }
        if (titleFiles.isEmpty()) {
            return Collections.emptyList();
        }
        List<ScoredTitle> ranked = new ArrayList<>();
        for (String file : titleFiles) {
            // The suffix test here is case-sensitive while the filter is not, so a file named
            // "X.TXT" keeps its suffix in the title.
            String title = file.endsWith(".txt") ? file.substring(0, file.length() - 4) : file;
            if (title.trim().isEmpty()) {
                continue;
            }
            String cacheKey = category.name + "/" + file;
            Embedding emb = LOCAL_CONSULT_TITLE_EMBEDDING_CACHE.get(cacheKey);
            try {
                if (emb == null) {
                    emb = model.embed(title).content();
                    LOCAL_CONSULT_TITLE_EMBEDDING_CACHE.put(cacheKey, emb);
                }
                double score = CosineSimilarity.between(qEmb, emb);
                ranked.add(new ScoredTitle(title, score));
            } catch (Exception ignored) {
            }
        }
        ranked.sort((a, b) -> Double.compare(b.score, a.score));
        // Cuts to the first top entries, e.g. 7 ranked titles with top 3 keep the 3 highest
        // scores.
        List<ScoredTitle> top3 = ranked.size() > top ? ranked.subList(0, top) : ranked;
        List<String> result = new ArrayList<>();
        for (ScoredTitle s : top3) {
            result.add(s.title);
        }
        return result;
    }

    /**
     * Candidate ids 1..5 are shown to the selector together with titles and previews, and the ids
     * it picks are mapped back to files here.
     */
    private static String searchWithinCategory(String query, LocalConsultCategoryEntry category) {
        if (category == null) {
            return "";
        }
        List<LocalConsultCandidateEntry> top5 = buildTopLocalConsultCandidates(query, category, 5);
        if (top5.isEmpty()) {
            return "";
        }
        StringBuilder candidates = new StringBuilder();
        for (LocalConsultCandidateEntry item : top5) {
            candidates.append("id:").append(item.id)
                    .append("\n标题:").append(item.title)
                    .append("\n预览:").append(item.preview)
                    .append("\n\n");
        }

        List<Integer> selected = Collections.emptyList();
        try {
            LocalConsultKnowledgeSelectorAgent selector = AiServices
                    .builder(LocalConsultKnowledgeSelectorAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                    .build();
            String selectorReply = selector.select(
                    "【用户问题】\n" + query + "\n\n" +
                            "【候选知识点列表】\n" + candidates
            );
            // The selector reply may wrap JSON in other text, so the JSON part is extracted before
            // reading "selected_ids".
            JSONObject selectorJson = JSON.parseObject(TextHelper.extractJsonFromResponse(selectorReply));
            Object ids = selectorJson == null ? null : selectorJson.get("selected_ids");
            selected = parseSelectedIds(ids);
        } catch (Exception ignored) {
        }

        // No ids, an unparsable reply or a failed selector call all end here with "".
        if (selected.isEmpty()) {
            return "";
        }

        Map<Integer, LocalConsultCandidateEntry> byId = new HashMap<>();
        for (LocalConsultCandidateEntry c : top5) {
            byId.put(c.id, c);
        }
        StringBuilder result = new StringBuilder();
        // Keeps the selector's order. Ids not among the candidates, e.g. 6 when only 5 exist, and
        // files that read as blank are skipped.
        for (Integer id : selected) {
            if (id == null) {
                continue;
            }
            LocalConsultCandidateEntry entry = byId.get(id);
            if (entry == null) {
                continue;
            }
            String text = readAssetTextSafe(entry.path);
            if (text.trim().isEmpty()) {
                continue;
            }
            String trimmed = text.trim();
            // Each file's text is capped at its first 3000 characters after trimming.
            if (trimmed.length() > 3000) {
                trimmed = trimmed.substring(0, 3000);
            }
            result.append('[').append(id).append("] ").append(entry.title).append('\n').append(trimmed).append("\n\n");
        }
        return result.toString().trim();
    }

    /**
     * Category ids come from name order, not asset order. For example, items "tax", "labor",
     * "readme.md" and "empty" (no .txt files) give labor=1 and tax=2, because names with a dot are
     * taken as files and directories without .txt files are dropped.
     */
    private static List<LocalConsultCategoryEntry> listLocalConsultCategories() {
        try {
            AssetManager assetManager = ReApp.c.getAssets();
            String[] items = assetManager.list(LOCAL_CONSULT_ASSET_ROOT);
            if (items == null || items.length == 0) {
                return Collections.emptyList();
            }
            Map<String, Integer> dirCounts = new HashMap<>();
            for (String item : items) {
                if (item == null || item.trim().isEmpty()) {
                    continue;
                }
                boolean looksLikeFile = item.contains(".");
                if (looksLikeFile) {
                    continue;
                }
                String dirPath = LOCAL_CONSULT_ASSET_ROOT + "/" + item;
                // A directory counts as a category only if it holds at least one .txt file, so
                // empty folders never receive an id.
                int txtCount = countTxtFiles(dirPath);
                if (txtCount > 0) {
                    dirCounts.put(item, txtCount);
                }
            }
            if (dirCounts.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> sortedNames = new ArrayList<>(dirCounts.keySet());
            Collections.sort(sortedNames);

            List<LocalConsultCategoryEntry> entries = new ArrayList<>();
            int id = 1;
            for (String name : sortedNames) {
                entries.add(new LocalConsultCategoryEntry(id, name, LOCAL_CONSULT_ASSET_ROOT + "/" + name));
                id++;
            }
            return entries;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Counts entries whose lower-cased name ends with ".txt". Any listing error counts as 0, which
     * excludes the directory.
     */
    private static int countTxtFiles(String assetDirPath) {
        if (assetDirPath == null) {
            return 0;
        }
        try {
            AssetManager assetManager = ReApp.c.getAssets();
            String[] files = assetManager.list(assetDirPath);
            int count = 0;
            for (String file : files) {
                String lower = file.toLowerCase(Locale.ROOT);
                if (lower.endsWith(".txt")) {
                    count++;
                }
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Scores every .txt title of the category against the query, then reads only the top files to
     * build 200-char previews and renumbers them 1..top in score order. Unlike
     * findTopTitlesInCategory, a single failed embedding aborts the whole call with an empty list.
     */
    private static List<LocalConsultCandidateEntry> buildTopLocalConsultCandidates(String query, LocalConsultCategoryEntry category, int top) {
        EmbeddingModel model = AgentBase.getEmbeddingModel();
        if (model == null || category == null || category.path == null) {
            return Collections.emptyList();
        }
        try {
            Embedding qEmb = model.embed(query).content();
            AssetManager assetManager = ReApp.c.getAssets();
            String[] titleFiles = assetManager.list(category.path);

            List<String> usableTitleFiles = new ArrayList<>();
            for (String file : titleFiles) {
                String lower = file.toLowerCase(Locale.ROOT);
                if (lower.endsWith(".txt")) {
                    usableTitleFiles.add(file);
                }
            }
            List<LocalConsultCandidateEntry> scored = new ArrayList<>();
            for (String file : usableTitleFiles) {
                String title = file.endsWith(".txt") ? file.substring(0, file.length() - 4) : file;
                if (title.trim().isEmpty()) {
                    continue;
                }
                String cacheKey = category.name + "/" + file;
                Embedding emb = LOCAL_CONSULT_TITLE_EMBEDDING_CACHE.get(cacheKey);
                if (emb == null) {
                    emb = model.embed(title).content();
                    LOCAL_CONSULT_TITLE_EMBEDDING_CACHE.put(cacheKey, emb);
                }
                double score = CosineSimilarity.between(qEmb, emb);
                // Id 0 and an empty preview are placeholders for this first pass. Both are
                // replaced for the survivors in the loop below.
                scored.add(new LocalConsultCandidateEntry(0, title, category.path + "/" + file, "", score));
            }
            scored.sort((a, b) -> Double.compare(b.score, a.score));
            List<LocalConsultCandidateEntry> topK = scored.size() > top ? scored.subList(0, top) : scored;
            List<LocalConsultCandidateEntry> normalized = new ArrayList<>();
            int id = 1;
            for (LocalConsultCandidateEntry item : topK) {
                String raw = readAssetTextSafe(item.path);
                String preview = buildPreview(raw, 200);
                normalized.add(new LocalConsultCandidateEntry(id, item.title, item.path, preview, item.score));
                id++;
            }
            return normalized;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Reads the whole asset as UTF-8 in 4096-char chunks. A null path, a missing asset or a read
     * error yields "", which callers treat as no content.
     */
    private static String readAssetTextSafe(String assetPath) {
        if (assetPath == null) {
            return "";
        }
        try (java.io.InputStream is = ReApp.c.getAssets().open(assetPath);
             BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            // read returns -1 at end of stream, which stops the loop.
            while ((n = reader.read(buf)) > 0) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Turns line breaks and whitespace runs into single spaces, then cuts to maxLen chars, e.g.
     * "a\r\n  b" becomes "a b".
     */
    private static String buildPreview(String content, int maxLen) {
        if (content == null) {
            return "";
        }
        String normalized = content
                .replace("\r", " ")
                .replace("\n", " ")
                .replaceAll("\\s+", " ")
                .trim();
        if (normalized.length() <= maxLen) {
            return normalized;
        }
        return normalized.substring(0, maxLen);
    }

    /**
     * Accepts a JSON array, a single number or any other value read as text, keeps only positive
     * ids, removes duplicates in first-seen order and returns at most 3, e.g. "[2, 5, 2, 4, 1]"
     * gives 2, 5, 4.
     */
    private static List<Integer> parseSelectedIds(Object raw) {
        if (raw == null) {
            return Collections.emptyList();
        }
        List<Integer> ids = new ArrayList<>();
        if (raw instanceof JSONArray) {
            JSONArray arr = (JSONArray) raw;
            for (Object o : arr) {
                Integer id = tryParseInt(o);
                if (id != null && id > 0) {
                    ids.add(id);
                }
            }
        } else if (raw instanceof Number) {
            // A fractional number is truncated by intValue, e.g. 2.7 becomes 2.
            int v = ((Number) raw).intValue();
            if (v > 0) {
                ids.add(v);
            }
        } else {
            String s = String.valueOf(raw).trim();
            if (s.isEmpty()) {
                return Collections.emptyList();
            }
            // Every run of digits becomes one id, e.g. "1,3 and 2" gives 1, 3, 2. A leading
            // non-digit produces an empty first part, which is skipped below.
            String[] parts = s.split("[^0-9]+");
            for (String p : parts) {
                if (p == null || p.trim().isEmpty()) {
                    continue;
                }
                try {
                    // A digit run too large for int throws and is skipped.
                    int v = Integer.parseInt(p);
                    if (v > 0) {
                        ids.add(v);
                    }
                } catch (Exception ignored) {
                }
            }
        }
        List<Integer> uniq = new ArrayList<>();
        for (Integer id : ids) {
            if (!uniq.contains(id)) {
                uniq.add(id);
            }
        }
        if (uniq.size() > 3) {
            return uniq.subList(0, 3);
        }
        return uniq;
    }

    /**
     * Numbers are truncated to int, while strings must parse as a whole after trimming, e.g. " 4 "
     * gives 4 but "4a" gives null.
     */
    private static Integer tryParseInt(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return null;
        }
    }

}
