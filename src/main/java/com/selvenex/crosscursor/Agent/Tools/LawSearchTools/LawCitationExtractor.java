/*
 * Finds law citations in a text, written as a bracketed title followed by one or more article
 * numbers, and looks each cited article up in a JSON document for that law to report whether it
 * was found and what it says. extractCitations feeds both collectCitedArticles variants. They
 * group the citations by law, load each law through fetchLawJson (an in-memory map, then a
 * seven-day file cache, then an HTTP download), and match articles with isSameArticle over the
 * list built by flattenLawArticles. The WithBge variant also builds a claimed content for each
 * citation and runs a law search on it unless the matched article text already resembles it. Every
 * field and method of the outer class is static, and the only shared state is the in-memory law
 * map and the cache directory.
 */
package com.selvenex.crosscursor.Agent.Tools.LawSearchTools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.Bean.CitedArticle;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.Bean.CitedArticle.BgeMatch;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

public class LawCitationExtractor {

    /**
     * Prefix that full national law titles carry. It is stripped or added when short and full
     * titles are compared, and it is tried as a second file name when loading a law.
     */
    private static final String PRC_PREFIX = "中华人民共和国";
    /**
     * Parsed law documents keyed by the law name exactly as cited, not by the file name that was
     * actually found. It is shared across threads, and the shown code only ever adds entries.
     */
    private static final Map<String, JSONObject> LAW_JSON_CACHE = new ConcurrentHashMap<>();

    /**
     * Group 1 is the title inside the book-title brackets; it may not contain a closing bracket or
     * '<'. Group 2 is a run of one or more 第N条 items joined by 、，, or the words 和, 及, 与 or 以及. For
     * example, 《民法典》第一条、第三条 gives group 1 民法典 and group 2 第一条、第三条.
     */
    private static final Pattern LAW_PAT = Pattern.compile(
            "《([^》<]+)》((?:\\s*第\\s*[0-9一二三四五六七八九十百千万零〇]+\\s*条(?:\\s*(?:[、，,]|和|及|与|以及)\\s*第\\s*[0-9一二三四五六七八九十百千万零〇]+\\s*条)*))"
    );

    /**
     * Splits group 2 of LAW_PAT into its single 第N条 items.
     */
    private static final Pattern SINGLE_PAT = Pattern.compile(
            "第\\s*[0-9一二三四五六七八九十百千万零〇]+\\s*条"
    );

    /**
     * Arabic digits are tried before Chinese numerals. The Chinese set covers numerals up to 千,
     * plus 两.
     */
    private static final Pattern ARABIC_IN_ARTICLE = Pattern.compile("第\\s*([0-9]+)\\s*条");
    private static final Pattern CHINESE_IN_ARTICLE = Pattern.compile("第\\s*([零一二三四五六七八九十百千〇两]+)\\s*条");

    /**
     * For each full title that starts with the prefix, rewrites the bracketed short form in the
     * body to the bracketed full form. For example, 《民法典》 becomes 《中华人民共和国民法典》. Titles already
     * written in full are left alone, because the short form needs the opening bracket directly
     * before it. A null or empty body, or no names, returns the body unchanged.
     */
    public static String normalizeLawNames(String body, Set<String> lawNames) {
        if (body == null || body.isEmpty()) return body;
        if (lawNames == null || lawNames.isEmpty()) return body;
        String result = body;
        for (String full : lawNames) {
            if (full == null || full.isEmpty()) continue;
            if (!full.startsWith(PRC_PREFIX)) continue;
            if (full.length() <= PRC_PREFIX.length()) continue;
            String clean = full.substring(PRC_PREFIX.length());
            if (clean.isEmpty()) continue;
            String shortName = "《" + clean + "》";
            String fullName = "《" + full + "》";
            result = result.replace(shortName, fullName);
        }
        return result;
    }

