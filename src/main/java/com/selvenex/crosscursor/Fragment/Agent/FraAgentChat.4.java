package com.selvenex.crosscursor.Fragment.Agent;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Bean.ActionData;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.Enum.ActionType;
import com.selvenex.crosscursor.Agent.LLM.ChatHistoryCompressorAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.LawCitationSelectorAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.LawVerifyAgent;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.Bean.CitedArticle;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawCitationExtractor;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.ReApp;
import dev.langchain4j.service.AiServices;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Chat fragment holding the session drawer, the token panel, the usage bars and the law-citation
 * check run on consultation answers.
 */
public class FraAgentChat extends BaseFragment {
    /**
     * Set to true to signal the background reply to stop early.
     */
    public static volatile boolean stopRequested = false;

    // ── 抽屉 ──────────────────────────────────────────────────────────────
    private DrawerLayout drawer;

    // ── 会话列表状态 ──────────────────────────────────────────────────────────
    private final List<JSONObject>  sessionList         = new ArrayList<>();
    private final List<Object>      historyDisplayItems = new ArrayList<>(); // String（分组标题/提示）| JSONObject
    private HistoryAdapter          historyAdapter;
    private EditText                historySearchEt;

    // ── 会话状态 ─────────────────────────────────────────────────────────────
    private String              currentSessionId      = null;
    /**
     * The character count of this list drives the memory usage bar.
     */
    private final List<JSONObject> currentSessionHistory = new ArrayList<>();
    private boolean             isFirstMessageInSession = true;

    /**
     * Pages are 1-based, and each request asks for 20 sessions.
     */
    private int  currentPage    = 1;
    private int  totalPages     = 1;
    private boolean isLoadingMore = false;

    // ── Token 面板 ───────────────────────────────────────────────────────────
    private TextView tokenATv, tokenBTv, tokenCTv, tokenFormulaTv;

    // ── 用量条 ───────────────────────────────────────────────────────────────
    private View     memoryUsageFill, inputUsageFill;
    private TextView memoryUsageTv,   inputUsageTv;
    private EditText inputEt;

    // ── 上轮压缩结果缓存 ───────────────────────────────────────────────────────
    private int lastCompressionInputHash = 0;
    private String lastCompressionOutput = null;

    // ── 已知法律名称（用于法律名称规范化）────────────────────────
    private final Set<String> knownLaws = Collections.synchronizedSet(new HashSet<>());

    // ─────────────────────────────────────────────────────────────────────────
    // LLM 调用
    // ─────────────────────────────────────────────────────────────────────────

    /** 调用 compressor llm 压缩对话历史，返回压缩后的 JSON 字符串；相同输入复用上次结果。*/
    private String compressConversation(String dialogueJson) {
        // A null dialogue is treated as empty so hashCode and the prompt concatenation cannot
        // throw.
        if (dialogueJson == null) dialogueJson = "";

        int hash = dialogueJson.hashCode();
        // Only the hash is compared, so any input whose hashCode equals the previous one gets the
        // previous output back without a new LLM call.
        if (lastCompressionOutput != null && hash == lastCompressionInputHash) {
            return lastCompressionOutput;
        }

        String result = "[]";
        try {
            ChatHistoryCompressorAgent compressor = AiServices.builder(ChatHistoryCompressorAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                    .build();
            String prompt = dialogueJson +
                    "\n\n【要求】输出 JSON 数组，且所有 ask+answer 总字符数尽量小于 20000";
            result = compressor.compress(prompt);
        } catch (Exception ignored) {}

        // The result is cached even when the call failed and left "[]", so the same dialogue is
        // not retried until startNewSession clears the cache.
        lastCompressionInputHash = hash;
        lastCompressionOutput = result;
        return result;
    }

    /** 将压缩器返回的 JSON 数组字符串解析为 List<JSONObject>，过滤掉缺少 ask/answer 的元素。*/
    private List<JSONObject> parseCompressedHistory(String json) {
        List<JSONObject> result = new ArrayList<>();
        try {
            JSONArray arr = JSON.parseArray(TextHelper.extractJsonFromResponse(json));
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    if (item != null && item.getString("ask") != null && item.getString("answer") != null) {
                        result.add(item);
                    }
                }
            }
        } catch (Exception ignored) {}
        return result;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 解析工具
    // ─────────────────────────────────────────────────────────────────────────

