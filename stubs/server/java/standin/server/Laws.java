package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the backend's law services, over one small law data set that the server ships
 * (laws.json beside this class on the class path, from stubs/server/resources): a few laws, each
 * with its doc_id, name, category, type, the number of articles the whole law has, and some of its
 * articles under their chapter titles.
 * <ul>
 *   <li>Constant.ShowhLawTitle (GET Main/ShowhLawTitle) → JSON array of LawInfo {doc_id, name,
 *   category}: the first {@link #TITLE_PAGE} laws by doc_id; Constant.ShowhLawTitleMore (POST
 *   Main/ShowhLawTitleMore) {start_at} → the next page, the laws whose doc_id is above start_at
 *   ([] after the last). The page is small so that the small data set has more than one.</li>
 *   <li>Constant.SearchhLawTitle (Main/SearchLawTitle) {isJson, keywords} → JSON array of LawInfo
 *   {doc_id, name, category}: the laws whose name holds the keywords, or whose name (with or
 *   without "中华人民共和国") the keywords hold.</li>
 *   <li>Constant.GetLawDetails (Main/GetLawDetails) {doc_id} → JSON array of LawDetailsInfo
 *   {num "《name》第N条", content, doc_id}, one a article from the first to the last, so that the
 *   row of article N is N - 1 (LawDetails' pos_idx); an article that the data set does not hold
 *   says so in its content. Unknown doc_id → [].</li>
 *   <li>Constant.SearchSimilarLaw (GET http://IP:8001/laws4search?query=&topk_global=&topk_local=
 *   &topk_final=&scope=) → JSON array, best first, of the articles that share words with the
 *   query: {doc_id, num "《name》第N条", content, scope "全国", type, timeline "现行有效", label
 *   (chapter)}; at most topk_final (default 5). Every law of the set is national, so it answers
 *   for any scope.</li>
 *   <li>Constant.BosLegalDocPath (GET https://bucket-storage.example/legal_doc/NAME.json) → the
 *   law file {name, content:[{title, children:[{num "第N条", content}]}]} (LawCitationExtractor);
 *   404 for a law that the set lacks.</li>
 * </ul>
 */
public class Laws {

    /** Constant.BosLegalDocPath: https://bucket-storage.example/legal_doc/ */
    public static final String BOS_HOST = "bucket-storage.example";
    public static final String BOS_PREFIX = "/legal_doc/";

    /** Laws a page of ShowhLawTitle / ShowhLawTitleMore. */
    public static final int TITLE_PAGE = 2;

    private final JSONArray laws;

    Laws(StandInServer server) {
        laws = load();
        String main = StandInServer.API + "Main/";
        server.route(main + "ShowhLawTitle", req -> titlePage(0));
        server.route(main + "ShowhLawTitleMore", req -> titlePage(Integer.parseInt(req.param("start_at", "0").trim())));
        server.route(main + "SearchLawTitle", this::searchLawTitle);
        server.route(main + "GetLawDetails", this::getLawDetails);
        server.route("/laws4search", this::searchSimilar);
        server.routePrefix(BOS_HOST, BOS_PREFIX, this::lawFile);
    }

    private static JSONArray load() {
        try (InputStream in = Laws.class.getResourceAsStream("laws.json")) {
            if (in == null) throw new IllegalStateException("laws.json is not on the class path (stubs/server/resources)");
            return JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply titlePage(int after) {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < laws.size(); i++) sorted.add(laws.getJSONObject(i));
        sorted.sort(Comparator.comparingInt(l -> l.getIntValue("doc_id")));
        JSONArray out = new JSONArray();
        for (JSONObject law : sorted) {
            if (law.getIntValue("doc_id") <= after || out.size() >= TITLE_PAGE) continue;
            JSONObject o = new JSONObject(true);
            o.put("doc_id", law.getIntValue("doc_id"));
            o.put("name", law.getString("name"));
            o.put("category", law.getIntValue("category"));
            out.add(o);
        }
        return Reply.json(out.toJSONString());
    }

    private Reply searchLawTitle(Req req) {
        String k = req.param("keywords", "").trim();
        JSONArray out = new JSONArray();
        if (k.isEmpty()) return Reply.json(out);
        for (int i = 0; i < laws.size(); i++) {
            JSONObject law = laws.getJSONObject(i);
            String name = law.getString("name");
            String shortName = name.replaceFirst("^中华人民共和国", "");
            if (name.contains(k) || k.contains(shortName)) {
                JSONObject o = new JSONObject(true);
                o.put("doc_id", law.getIntValue("doc_id"));
                o.put("name", name);
                o.put("category", law.getIntValue("category"));
                out.add(o);
            }
        }
        return Reply.json(out.toJSONString());
    }

    private Reply getLawDetails(Req req) {
        JSONArray out = new JSONArray();
        JSONObject law = byId(req.param("doc_id", ""));
        if (law == null) return Reply.json(out.toJSONString());
        String[] texts = new String[law.getIntValue("article_count") + 1];
        for (JSONObject[] a : articles(law)) texts[a[1].getIntValue("n")] = a[1].getString("content");
        for (int n = 1; n < texts.length; n++) {
            JSONObject o = new JSONObject(true);
            o.put("num", "《" + law.getString("name") + "》" + articleNo(n));
            o.put("content", texts[n] != null ? texts[n] : "（本数据集未收录该条文）");
            o.put("doc_id", law.getIntValue("doc_id"));
            out.add(o);
        }
        return Reply.json(out.toJSONString());
    }

    private Reply searchSimilar(Req req) {
        String query = req.param("query", "");
        int topk = 5;
        try {
            topk = Math.max(1, Integer.parseInt(req.param("topk_final", "5")));
        } catch (NumberFormatException ignored) {
            // the default
        }
        List<Object[]> scored = new ArrayList<>();
        for (int i = 0; i < laws.size(); i++) {
            JSONObject law = laws.getJSONObject(i);
            for (JSONObject[] a : articles(law)) {
                String text = law.getString("name") + a[0].getString("title") + a[1].getString("content");
                double s = Llm.overlap(query, text);
                if (s > 0) scored.add(new Object[]{s, law, a});
            }
        }
        scored.sort(Comparator.comparingDouble(o -> -(double) o[0]));
        JSONArray out = new JSONArray();
        for (int i = 0; i < scored.size() && i < topk; i++) {
            JSONObject law = (JSONObject) scored.get(i)[1];
            JSONObject[] a = (JSONObject[]) scored.get(i)[2];
            JSONObject o = new JSONObject(true);
            o.put("doc_id", law.getIntValue("doc_id"));
            o.put("num", "《" + law.getString("name") + "》" + articleNo(a[1].getIntValue("n")));
            o.put("content", a[1].getString("content"));
            o.put("scope", "全国");
            o.put("type", law.getString("type"));
            o.put("timeline", "现行有效");
            o.put("label", a[0].getString("title"));
            out.add(o);
        }
        return Reply.json(out.toJSONString());
    }

    private Reply lawFile(Req req) {
        String file = URLDecoder.decode(req.path.substring(BOS_PREFIX.length()), StandardCharsets.UTF_8);
        if (!file.endsWith(".json")) return Reply.status(404, "NoSuchKey");
        String name = file.substring(0, file.length() - 5);
        for (int i = 0; i < laws.size(); i++) {
            JSONObject law = laws.getJSONObject(i);
            if (!law.getString("name").equals(name)) continue;
            JSONArray content = new JSONArray();
            JSONArray chapters = law.getJSONArray("chapters");
            for (int c = 0; c < chapters.size(); c++) {
                JSONObject ch = chapters.getJSONObject(c);
                JSONArray children = new JSONArray();
                JSONArray arts = ch.getJSONArray("articles");
                for (int j = 0; j < arts.size(); j++) {
                    JSONObject a = new JSONObject(true);
                    a.put("num", articleNo(arts.getJSONObject(j).getIntValue("n")));
                    a.put("content", arts.getJSONObject(j).getString("content"));
                    children.add(a);
                }
                JSONObject chapter = new JSONObject(true);
                chapter.put("title", ch.getString("title"));
                chapter.put("children", children);
                content.add(chapter);
            }
            JSONObject o = new JSONObject(true);
            o.put("name", name);
            o.put("content", content);
            return Reply.json(o.toJSONString());
        }
        return Reply.status(404, "NoSuchKey");
    }

    private JSONObject byId(String id) {
        for (int i = 0; i < laws.size(); i++) {
            if (laws.getJSONObject(i).getString("doc_id").equals(id.trim())) return laws.getJSONObject(i);
        }
        return null;
    }

    /** {chapter, article} pairs of the law, in order. */
    private static List<JSONObject[]> articles(JSONObject law) {
        List<JSONObject[]> out = new ArrayList<>();
        JSONArray chapters = law.getJSONArray("chapters");
        for (int c = 0; c < chapters.size(); c++) {
            JSONArray arts = chapters.getJSONObject(c).getJSONArray("articles");
            for (int j = 0; j < arts.size(); j++) out.add(new JSONObject[]{chapters.getJSONObject(c), arts.getJSONObject(j)});
        }
        return out;
    }

    private static final String DIGITS = "零一二三四五六七八九";

    /** "第" + n in Chinese numerals + "条", e.g. 10 → 第十条, 105 → 第一百零五条, 1260 → 第一千二百六十条. */
    static String articleNo(int n) {
        String[] units = {"千", "百", "十", ""};
        int[] vals = {n / 1000 % 10, n / 100 % 10, n / 10 % 10, n % 10};
        StringBuilder sb = new StringBuilder();
        boolean zero = false;
        for (int i = 0; i < 4; i++) {
            if (vals[i] == 0) {
                if (sb.length() > 0) zero = true;
                continue;
            }
            if (zero) sb.append('零');
            zero = false;
            if (!(i == 2 && vals[i] == 1 && sb.length() == 0)) sb.append(DIGITS.charAt(vals[i]));
            sb.append(units[i]);
        }
        return "第" + sb + "条";
    }
}
