/*
 * Gives the agent a web search tool. It fetches a search engine's result page for the query and
 * reduces the HTML to plain-text snippets for the model to summarise. webSearch builds and sends
 * the GET request with browser-like headers. It then hands the body to extractSearchResults, which
 * tries two snippet patterns and falls back to the whole page text. Errors are returned to the
 * model as text rather than thrown.
 */
package com.selvenex.crosscursor.Agent.Tools;

import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.agent.tool.Tool;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class WebTools {

    @Tool("联网检索：\n" +
            "功能：访问网络搜索某个问题，例如\"某个地名是哪个省的\"等。\n" +
            "参数说明：\n" +
            "  - query: 检索问题或关键字，例如\"衡阳市是哪个省的\"\"某某法院地址\"等。\n" +
            "返回值：\n" +
            "  - 返回搜索结果页面中的部分文本摘要（UTF-8），由你继续基于该结果进行分析并用中文作答。\n" +
            "使用说明：\n" +
            "  - 工具只负责抓取网页文本，你需要根据返回的内容自行总结答案。\n" +
            "  - 如果网络请求失败或没有结果，应向用户说明可能的网络问题或信息缺失。\n")
    public String webSearch(String query) {
        ReApp.debug("INFO: Tool Call - webSearch | query=" + query);
        try {
            ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "正在联网搜索相关信息..."));

            // Bing search results page
            String targetUrl = "https://cn.bing.com/search?q=" + URLEncoder.encode(query, "UTF-8") + "&setlang=zh-CN";

            // Simple GET request, no proxy
            OkHttpClient fetchClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .build();

            // Browser-style User-Agent and Accept headers are sent with the request, and
            // Accept-Language prefers Chinese.
            Request.Builder reqBuilder = new Request.Builder()
                    .url(targetUrl)
                    .get()
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");

            // A new client is built on each call with 10 s connect and 15 s read timeouts. The
            // response is closed by try-with-resources.
            try (Response response = fetchClient.newCall(reqBuilder.build()).execute()) {
                // The body is read whatever the HTTP status is, so an error page is also parsed as
                // if it held results.
                String body = response.body() == null ? "" : response.body().string();
                ReApp.debug("INFO: webSearch HTTP status=" + response.code() + ", bodyLen=" + body.length());

                if (body.isEmpty()) {
                    ReApp.debug("WARN: webSearch 返回空内容");
                    return "未从网络搜索中获取到内容，请尝试换个描述或稍后重试。";
                }

                String result = extractSearchResults(body);
                // Only the debug log is cut to 800 characters plus "..."; the full extracted text
                // is returned.
                ReApp.debug("INFO: Tool Result - webSearch | result=\n" + (result.length() > 800 ? result.substring(0, 800) + "..." : result));
                return result;
            }
        } catch (Exception e) {
            ReApp.debug("ERROR: webSearch 失败 - " + e.getMessage());
            // The exception message is placed in the returned string, so the model sees the
            // failure reason.
            return "联网检索失败，可能是当前网络不可用或被防火墙限制。错误信息：" + e.getMessage();
        }
    }

    /**
     * Extract search result text from Bing HTML.
     */
    private String extractSearchResults(String html) {
        // Script, style and noscript blocks are removed first so their code is not mistaken for
        // text. The (?is) flags make the match case-insensitive and let "." cross line breaks.
        String cleaned = html.replaceAll("(?is)<script.*?</script>", " ")
                .replaceAll("(?is)<style.*?</style>", " ")
                .replaceAll("(?is)<noscript.*?</noscript>", " ");

        // 1) Extract b_caption content
        StringBuilder sb = new StringBuilder();
        Matcher matcher = Pattern
                .compile("(?is)<p[^>]*class=\"[^\"]*b_caption[^\"]*\"[^>]*>(.*?)</p>")
                .matcher(cleaned);
        // The 4000-character limit is checked before each append, so the last snippet can push the
        // total past 4000.
        while (matcher.find() && sb.length() < 4000) {
            // Inner tags become spaces and whitespace runs collapse to one space. For example, "a
            // <b>b</b>\n c" becomes "a b c".
            String snippet = matcher.group(1).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
            if (!snippet.isEmpty()) {
                sb.append(snippet).append("\n");
            }
        }

        // 2) If no b_caption found, try b_lineclamp directly
        if (sb.length() == 0) {
            // This second pattern is tried only when the first found no non-empty snippet, and it
            // accepts both p and div elements.
            matcher = Pattern
                    .compile("(?is)<(?:p|div)[^>]*class=\"[^\"]*b_lineclamp[^\"]*\"[^>]*>(.*?)</(?:p|div)>")
                    .matcher(cleaned);
            while (matcher.find() && sb.length() < 4000) {
                String snippet = matcher.group(1).replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
                if (!snippet.isEmpty()) {
                    sb.append(snippet).append("\n");
                }
            }
        }

        if (sb.length() > 0) {
            return sb.toString().trim();
        }

        // 3) Fallback: strip all tags from cleaned body, return raw text
        String text = cleaned.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        // A short page of under 100 characters that mentions "object moved" is treated as a
        // redirect stub, and a message is returned instead.
        if (text.length() < 100 && text.toLowerCase().contains("object moved")) {
            return "搜索结果页面似乎为重定向页面，未能获取有效内容，请稍后重试。";
        }
        // The fallback page text is cut to its first 4000 characters, or fewer if the page is
        // shorter.
        return text.substring(0, Math.min(text.length(), 4000));
    }
}