    /** 去除 [ActionData: ...] 片段，仅返回自然语言答案。 */
    private String cleanActionData(String text) {
        return stripActionData(text);
    }

    /** 去除第一个 [ActionData: ...] 起的全部内容，返回纯自然语言文本。 */
    private String stripActionData(String text) {
        if (text == null) return "";
        // Everything after the first tag is dropped, including any prose that follows an action
        // block.
        int idx = text.indexOf("[ActionData:");
        if (idx >= 0) text = text.substring(0, idx);
        return text.trim();
    }

    /** 解析答案中所有 [ActionData:{json}] 片段。 */
    private List<ActionData> parseActionData(String text) {
        List<ActionData> result = new ArrayList<>();
        if (text == null || text.isEmpty()) return result;
        try {
            // 找到所有 [ActionData: 的位置，每段取到下一个标记（或文本末尾）为止
            List<Integer> tags = new ArrayList<>();
            int idx = text.indexOf("[ActionData:");
            while (idx != -1) { tags.add(idx); idx = text.indexOf("[ActionData:", idx + 1); }

            for (int t = 0; t < tags.size(); t++) {
                int tagStart = tags.get(t) + "[ActionData:".length();
                // Each segment runs from just after its tag to the start of the next tag, or to
                // the end of the text.
                int tagEnd   = (t + 1 < tags.size()) ? tags.get(t + 1) : text.length();
                String segment = text.substring(tagStart, tagEnd).trim();
                // 去掉最后一个 ']' 及其之后的内容
                int lastBrace = segment.lastIndexOf("]");
                if (lastBrace != -1) segment = segment.substring(0, lastBrace).trim();
                try {
                    JSONObject json = JSON.parseObject(segment);
                    String actionTypeStr = json.getString("actionType");
                    if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                        // valueOf throws for a name not in ActionType; the inner catch drops only
                        // that segment and the others are still returned.
                        ActionType type = ActionType.valueOf(actionTypeStr);
                        result.add(new ActionData(type, json.getString("content")));
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return result;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 法条核验纠错
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * 用法律核验 agent 校正法律问答中的错误法条引用。
     *
     * <p>流水线：
     * <pre>
     *   1. normalizeLawNames  ——  法律名称 → 标准全称
     *   2. collectCitedArticlesWithBge  ——  收集引用条目及其 BgeMatch 候选
     *   3. selectCitationCandidates  ——  有候选时，让 LLM 为每条引用选出最接近的候选 → selectedMatch
     *   4. buildCitedArticlesText  ——  生成需重点审阅的引用文本
     *   5. LawVerifyAgent  ——  根据法条真实原文改写答案
     * </pre>
     *
     * @param answer 原始答案字符串
     * @return 校正后的答案（有改写时）或原始答案
     */
    private String verifyAndFixCitations(String answer, List<LawCitationExtractor.Claim> claims) {
        if (answer == null || answer.isEmpty()) return answer;
        try {
            // ① 法律名称规范化（使用已知法律名称的快照）
            Set<String> knownLawsSnapshot = new HashSet<>(knownLaws);
            answer = LawCitationExtractor.normalizeLawNames(answer, knownLawsSnapshot);

            // ② 提取所有法条引用及其候选
            List<CitedArticle> citedArticles =
                    LawCitationExtractor.collectCitedArticlesWithBge(answer, claims, knownLawsSnapshot);
            // With no citations the normalized answer is returned, not the caller's original text.
            if (citedArticles.isEmpty()) return answer;

            int bitsWithCandidate = 0;
            for (CitedArticle article : citedArticles) {
                if (!article.getBgeMatches().isEmpty()) {
                    bitsWithCandidate++;
                }
            }

            // ③ 有候选时逐条精选
            if (bitsWithCandidate > 0) selectCitationCandidates(citedArticles);

            // ④ 构建需审阅的引用文本（无需审阅条目时为空串）
            String citationTexts = buildCitedArticlesText(citedArticles);

            // ⑤ 交给 LawVerifyAgent 改写
            if (citationTexts != null && !citationTexts.isEmpty()) {
                LawVerifyAgent verifyAgent = AiServices.builder(LawVerifyAgent.class)
                        .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                        .build();
                String query = "【初稿答案】\n" + answer + "\n\n" + "【法条真实原文列表】\n" + citationTexts;
                String llmReply = verifyAgent.rewrite(query);
                // A null or blank rewrite keeps the normalized answer.
                if (llmReply != null ) if (!llmReply.trim().isEmpty()) answer = llmReply;
            }
        } catch (Exception e) {
            // On any failure the answer is returned as it stood at that point, which may already
            // have normalized law names.
            ReApp.debug("WARN: 法条引用纠错失败，返回原答案: " + e.getMessage());
        }
        return answer;
    }

    /**
     * 逐条候选精选。
     *
     * <p>对每条有候选（BgeMatch）且有 claimedContent 的 CitedArticle，单独调用一次选择 agent，
     * 把 claimedContent 与所有候选交给 LLM，让其选出内容最接近的一条。
     *
     * <p>选中结果设置到 CitedArticle.selectedMatch 中，供 buildCitedArticlesText 展示。
     *
     * @param citedArticles  collectCitedArticlesWithBge 返回的条目列表
     * @return 成功选中候选的条目数量
     */
    private int selectCitationCandidates(List<CitedArticle> citedArticles) {
        // One selector instance serves every article. An LLM call is made only for articles that
        // have both candidates and claimed content.
        LawCitationSelectorAgent selectorAgent = AiServices.builder(LawCitationSelectorAgent.class)
                .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                .build();

        int selected = 0;
        for (CitedArticle article : citedArticles) {
            List<CitedArticle.BgeMatch> bgeList = article.getBgeMatches();
            if (bgeList.isEmpty()) continue;           // 无候选：不调 LLM

            String claimContent = article.getClaimedContent();
            if (claimContent == null || claimContent.trim().isEmpty()) continue; // 无自述内容：无法比较

            // 合并 BOS 命中项（作为第 1 选项）+ BgeMatches，去重 (lawName + articleNo)
            LinkedHashMap<String, CitedArticle.BgeMatch> unique = new LinkedHashMap<>();
            // The BOS hit goes in first, so it becomes option [1] and wins over a BGE match with
            // the same law name and article number.
            if (article.isMatched() && !article.getText().isEmpty()) {
                CitedArticle.BgeMatch bosCandidate = new CitedArticle.BgeMatch(article.getLawName(), article.getArticleNo(), article.getText());
                unique.putIfAbsent(bosCandidate.getLawName() + "||" + bosCandidate.getArticleNo(), bosCandidate);
            }
            for (CitedArticle.BgeMatch bm : bgeList) {
                unique.putIfAbsent(bm.getLawName() + "||" + bm.getArticleNo(), bm);
            }
            if (unique.isEmpty()) continue;

            List<CitedArticle.BgeMatch> candidates = new ArrayList<>(unique.values());

            StringBuilder sb = new StringBuilder();
            sb.append("【引用信息】").append("《").append(article.getLawName()).append("》")
                    .append(article.getArticleStr()).append("\n");
            sb.append("【LLM自述内容】").append(claimContent.trim()).append("\n");
            sb.append("【候选法条列表】");
            for (int i = 0; i < candidates.size(); i++) {
                CitedArticle.BgeMatch bm = candidates.get(i);
                String content = bm.getContent();
                // Each candidate is capped at 500 characters; an 800-character article is sent as
                // its first 500 characters plus "...".
                if (content != null && content.length() > 500) content = content.substring(0, 500) + "...";
                sb.append("\n[").append(i + 1).append("]《").append(bm.getLawName()).append("》")
                        .append(bm.getArticleNo()).append("：").append(content);
            }

            try {
                String raw = selectorAgent.select(sb.toString());
                if (raw == null || raw.trim().isEmpty()) continue;
                String jsonText = TextHelper.extractJsonFromResponse(raw);
                JSONObject json = JSON.parseObject(jsonText);
                if (json == null) continue;
                // The selector answers with a 1-based index; a missing or non-numeric field gives
                // 0, which the range check rejects.
                int pickIndex = json.getIntValue("selected");
                if (pickIndex < 1 || pickIndex > candidates.size()) continue;

                // Converts the 1-based pick to a list index, for example 3 becomes
                // candidates.get(2).
                CitedArticle.BgeMatch picked = candidates.get(pickIndex - 1);
                article.setSelectedMatch(picked); // 供 buildCitedArticlesText 展示
                selected++;
            } catch (Exception ignored) {}
        }
        return selected;
    }

    /**
     * 将需要重点审阅的引用条目格式化为文本，供法律核验 agent 参考。
     *
     * <p>每条给出 LLM 自述内容、BOS 真实内容（或不存在的说明），
     * 以及精选出的最接近法条；没有精选结果时列出 BGE 反查候选。
     */
    private String buildCitedArticlesText(List<CitedArticle> articles) {
        StringBuilder sb = new StringBuilder();

        // 去重：同一法律同一条只展示一条
        LinkedHashMap<String, CitedArticle> seen = new LinkedHashMap<>();
        for (CitedArticle a : articles) {
            // The first entry for a law name and article string is kept and later duplicates are
            // ignored.
            String key = a.getLawName() + "||" + a.getArticleStr();
            seen.putIfAbsent(key, a);
        }

        // 只保留需要审阅的条目：BOS 未匹配，或有 BGE 反查候选
        List<CitedArticle> needFix = new ArrayList<>();
        for (CitedArticle a : seen.values()) {
            // Matched articles with no BGE candidates are left out. If every article is like that,
            // the empty result means no rewrite call is made.
            if (!a.isMatched() || !a.getBgeMatches().isEmpty()) needFix.add(a);
        }
        if (needFix.isEmpty()) return "";  // 全部命中且无候选：无需送给 agent

        sb.append("以下 ").append(needFix.size()).append(" 条引用需重点审阅（BOS未匹配或触发BGE反查，可能存在幻觉）：");
        int idx = 0;
        for (CitedArticle a : needFix) {
            idx++;
            sb.append("\n\n【引用").append(idx).append("】");
            sb.append("\n LLM自述的法律条文和序号：").append("《").append(a.getLawName()).append("》").append(a.getArticleStr());

            String cc = a.getClaimedContent();
            if (cc != null && !cc.trim().isEmpty()) {
                sb.append("\n  LLM自述的法律条文内容：").append(cc.trim());
            }

            if (a.isMatched()) {
                sb.append("\n  该法律条文真实的对应内容：").append(a.getText());
            } else {
                sb.append("\n  真实情况下没有该法律条文");
            }

            // selectedMatch：由 selectCitationCandidates 精选出的候选
            CitedArticle.BgeMatch selected = a.getSelectedMatch();
            if (selected != null) {
                sb.append("\n  与LLM自述内容最接近的法条是：");
                sb.append("\n    《").append(selected.getLawName()).append("》")
                   .append(selected.getArticleNo()).append("：").append(selected.getContent());
                // An article with a selected match never lists its raw BGE candidates.
                continue; // 已有精选结果，不再列候选
            }

            // 无精选结果时，列出 BGE 候选
            if (!a.getBgeMatches().isEmpty()) {
                sb.append("\n  BGE反查候选（").append(a.getBgeMatches().size()).append("条）：");
                for (int ci = 0; ci < a.getBgeMatches().size(); ci++) {
                    CitedArticle.BgeMatch bm = a.getBgeMatches().get(ci);
                    String content = bm.getContent();
                    if (content != null && content.length() > 500) content = content.substring(0, 500) + "...";
                    sb.append("\n    [").append(ci + 1).append("]《").append(bm.getLawName()).append("》")
                       .append(bm.getArticleNo()).append("：").append(content);
                }
            }
        }
        return sb.toString();
    }

    private static class ParsedConsultation {
        final String answer;
        final List<LawCitationExtractor.Claim> claims;

        ParsedConsultation(String answer, List<LawCitationExtractor.Claim> claims) {
            this.answer = answer;
            this.claims = claims;
        }
    }

    /**
     * Returns the raw text as the answer when it holds no JSON object or has no answer field. A
     * citation is kept only if law_name, article_str and claimed_content are all non-blank, and
     * they are stored trimmed.
     */
    private ParsedConsultation parseConsultationOutput(String rawResult) {
        List<LawCitationExtractor.Claim> claims = new ArrayList<>();
        if (rawResult == null || rawResult.trim().isEmpty()) {
            return new ParsedConsultation("", claims);
        }
        try {
            String jsonText = TextHelper.extractJsonFromResponse(rawResult);
            JSONObject json = JSON.parseObject(jsonText);
            if (json == null) return new ParsedConsultation(rawResult, claims);
            String answer = json.getString("answer");
            if (answer == null || answer.isEmpty()) return new ParsedConsultation(rawResult, claims);
            JSONArray citeArr = json.getJSONArray("citations");
            if (citeArr != null) {
                for (int i = 0; i < citeArr.size(); i++) {
                    JSONObject item = citeArr.getJSONObject(i);
                    if (item == null) continue;
                    String lawName = item.getString("law_name");
                    String articleStr = item.getString("article_str");
                    String claimedContent = item.getString("claimed_content");
                    if (lawName == null || lawName.trim().isEmpty()) continue;
                    if (articleStr == null || articleStr.trim().isEmpty()) continue;
                    if (claimedContent == null || claimedContent.trim().isEmpty()) continue;
                    claims.add(new LawCitationExtractor.Claim(
                            lawName.trim(), articleStr.trim(), claimedContent.trim()));
                }
            }
            return new ParsedConsultation(answer, claims);
        } catch (Exception e) {
            return new ParsedConsultation(rawResult, claims);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Token 面板 / 用量条
    // ─────────────────────────────────────────────────────────────────────────

    private boolean isTokenExhausted() {
        if (ReApp.LUInfo == null) return false;
        // Remaining equals total minus consumed this launch. Without user info the tokens never
        // count as exhausted.
        return ReApp.LUInfo.getTokens() - ReApp.current_launch_tokens_consume <= 0;
    }

    private void refreshTokenPanel() {
        if (tokenATv == null) return;
        // Example: A = 1000 and B = 1200 give C = -200, so the remaining line and the formula turn
        // red.
        long A = (ReApp.LUInfo != null) ? ReApp.LUInfo.getTokens() : 0;
        long B = ReApp.current_launch_tokens_consume;
        long C = A - B;
        boolean exhausted = C <= 0;

        tokenATv.setText("● 总量：" + TextHelper.formatStorageStr(A));
        tokenATv.setTextColor(Color.parseColor("#374151"));

        tokenBTv.setText("● 消耗：" + TextHelper.formatStorageStr(B));
        tokenBTv.setTextColor(Color.parseColor("#374151"));

        tokenCTv.setText("● 剩余：" + TextHelper.formatStorageStr(C));
        tokenCTv.setTextColor(Color.parseColor(exhausted ? "#ef4444" : "#374151"));

        tokenFormulaTv.setText(TextHelper.formatStorageStr(A) + " - " + TextHelper.formatStorageStr(B) + " = " + TextHelper.formatStorageStr(C));
        tokenFormulaTv.setTextColor(Color.parseColor(exhausted ? "#ef4444" : "#6b7280"));

        updateUsageBars();
    }

    private void updateUsageBars() {
        if (memoryUsageFill == null || inputUsageFill == null) return;
        // Full bar width is 40dp in pixels, for example 110 px at density 2.75.
        int totalPx = (int)(getResources().getDisplayMetrics().density * 40);

        // 记忆用量：历史字符数相对 20000 字符的百分比
        int memPct = Math.min(100, Math.round(getHistoryChars(currentSessionHistory) * 100.0F / 20000.0F));
        memoryUsageFill.getLayoutParams().width = totalPx * memPct / 100;
        memoryUsageFill.requestLayout();
        memoryUsageTv.setText(memPct + "%");

        int inputLen = (inputEt.getText() == null) ? 0 : inputEt.getText().length();
        // 10000 input characters is 100%, so 2500 characters shows 25%.
        int inputPct = Math.min(100, Math.round(inputLen / 100.0F));
        inputUsageFill.getLayoutParams().width = totalPx * inputPct / 100;
        inputUsageFill.requestLayout();
        inputUsageTv.setText(inputPct + "%");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 会话管理
    // ─────────────────────────────────────────────────────────────────────────

    private void startNewSession() {
        // 1. 通知正在进行的回复停止
        stopRequested = true;

        // 2. 停止打字机输出和咨询倒计时
        stopTypewriter();
        stopConsultCountdown();

        // 3. 重置会话状态
        currentSessionId        = UUID.randomUUID().toString().replace("-", "");
        // The session id is a random UUID without dashes, 32 hex characters.
        currentSessionHistory.clear();
        isFirstMessageInSession = true;
        currentPage             = 1;
        totalPages              = 1;
        // Clearing the compression cache keeps a new session from reusing the previous session's
        // compressed history.
        lastCompressionInputHash = 0;
        lastCompressionOutput    = null;

        // 4. 收起抽屉 + 回到初始状态
        refreshTokenPanel();
        drawer.closeDrawer(Gravity.START);
        addWelcomePage();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 会话列表
    // ─────────────────────────────────────────────────────────────────────────

    private void loadSessionList(boolean refresh) {
        // isLoadingMore stops overlapping requests. Both callbacks clear it, so one failed or
        // finished request does not block later loads.
        if (ReApp.LUInfo == null || isLoadingMore) return;
        if (refresh) {
            // A refresh restarts at page 1, but the list is cleared only after a successful
            // response, so old items stay visible if the request fails.
            currentPage = 1;
        } else {
            // Once the last known page is loaded, further load-more calls do nothing.
            if (currentPage >= totalPages) return;
            currentPage++;
        }
        isLoadingMore = true;

        Encapsulation.MyHttp(
                Constant.GetSessionList,
                new String[]{"s_id", ReApp.LUInfo.getPhone(),
                        "page", String.valueOf(currentPage),
                        "pageSize", String.valueOf(20)},
                new String[]{"isStr"},
                new HttpIF() {
                    @Override
                    public void onSuc(int code, String result) {
                        // The flag is cleared before parsing, so an early return or a parse error
                        // still allows the next load.
                        isLoadingMore = false;
                        try {
                            JSONObject obj = JSON.parseObject(result);
                            if (obj == null) return;
                            JSONArray arr = obj.getJSONArray("list");
                            // A missing totalPages reads as 0, which stops any further load-more
                            // calls.
                            totalPages = obj.getIntValue("totalPages");

                            List<JSONObject> newItems = new ArrayList<>();
                            if (arr != null) {
                                for (int i = 0; i < arr.size(); i++) {
                                    newItems.add(arr.getJSONObject(i));
                                }
                            }

                            if (refresh) sessionList.clear();
                            sessionList.addAll(newItems);

                            // The display list and adapter are rebuilt on the UI thread.
                            runOnUiThread(() -> rebuildHistoryDisplay());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onErr(String msg) {
                        isLoadingMore = false;
                    }
                }
        );
    }

    private void rebuildHistoryDisplay() {
        // Filtering ignores case. While a keyword is set, sessions without a summary are hidden.
        String keyword = (historySearchEt == null) ? ""
                : historySearchEt.getText().toString().trim().toLowerCase();

        long now     = System.currentTimeMillis();
        // 7L forces long arithmetic: 7 days is 604,800,000 ms.
        long cutoff7 = now - 7L * 24 * 60 * 60 * 1000;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

        List<JSONObject> recent = new ArrayList<>();
        List<JSONObject> older  = new ArrayList<>();
        Map<JSONObject, Long> dateMap = new HashMap<>();

        for (JSONObject item : sessionList) {
            String summary = item.getString("summary");
            if (!keyword.isEmpty()
                    && (summary == null || !summary.toLowerCase().contains(keyword))) {
                continue;
            }
            // A missing or unparseable stp leaves t = 0, so the session falls into the older group
            // and sorts to its end.
            long t = 0;
            try {
                Date d = sdf.parse(item.getString("stp"));
                if (d != null) t = d.getTime();
            } catch (Exception ignored) {}
            dateMap.put(item, t);
            if (t >= cutoff7) recent.add(item);
            else              older.add(item);
        }

        // Both groups are sorted newest first by the parsed stp time.
        Collections.sort(recent, (a, b) -> Long.compare(dateMap.get(b), dateMap.get(a)));
        Collections.sort(older,  (a, b) -> Long.compare(dateMap.get(b), dateMap.get(a)));

        historyDisplayItems.clear();
        if (!recent.isEmpty()) {
            historyDisplayItems.add("最近");
            historyDisplayItems.addAll(recent);
        }
        if (!older.isEmpty()) {
            historyDisplayItems.add("更早");
            historyDisplayItems.addAll(older);
        }
        // A single String entry acts as the empty-state row: one text with no filter, another when
        // the filter matches nothing.
        if (historyDisplayItems.isEmpty()) {
            historyDisplayItems.add(keyword.isEmpty() ? "暂无历史记录" : "未找到匹配的对话");
        }

        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
    }

}