    /**
     * Returns citations in order of first appearance, with one entry per law and article pair.
     * Whitespace is removed from the article text, so 第 3 条 and 第3条 collapse into one entry, but
     * 第三条 and 第3条 stay separate.
     */
    public static List<Citation> extractCitations(String body) {
        List<Citation> result = new ArrayList<>();
        if (body == null || body.isEmpty()) return result;
        // Only the keys are used here, as a set of pairs already seen.
        Map<String, Boolean> seen = new LinkedHashMap<>();
        Matcher m = LAW_PAT.matcher(body);
        while (m.find()) {
            String name = m.group(1).trim();
            if (name.isEmpty()) continue;
            String list = m.group(2);
            Matcher s = SINGLE_PAT.matcher(list);
            while (s.find()) {
                String one = s.group().replaceAll("\\s+", "");
                String key = name + "||" + one;
                if (seen.putIfAbsent(key, Boolean.TRUE) == null) {
                    result.add(new Citation(name, one));
                }
            }
        }
        return result;
    }

    /**
     * Keeps only citations whose law name is in lawNames when that set is non-empty; the names
     * must match exactly as written. The citations are then grouped per law in first-seen order,
     * and each cited article becomes one CitedArticle, matched or unmatched.
     */
    public static List<CitedArticle> collectCitedArticles(String body, Set<String> lawNames) {
        List<CitedArticle> out = new ArrayList<>();
        if (body == null || body.isEmpty()) return out;
        List<Citation> citations = extractCitations(body);
        if (citations.isEmpty()) return out;
        if (lawNames != null && !lawNames.isEmpty()) {
            citations.removeIf(c -> !lawNames.contains(c.name));
        }
        if (citations.isEmpty()) return out;
        Map<String, List<Citation>> grouped = new LinkedHashMap<>();
        for (Citation c : citations) {
            List<Citation> list = grouped.get(c.name);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(c.name, list);
            }
            list.add(c);
        }
        int lawCount = 0;
        for (Map.Entry<String, List<Citation>> entry : grouped.entrySet()) {
            // No new law is started after 20 laws, or once 40 results exist.
            if (lawCount >= 20) break;
            if (out.size() >= 40) break;
            lawCount++;
            String lawName = entry.getKey();
            try {
                JSONObject lawJson = fetchLawJson(lawName);
                if (lawJson == null) {
                    for (Citation c : entry.getValue()) {
                        out.add(CitedArticle.unmatched(lawName, c.articleStr));
                    }
                    continue;
                }
                // The document's own title is preferred for the output, and the cited name is used
                // when the document has none.
                String expectedTitle = lawJson.getString("name");
                if (expectedTitle == null || expectedTitle.isEmpty()) expectedTitle = lawName;
                List<JSONObject> flat = flattenLawArticles(lawJson);
                for (Citation c : entry.getValue()) {
                    if (out.size() >= 40) break;
                    boolean matched = false;
                    String foundNum = null;
                    String foundContent = null;
                    // Linear scan where the first article that isSameArticle accepts wins. The
                    // article's num is compared, or its content when num is missing.
                    for (JSONObject a : flat) {
                        String num = a.getString("num");
                        String content = a.getString("content");
                        if (num == null && content == null) continue;
                        String key = num != null ? num : content;
                        if (!isSameArticle(c.articleStr, key)) continue;
                        matched = true;
                        // A matched entry with no num reports the cited article text as its
                        // number, and missing content becomes an empty string.
                        foundNum = num != null ? num : c.articleStr;
                        foundContent = content != null ? content : "";
                        break;
                    }
                    if (matched) {
                        out.add(new CitedArticle(expectedTitle, c.articleStr, foundNum, foundContent, true));
                    } else {
                        out.add(CitedArticle.unmatched(expectedTitle, c.articleStr));
                    }
                }
            } catch (Exception e) {
                for (Citation c : entry.getValue()) {
                    out.add(CitedArticle.unmatched(lawName, c.articleStr));
                }
            }
        }
        return out;
    }

    /**
     * Same as the two-argument form with no law-name filter.
     */
    public static List<CitedArticle> collectCitedArticles(String body) {
        return collectCitedArticles(body, null);
    }

    /**
     * Follows the same grouping, limits and matching as collectCitedArticles. In addition, every
     * result carries a claim merged from the matching Claim record and the text after the
     * citation, together with the law-search matches for that claim.
     */
    public static List<CitedArticle> collectCitedArticlesWithBge(String body, List<Claim> claims, Set<String> lawNames) {
        List<CitedArticle> out = new ArrayList<>();
        if (body == null || body.isEmpty()) return out;
        List<Citation> citations = extractCitations(body);
        if (citations.isEmpty()) return out;
        if (lawNames != null && !lawNames.isEmpty()) {
            citations.removeIf(c -> !lawNames.contains(c.name));
        }
        if (citations.isEmpty()) return out;
        Map<String, List<Citation>> grouped = new LinkedHashMap<>();
        for (Citation c : citations) {
            List<Citation> list = grouped.get(c.name);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(c.name, list);
            }
            list.add(c);
        }
        int lawCount = 0;
        for (Map.Entry<String, List<Citation>> entry : grouped.entrySet()) {
            if (lawCount >= 20) break;
            if (out.size() >= 40) break;
            lawCount++;
            String lawName = entry.getKey();
            try {
                JSONObject lawJson = fetchLawJson(lawName);
                if (lawJson == null) {
                    for (Citation c : entry.getValue()) {
                        // The law could not be loaded, so matched is false here and a search runs
                        // whenever the claim is non-blank.
                        String claim = mergeClaimWithFallback(body, c, claims);
                        out.add(buildUnmatchedWithBge(lawName, c, claim, fetchBgeMatchesIfNeeded(claim, false, "")));
                    }
                    continue;
                }
                String expectedTitle = lawJson.getString("name");
                if (expectedTitle == null || expectedTitle.isEmpty()) expectedTitle = lawName;
                List<JSONObject> flat = flattenLawArticles(lawJson);
                for (Citation c : entry.getValue()) {
                    if (out.size() >= 40) break;
                    boolean matched = false;
                    String foundNum = null;
                    String foundContent = null;
                    for (JSONObject a : flat) {
                        String num = a.getString("num");
                        String content = a.getString("content");
                        if (num == null && content == null) continue;
                        String key = num != null ? num : content;
                        if (!isSameArticle(c.articleStr, key)) continue;
                        matched = true;
                        foundNum = num != null ? num : c.articleStr;
                        foundContent = content != null ? content : "";
                        break;
                    }
                    // The claim is built after matching so the search can be skipped when the
                    // found content already overlaps it.
                    String claim = mergeClaimWithFallback(body, c, claims);
                    List<BgeMatch> bge = fetchBgeMatchesIfNeeded(claim, matched, foundContent);
                    if (matched) {
                        out.add(new CitedArticle(expectedTitle, c.articleStr, foundNum, foundContent, true, claim, bge));
                    } else {
                        out.add(buildUnmatchedWithBge(expectedTitle, c, claim, bge));
                    }
                }
            } catch (Exception e) {
                for (Citation c : entry.getValue()) {
                    String claim = mergeClaimWithFallback(body, c, claims);
                    out.add(buildUnmatchedWithBge(lawName, c, claim, fetchBgeMatchesIfNeeded(claim, false, "")));
                }
            }
        }
        return out;
    }

    /**
     * Convenience form with no Claim records, so claims come only from the surrounding text.
     */
    public static List<CitedArticle> collectCitedArticlesWithBge(String body, Set<String> lawNames) {
        return collectCitedArticlesWithBge(body, null, lawNames);
    }

    /**
     * Returns the trimmed content of the first Claim whose normalized law name matches and whose
     * article number has the same numeric value. For example, a citation of 第三条 aligns with a
     * claim of 第3条, since both give 3. When neither side has a readable number, the
     * whitespace-free texts must be equal, and when only one side has a number the claim is
     * skipped. Blank claims are ignored.
     */
    private static String alignClaim(Citation citation, List<Claim> claims) {
        if (claims == null || claims.isEmpty()) return null;
        Integer citedN = extractArticleNumberValue(citation.articleStr);
        String normalizedName = normalizeLawNameForAlign(citation.name);
        for (Claim cl : claims) {
            if (cl.claimedContent == null || cl.claimedContent.trim().isEmpty()) continue;
            if (!normalizedName.equals(normalizeLawNameForAlign(cl.lawName))) continue;
            Integer clN = extractArticleNumberValue(cl.articleStr);
            if (citedN != null && clN != null && citedN.equals(clN)) {
                return cl.claimedContent.trim();
            }
            if (citedN == null && clN == null) {
                String a = citation.articleStr.replaceAll("\\s+", "");
                String b = cl.articleStr.replaceAll("\\s+", "");
                if (a.equals(b)) return cl.claimedContent.trim();
            }
        }
        return null;
    }

    /**
     * A claim from the caller's records and one read from the body are both computed before they
     * are merged.
     */
    private static String mergeClaimWithFallback(String body, Citation citation, List<Claim> claims) {
        String databaseClaim = alignClaim(citation, claims);
        String contextClaim = extractClaimFromContext(body, citation);
        return mergeClaim(databaseClaim, contextClaim);
    }

    /**
     * Returns whichever source is present when only one is. When both are present and their bigram
     * similarity is at least 0.5, the record's text alone is kept. Otherwise the two texts are
     * joined with a space; for example, a similarity of 0.2 gives "record context".
     */
    private static String mergeClaim(String databaseClaim, String contextClaim) {
        boolean hasDatabase = databaseClaim != null && !databaseClaim.trim().isEmpty();
        boolean hasContext = contextClaim != null && !contextClaim.trim().isEmpty();
        if (!hasDatabase && !hasContext) return null;
        if (hasDatabase && !hasContext) return databaseClaim.trim();
        if (!hasDatabase && hasContext) return contextClaim.trim();
        double similarity = charBigramJaccard(databaseClaim, contextClaim);
        if (similarity >= 0.5) {
            return databaseClaim.trim();
        }
        return databaseClaim.trim() + " " + contextClaim.trim();
    }

    /**
     * Looks only at the first place where the bracketed title is directly followed by the
     * whitespace-free article text, so a citation written with inner spaces is not found and
     * yields null. The snippet starts after the skipped prefix and runs to the first sentence end,
     * semicolon, line break or next opening title bracket, for at most 120 characters.
     */
    private static String extractClaimFromContext(String body, Citation citation) {
        if (body == null || body.isEmpty() || citation == null) return null;
        String anchor = "《" + citation.name + "》" + citation.articleStr;
        int anchorIndex = body.indexOf(anchor);
        if (anchorIndex < 0) return null;
        int cursor = anchorIndex + anchor.length();
        // Skip punctuation and connective words between the citation and the claimed content
        while (cursor < body.length()) {
            char ch = body.charAt(cursor);
            if (ch == '，' || ch == ',' || ch == '、' || ch == ' ' || ch == '：' || ch == ':' || ch == '的' || ch == '\t') {
                cursor++;
                continue;
            }
            // Skips 规定 as a whole word; the bound check ensures both characters exist.
            if ((cursor + 1) < body.length() && body.startsWith("规定", cursor)) {
                cursor += 2;
                continue;
            }
            if (ch == '指') {
                cursor++;
                continue;
            }
            break;
        }
        int maxLen = 120;
        int end = Math.min(cursor + maxLen, body.length());
        int claimEnd = cursor;
        while (claimEnd < end) {
            char ch = body.charAt(claimEnd);
            if (ch == '。' || ch == '；' || ch == ';' || ch == '\n' || ch == '\r' || ch == '《') {
                break;
            }
            claimEnd++;
        }
        String snippet = body.substring(cursor, claimEnd).trim();
        // Snippets shorter than 8 characters are treated as no claim.
        if (snippet.length() < 8) return null;
        return snippet;
    }

    /**
     * A null name becomes an empty string. Otherwise the brackets and then the leading national
     * prefix are removed, so 《中华人民共和国民法典》 and 民法典 compare equal.
     */
    private static String normalizeLawNameForAlign(String name) {
        if (name == null) return "";
        String s = name.replace("《", "").replace("》", "").trim();
        if (s.startsWith(PRC_PREFIX)) {
            s = s.substring(PRC_PREFIX.length());
        }
        return s;
    }

    // Skips the search when the matched article text already overlaps the claim enough
    private static List<BgeMatch> fetchBgeMatchesIfNeeded(String claim, boolean matched, String originalContent) {
        // A blank claim gives an empty list without any search. An unmatched citation always
        // searches; a matched one skips the search when its similarity to the article content
        // reaches OVERLAP_THRESHOLD.
        if (claim == null || claim.trim().isEmpty()) return new ArrayList<>();
        String q = claim.trim();
        if (matched) {
            double sim = charBigramJaccard(q, originalContent);
            if (sim >= OVERLAP_THRESHOLD) {
                return new ArrayList<>();
            }
        }
        return fetchBgeMatches(q);
    }

    /**
     * Asks LawSearchTools for 8 results with the region argument given, keeps at most the first 5,
     * and turns each into a BgeMatch with its num split into law name and article. Items that are
     * entirely blank are dropped. An exception ends the loop, and whatever was collected before it
     * is still returned.
     */
    private static List<BgeMatch> fetchBgeMatches(String query) {
        List<BgeMatch> out = new ArrayList<>();
        if (query == null || query.trim().isEmpty()) return out;
        try {
            String raw = LawSearchTools.searchLawsWithTopk(query, "全国", 8);
            if (raw == null || raw.isEmpty()) return out;
            // These texts mark replies that are messages rather than a JSON array (no result,
            // service error, empty query, search failure), and each of them gives an empty list.
            if (raw.contains("未检索到相关法条")
                    || raw.contains("检索服务返回错误")
                    || raw.contains("检索内容不能为空")
                    || raw.contains("法律检索失败")) return out;
            com.alibaba.fastjson.JSONArray arr = JSON.parseArray(raw);
            if (arr == null) return out;
            int max = Math.min(arr.size(), 5);
            for (int i = 0; i < max; i++) {
                JSONObject item = arr.getJSONObject(i);
                if (item == null) continue;
                String num = item.getString("num");
                String content = item.getString("content");
                String[] parsed = parseBgeNum(num);
                String lawName = parsed[0];
                String articleStr = parsed[1];
                if (lawName.isEmpty() && articleStr.isEmpty() && (content == null || content.trim().isEmpty())) {
                    continue;
                }
                out.add(new BgeMatch(lawName, articleStr, content == null ? "" : content));
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /**
     * Splits a result's num, such as 《民法典》第五条, into 民法典 and 第五条. Text without a bracket pair
     * becomes an empty law name plus the whole text. When the first pair is empty, as in
     * 《》民法典》第五条, the text up to the next closing bracket is taken as the name. Neither element is
     * ever null.
     */
    private static String[] parseBgeNum(String num) {
        if (num == null) return new String[]{"", ""};
        String s = num.trim();
        if (s.isEmpty()) return new String[]{"", ""};
        int l = s.indexOf("《");
        int r = s.indexOf("》");
        if (l >= 0 && r > l) {
            String lawName = s.substring(l + 1, r).trim();
            String articleStr = s.substring(r + 1).trim();
            if (lawName.isEmpty() && articleStr.contains("》")) {
                int rr = articleStr.indexOf("》");
                lawName = articleStr.substring(0, rr).trim();
                articleStr = articleStr.substring(rr + 1).trim();
            }
            return new String[]{lawName, articleStr};
        }
        return new String[]{"", s};
    }

    /**
     * Unmatched results carry empty found-number and content fields.
     */
    private static CitedArticle buildUnmatchedWithBge(String lawName, Citation c, String claim, List<BgeMatch> bge) {
        return new CitedArticle(lawName, c.articleStr, "", "", false, claim, bge);
    }

    /**
     * Jaccard index of the sets of adjacent character pairs, with whitespace removed first. For
     * example, 合同无效 and 合同有效 share only 合同 out of 5 distinct pairs, giving 0.2. Identical texts
     * give 1, while null, empty or single-character input gives 0, and repeated pairs count once.
     */
    private static double charBigramJaccard(String a, String b) {
        if (a == null || b == null) return 0;
        String x = a.replaceAll("\\s+", "");
        String y = b.replaceAll("\\s+", "");
        if (x.isEmpty() || y.isEmpty()) return 0;
        if (x.equals(y)) return 1;
        Set<String> sa = new HashSet<>();
        for (int i = 0; i < x.length() - 1; i++) {
            sa.add(x.substring(i, i + 2));
        }
        Set<String> sb = new HashSet<>();
        for (int i = 0; i < y.length() - 1; i++) {
            sb.add(y.substring(i, i + 2));
        }
        if (sa.isEmpty() || sb.isEmpty()) return 0;
        int inter = 0;
        for (String s : sa) {
            if (sb.contains(s)) inter++;
        }
        return (double) inter / (double) (sa.size() + sb.size() - inter);
    }

    /**
     * lawName must be non-null, because the concurrent map rejects null keys. A name without the
     * prefix is tried first as given and then with the prefix. For each candidate the file cache
     * is checked and then a GET is made to Constant.BosLegalDocPath plus the URL-encoded name and
     * .json, so a cached prefixed file is only read after the bare name's download has failed. A
     * failed candidate moves on to the next one. A null result is not cached, so the next call
     * tries again.
     */
    public static JSONObject fetchLawJson(String lawName) {
        JSONObject cached = LAW_JSON_CACHE.get(lawName);
        if (cached != null) return cached;
        String[] candidates;
        if (lawName.startsWith(PRC_PREFIX)) {
            candidates = new String[]{lawName};
        } else {
            candidates = new String[]{lawName, PRC_PREFIX + lawName};
        }
        for (String fileName : candidates) {
            try {
                String encoded = URLEncoder.encode(fileName, "UTF-8");
                String url = Constant.BosLegalDocPath + encoded + ".json";
                JSONObject fromFile = readFromFileCache(fileName);
                if (fromFile != null) {
                    LAW_JSON_CACHE.put(lawName, fromFile);
                    return fromFile;
                }
                Request request = new Request.Builder().url(url).build();
                try (Response response = ReApp.ok.newCall(request).execute()) {
                    if (!response.isSuccessful()) continue;
                    if (response.body() == null) continue;
                    String body = response.body().string();
                    JSONObject parsed = JSON.parseObject(body);
                    // The raw reply text is saved under the candidate's file name, while the
                    // memory map uses the name as cited.
                    writeToFileCache(fileName, body);
                    LAW_JSON_CACHE.put(lawName, parsed);
                    return parsed;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Accepts two layouts. One is a content array of chapters whose children are the articles; the
     * other is an items array whose entries that are not objects are wrapped as objects holding
     * only a content text. When a content array is present, items is not read even if no articles
     * came out of it.
     */
    public static List<JSONObject> flattenLawArticles(JSONObject lawJson) {
        List<JSONObject> out = new ArrayList<>();
        if (lawJson == null) return out;
        com.alibaba.fastjson.JSONArray content = lawJson.getJSONArray("content");
        if (content != null) {
            for (int i = 0; i < content.size(); i++) {
                JSONObject chapter = content.getJSONObject(i);
                if (chapter == null) continue;
                com.alibaba.fastjson.JSONArray children = chapter.getJSONArray("children");
                if (children == null) continue;
                for (int j = 0; j < children.size(); j++) {
                    JSONObject article = children.getJSONObject(j);
                    if (article == null) continue;
                    out.add(article);
                }
            }
            return out;
        }
        com.alibaba.fastjson.JSONArray items = lawJson.getJSONArray("items");
        if (items != null) {
            for (Object obj : items) {
                if (obj instanceof JSONObject) {
                    out.add((JSONObject) obj);
                } else {
                    JSONObject wrap = new JSONObject();
                    wrap.put("content", obj == null ? "" : obj.toString());
                    out.add(wrap);
                }
            }
        }
        return out;
    }

    /**
     * Ignores whitespace and accepts equal text, containment either way, or equal numeric article
     * values, such as 第3条 and 第三条. Because of containment, a long article text that mentions the
     * cited string also counts as the same article.
     */
    public static boolean isSameArticle(String cited, String actual) {
        if (cited == null || actual == null) return false;
        String a = cited.replaceAll("\\s+", "");
        String b = actual.replaceAll("\\s+", "");
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        if (a.contains(b) || b.contains(a)) return true;
        Integer na = extractArticleNumberValue(a);
        Integer nb = extractArticleNumberValue(b);
        return na != null && nb != null && na.equals(nb);
    }

    /**
     * Arabic digits win over Chinese numerals. A number too large for an int keeps its first 9
     * digits, so 第12345678901条 gives 123456789. Chinese numerals go through
     * TextHelper.chineseNumberToInt, and results of zero or less count as no number.
     */
    public static Integer extractArticleNumberValue(String articleText) {
        if (articleText == null) return null;
        String s = articleText.replaceAll("\\s+", "");
        if (s.isEmpty()) return null;
        Matcher arabic = ARABIC_IN_ARTICLE.matcher(s);
        if (arabic.find()) {
            try {
                return Integer.parseInt(arabic.group(1));
            } catch (NumberFormatException ignored) {
                String digits = arabic.group(1);
                if (digits.length() > 9) digits = digits.substring(0, 9);
                return Integer.parseInt(digits);
            }
        }
        Matcher chinese = CHINESE_IN_ARTICLE.matcher(s);
        if (chinese.find()) {
            int v = TextHelper.chineseNumberToInt(chinese.group(1));
            if (v > 0) return v;
        }
        return null;
    }

    /**
     * Seven days, which is 604,800,000 ms.
     */
    private static final long CACHE_EXPIRY_MS = 7 * 24 * 60 * 60 * 1000L;

    /**
     * A lawCache folder under ReApp.c.getFilesDir(), created on first use; a failed mkdirs is not
     * checked.
     */
    private static File getLawCacheDir() {
        File dir = new File(ReApp.c.getFilesDir(), "lawCache");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * A file whose age reaches the expiry counts as a miss, but it is not deleted and is simply
     * overwritten by the next download. Read or parse errors also count as a miss.
     */
    private static JSONObject readFromFileCache(String fileName) {
        try {
            File file = buildCacheFile(fileName);
            if (file == null || !file.exists()) return null;
            long now = System.currentTimeMillis();
            long modifiedAt = file.lastModified();
            if (now - modifiedAt >= CACHE_EXPIRY_MS) return null;
            String body = readText(file);
            return JSON.parseObject(body);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Overwrites any existing file. Failures are swallowed, so caching never affects the lookup
     * result.
     */
    private static void writeToFileCache(String fileName, String json) {
        try {
            File dst = buildCacheFile(fileName);
            if (dst == null) return;
            try (FileOutputStream fos = new FileOutputStream(dst)) {
                fos.write(json.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The file name is the sanitized name with whitespace turned into underscores and cut to 40
     * characters, plus the hex hash of the sanitized name so that names sharing a prefix stay
     * apart. Names that agree in their first 50 sanitized characters map to the same file.
     */
    private static File buildCacheFile(String fileName) {
        String safe = sanitizeFileName(fileName);
        String base = safe.replaceAll("\\s+", "_");
        if (base.length() > 40) base = base.substring(0, 40);
        String hash = Integer.toHexString(safe.hashCode());
        return new File(getLawCacheDir(), base + "_" + hash + ".json");
    }

    /**
     * The buffer is sized from the file length and decoded from the bytes one read call returns.
     * Errors or an empty read give an empty string.
     */
    private static String readText(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] bytes = new byte[(int) file.length()];
            int n = fis.read(bytes);
            if (n <= 0) return "";
            return new String(bytes, 0, n, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Replaces characters that are not allowed in file names (\ / : * ? " < > |) with underscores
     * and caps the result at 50 characters.
     */
    private static String sanitizeFileName(String raw) {
        String s = raw.replaceAll("[\\\\/:*?\"<>|]", "_");
        if (s.length() > 50) s = s.substring(0, 50);
        return s;
    }

    /**
     * A law title as written inside the brackets, trimmed, and its article text with whitespace
     * removed, as produced by extractCitations.
     */
    public static class Citation {
        public final String name;
        public final String articleStr;

        public Citation(String name, String articleStr) {
            this.name = name;
            this.articleStr = articleStr;
        }
    }

    /**
     * Caller-supplied claimed content for an article. The law name may include brackets or the
     * national prefix because alignClaim normalizes it, and entries with blank content are
     * ignored.
     */
    public static class Claim {
        public final String lawName;
        public final String articleStr;
        public final String claimedContent;

        public Claim(String lawName, String articleStr, String claimedContent) {
            this.lawName = lawName;
            this.articleStr = articleStr;
            this.claimedContent = claimedContent;
        }
    }

    /**
     * Similarity to the matched article text at which the search is skipped. It is lower than the
     * 0.5 that mergeClaim uses to keep only the record's claim.
     */
    private static final double OVERLAP_THRESHOLD = 0.4;
}
