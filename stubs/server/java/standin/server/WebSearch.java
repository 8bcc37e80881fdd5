package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import standin.server.StandInServer.Reply;
import standin.server.StandInServer.Req;

/**
 * Stand-in for the web search page that Agent/Tools/WebTools reads: GET
 * https://cn.bing.com/search?q=QUERY&setlang=zh-CN → an HTML results page, one
 * {@code <li class="b_algo">} a result with its title, link and a {@code <p class="b_lineclamp2">}
 * snippet (what WebTools extracts). The pages searched are a small set: a few place facts below and
 * the articles of the law data set (laws.json, as the national law database shows them); the
 * results are those that share words with the query, best first, at most 5. A query that matches
 * none gets a page that says so, without results.
 */
public class WebSearch {

    /** title, link, snippet */
    private static final String[][] PAGES = {
            {"衡阳市_百科", "https://baike.example/衡阳市", "衡阳市，湖南省辖地级市，位于湖南省中南部，湘江中游。"},
            {"成都市_百科", "https://baike.example/成都市", "成都市，四川省辖副省级市，四川省省会。"},
            {"苏州市_百科", "https://baike.example/苏州市", "苏州市，江苏省辖地级市，位于江苏省东南部，长江三角洲中部。"},
            {"深圳市_百科", "https://baike.example/深圳市", "深圳市，广东省辖副省级市，位于广东省南部，珠江口东岸。"},
    };

    private final List<String[]> pages = new ArrayList<>();

    WebSearch(StandInServer server) {
        for (String[] p : PAGES) pages.add(p);
        try (InputStream in = Laws.class.getResourceAsStream("laws.json")) {
            JSONArray laws = com.alibaba.fastjson.JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < laws.size(); i++) {
                JSONObject law = laws.getJSONObject(i);
                JSONArray chapters = law.getJSONArray("chapters");
                for (int c = 0; c < chapters.size(); c++) {
                    JSONArray arts = chapters.getJSONObject(c).getJSONArray("articles");
                    for (int j = 0; j < arts.size(); j++) {
                        String title = law.getString("name") + Laws.articleNo(arts.getJSONObject(j).getIntValue("n"));
                        pages.add(new String[]{title + "_国家法律法规数据库", "https://flk.example/" + title,
                                title + "：" + arts.getJSONObject(j).getString("content")});
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("web search: cannot read laws.json: " + e, e);
        }
        server.routePrefix("cn.bing.com", "/search", this::search);
    }

    private Reply search(Req req) {
        String q = req.param("q", "");
        List<Object[]> hits = new ArrayList<>();
        for (String[] p : pages) {
            double s = Llm.overlap(q, p[0] + p[2]);
            if (s > 0) hits.add(new Object[]{s, p});
        }
        hits.sort(Comparator.comparingDouble(o -> -(double) o[0]));
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html lang=\"zh-CN\"><head><meta charset=\"utf-8\"><title>")
                .append(escape(q)).append(" - 搜索</title></head><body><ol id=\"b_results\">\n");
        for (int i = 0; i < hits.size() && i < 5; i++) {
            String[] p = (String[]) hits.get(i)[1];
            html.append("<li class=\"b_algo\"><h2><a href=\"").append(escape(p[1])).append("\">").append(escape(p[0]))
                    .append("</a></h2><div class=\"b_caption\"><p class=\"b_lineclamp2\">").append(escape(p[2]))
                    .append("</p></div></li>\n");
        }
        if (hits.isEmpty()) {
            html.append("<li class=\"b_no\"><h1>没有与此相关的结果: ").append(escape(q)).append("</h1></li>\n");
        }
        return Reply.html(html.append("</ol></body></html>\n").toString());
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
