package com.selvenex.crosscursor.Fragment.Agent;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.ASR.VoiceWaveView;
import com.selvenex.crosscursor.Activity.Law.LawDetails;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Agent.Bean.ActionData;
import com.selvenex.crosscursor.Agent.Bean.AgentMsg;
import com.selvenex.crosscursor.Agent.Bean.IntentOption;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.Enum.ActionType;
import com.selvenex.crosscursor.Agent.Enum.TaskType;
import com.selvenex.crosscursor.Agent.LLM.InputPolishAgent;
import com.selvenex.crosscursor.Bean.Law.LawInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.AgentPanelResultCache;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import dev.langchain4j.service.AiServices;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FraAgentChat extends BaseFragment {

    private final List<AgentMsg> msgs = new ArrayList<>();
    /** 侧边栏会话列表数据 */
    private final List<JSONObject> sessionList = new ArrayList<>();

    // ===== 会话历史与上下文管理 =====
    /** 当前会话 id */
    private String currentSessionId = null;
    /** 当前会话的对话轮次历史，元素包含 ask、answer */
    private final List<JSONObject> currentSessionHistory = new ArrayList<>();
    /** 主动中断流式请求的标志，点击左侧列表切换会话时置 true */
    public static volatile boolean stopRequested = false;

    /**
     * start and endExclusive are offsets into the string given to findNextLawMatch, not into the
     * full message. convertLawLinks passes the remaining suffix.
     */
    private static class LawMatch {
        final int start;
        final int endExclusive;
        final String fullMatch;
        final String lawName;
        final String article;

        LawMatch(int start, int endExclusive, String fullMatch, String lawName, String article) {
            this.start = start;
            this.endExclusive = endExclusive;
            this.fullMatch = fullMatch;
            this.lawName = lawName;
            this.article = article;
        }
    }

    private GERecycleListAdapter chatAdapter;
    private EditText inputEt;

    private View agentAsrBt, agentAsrPro;
    private VoiceWaveView agentAudioView;
    private TextView agentAsrTipTv;
    private boolean isAsrRunning = false;
    private float asrStartY;

    // ===== 意图选择与润色 =====
    private TextView intentBt;
    private ImageView polishBt;
    /**
     * A null task type stands for 自动识别, automatic intent detection.
     */
    private volatile IntentOption selectedIntentOption = new IntentOption("自动识别", null);
    /** 润色前保存的原文本，用于撤回；null 表示尚未润色或已撤回 */
    private String prePolishText = null;

    //根据选择的历史对话，获取所有对话，更新会话id和上下文
    private void loadSessionHistory(String sessionId) {
        // Reselecting the session that is already open does nothing, so its loaded history is not
        // fetched again.
        if (sessionId == null || sessionId.equals(currentSessionId)) return;
        // 切换到不同会话，立即中断正在进行的流式请求
        stopRequested = true;

        // 更新会话id，清空上下文
        this.currentSessionId = sessionId;
        // Context is cleared right away. It is filled again only on the UI thread after the fetch
        // succeeds.
        this.currentSessionHistory.clear();

        this.msgs.clear();
        // 加载期间显示思考中提示
        this.msgs.add(AgentMsg.thinking());
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();

        // 调用后端接口获取该会话的所有对话记录
        Encapsulation.MyHttp(Constant.GetRequestBySessionID, new String[]{"session_id", sessionId}, new String[]{"isStr"}, new HttpIF() {
            @Override
            public void onSuc(int c, String r) {
                final List<AgentMsg> newMsgs = new ArrayList<>();
                final List<JSONObject> tempHistory = new ArrayList<>();
                try {
                    JSONObject json = JSON.parseObject(r);
                    if (json != null) {
                        JSONArray history = json.getJSONArray("history");
                        if (history != null) {
                            for (int i = 0; i < history.size(); i++) {
                                JSONObject jo = history.getJSONObject(i);
                                // The raw turn, with its tags, is kept as context. Only the
                                // displayed text has tags removed.
                                tempHistory.add(jo);

                                String askActual = jo.getString("ask");
                                String answerActual = jo.getString("answer");

                                // 用户提问（展示时去除标签）
                                if (askActual != null) {
                                    newMsgs.add(AgentMsg.user(cleanActionData(askActual), null));
                                }

                                // AI回答（展示时去除标签，并解析其中的动作）
                                if (answerActual != null) {
                                    AgentMsg aMsg = AgentMsg.ai(cleanActionData(answerActual));
                                    aMsg.actions.addAll(parseActionData(answerActual));
                                    newMsgs.add(aMsg);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                runOnUiThread(() -> {
                    currentSessionHistory.addAll(tempHistory);
                    msgs.clear();
                    if (newMsgs.isEmpty()) {
                        msgs.add(AgentMsg.ai("未能加载对话历史。"));
                    } else {
                        msgs.addAll(newMsgs);
                    }
                    chatAdapter.notifyDataSetChanged();
                    scrollToBottom();
                    refreshTokenPanel();
                });
            }

            @Override
            public void onErr(String e) {
                runOnUiThread(() -> {
                    msgs.clear();
                    msgs.add(AgentMsg.ai("加载对话历史失败，请检查网络。"));
                    chatAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    /**
     *
     * @param id 会话id
     *
     */
    // ===== 删除对话 =====
    private void deleteSession(String id) {
        Encapsulation.MyHttp(Constant.DeleteSession, new String[]{"session_id", id}, new String[]{"isStr"}, new HttpIF() {
            @Override
            public void onSuc(int c, String r) {
                //处理侧边栏会话删除
                for (int i = 0; i < sessionList.size(); i++) {
                    // Only the first entry with this id is removed.
                    if (id.equals(sessionList.get(i).getString("session_id"))) {
                        sessionList.remove(i);
                        break;
                    }
                }
                // 删除当前对话，新建会话
                if (id.equals(currentSessionId)) {
                    runOnUiThread(() -> startNewSession());
                }
                runOnUiThread(() -> rebuildHistoryDisplay());
                ReApp.showToast("删除成功", ToastType.Suc);
                cleanPanelCacheForSession(id);
            }

            @Override
            public void onErr(String e) {
                ReApp.showToast("删除失败", ToastType.Err);
            }
        });
    }

    /**
     * 清理指定会话的面板结果缓存。
     * 在删除会话成功后调用，避免残留的合同审查/脱敏结果。
     */
    private void cleanPanelCacheForSession(String sessionId) {
        Encapsulation.MyHttp(Constant.GetRequestBySessionID, new String[]{"session_id", sessionId}, new String[]{"isStr"}, new HttpIF() {
            @Override
            public void onSuc(int c, String r) {
                try {
                    JSONObject json = JSON.parseObject(r);
                    JSONArray history = (json == null) ? null : json.getJSONArray("history");
                    if (history == null) return;
                    for (int i = 0; i < history.size(); i++) {
                        JSONObject jo = history.getJSONObject(i);
                        if (jo == null) continue;
                        List<ActionData> acts = new ArrayList<>();
                        // Actions are scanned in both the ask and the answer. Cached results are
                        // keyed by the action content.
                        acts.addAll(parseActionData(jo.getString("ask")));
                        acts.addAll(parseActionData(jo.getString("answer")));
                        for (ActionData a : acts) {
                            if (a == null || a.content == null || a.content.isEmpty()) continue;
                            // Both cache kinds are cleared for each file-related action, whatever
                            // its own type.
                            if (a.actionType == ActionType.FILE || a.actionType == ActionType.CONTRACT_REVIEW || a.actionType == ActionType.DESENSITIZATION) {
                                AgentPanelResultCache.remove("contract_review", a.content);
                                AgentPanelResultCache.remove("desensitization", a.content);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onErr(String e) {
                // 忽略：清理缓存失败不影响主流程
            }
        });
    }

    /**
     * 将当前这轮对话插入到后端的会话记录中。
     */
    private void addChatTurnToSession(String sessionId, String token, String ans) {
        Encapsulation.MyHttp(Constant.InsertRequest,
                new String[]{
                        "session_id", sessionId,
                        "s_id", ReApp.LUInfo != null ? ReApp.LUInfo.getPhone() : "",
                        "ask", token == null ? "" : token,
                        "answer", ans == null ? "" : ans,
                        "client_no", "2"
                }, new String[]{
                        "isStr"}, new HttpIF() {
            @Override
            // 插入对话失败时，不提示用户（不影响模型对话）
            public void onErr(String e) {
            }

            @Override
            // 插入对话成功时，不进行操作
            public void onSuc(int c, String r) {
            }
        });
    }


    // -------- 长按语音识别 --------

    private void setupAgentAsrBt(View v) {
        agentAsrBt = v.findViewById(R.id.agent_asr_bt);
        agentAsrPro = v.findViewById(R.id.agent_asr_pro);
        agentAudioView = v.findViewById(R.id.agent_audio_view);
        agentAsrTipTv = v.findViewById(R.id.agent_asr_tip_tv);

        // The ASR button is shown only after the engine has finished initializing, and a progress
        // view shows until then. The touch handler relies on this because it uses ReApp.asrKtUtils
        // without a null check.
        if (ReApp.asrKtUtils== null|| !ReApp.asrKtUtils.is_init_finish()) {
            agentAsrPro.setVisibility(View.VISIBLE);
            agentAsrBt.setVisibility(View.GONE);
        } else {
            agentAsrPro.setVisibility(View.GONE);
            agentAsrBt.setVisibility(View.VISIBLE);
        }

        agentAsrBt.setOnTouchListener((view, event) -> {
            // The permission is checked on every touch event. Without it the event is consumed and
            // the permission is requested with code 102.
            if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 102);
                return true;
            }
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    agentAsrTipTv.setVisibility(View.VISIBLE);
                    isAsrRunning = true;
                    asrStartY = event.getRawY();
                    agentAudioView.play();
                    // The current text and cursor position are saved so recognized words are
                    // inserted at the cursor. They also let an up-slide cancel restore the input.
                    ReApp.asrKtUtils.setLast_word(inputEt.getText().toString());
                    ReApp.asrKtUtils.setCurrent_content_idx(inputEt.getSelectionStart());
                    ReApp.asrKtUtils.startAsr(EventBusType.OnASRAgentChatActivity);
                    break;
                case MotionEvent.ACTION_UP:
                    agentAsrTipTv.setVisibility(View.GONE);
                    isAsrRunning = false;
                    agentAudioView.stop();
                    ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 上滑超过 100dp 取消识别，恢复识别前的输入
                    float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
                    if (asrStartY - event.getRawY() > offset) {
                        agentAsrTipTv.setVisibility(View.GONE);
                        isAsrRunning = false;
                        agentAudioView.stop();
                        ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                        inputEt.setText(ReApp.asrKtUtils.getLast_word());
                        // The cursor goes to the end of the restored text.
                        inputEt.setSelection(inputEt.getText().toString().length());
                    }
                    break;
            }
            return true;
        });
    }


    /**
     * 在文本中找到首个后面紧跟条款的《法律名称》，返回其范围。
     * 法律名称必须被 《》 包裹，嵌套的书名号按配对处理。
     */
    private static LawMatch findNextLawMatch(String content) {
        if (content == null || content.isEmpty()) return null;
        int pos = 0;
        while (true) {
            int open = content.indexOf('《', pos);
            if (open < 0) return null;
            // 寻找配对的 》（处理嵌套，如《《中华人民共和国民法典》》）
            int depth = 0;
            int close = -1;
            for (int i = open; i < content.length(); i++) {
                char c = content.charAt(i);
                if (c == '《') {
                    depth++;
                } else if (c == '》' && --depth == 0) {
                    close = i;
                    break;
                }
            }
            // An unbalanced 《 ends the whole search, so no later law reference in the text is
            // linked.
            if (close < 0) return null;
            // pos moves past this 》 before the article check, so a name with no article after it
            // is skipped and the search does not loop.
            pos = close + 1;
            String lawName = content.substring(open + 1, close).trim();
            // 从》之后查找条款
            String afterText = content.substring(pos);
            String noSpace = afterText.trim();
            Matcher am = LAW_ARTICLE_PATTERN.matcher(noSpace);
            if (!am.find()) {
                // 没有条款跟随，跳过此匹配继续搜索后续
                continue;
            }
            // trim() only removes leading and trailing whitespace, so indexOf(noSpace) is the
            // number of skipped leading whitespace characters. Example: "《民法典》 第十条" has open 0,
            // close 4 and pos 5. The afterText " 第十条" has offset 1, so the end is 5 + 1 +
            // am.end().
            int matchEndExcl = pos + afterText.indexOf(noSpace) + am.end();
            String fullMatch = content.substring(open, matchEndExcl);
            return new LawMatch(open, matchEndExcl, fullMatch, lawName, am.group());
        }
    }

    /**
     * 将消息文本中形如 《法律名称》 条款 的法律指引转换为 Markdown 链接（ccpc-law://open?lawName=...&article=...）。
     * 紧随上一条指引的续写条款沿用上一条的法律名称。
     */
    private static String convertLawLinks(String content) {
        if (content == null || content.isEmpty()) return content;
        StringBuilder sb = new StringBuilder();
        String lastLawName = null;
        String rest = content;
        while (!rest.isEmpty()) {
            // Continuation articles are only tried once a full 《name》 match has set lastLawName.
            // After that they are tried first on each pass and reuse that name.
            if (lastLawName != null) {
                // 在上一条指引之后匹配续写的条款
                Matcher followingMatch = FOLLOWING_LAW_ARTICLE_PATTERN.matcher(rest);
                if (followingMatch.find()) {
                    // Group 1 is the text before the continuation article and is copied unchanged.
                    // Only group 2, the article, becomes the link text.
                    sb.append(followingMatch.group(1));
                    sb.append('[').append(followingMatch.group(2)).append("](")
                            .append(lawHref(lastLawName, followingMatch.group(2))).append(')');
                    rest = rest.substring(followingMatch.end());
                    continue;
                }
            }
            LawMatch m = findNextLawMatch(rest);
            if (m == null) {
                sb.append(rest);
                break;
            }
            if (m.start > 0) sb.append(rest, 0, m.start);
            sb.append('[').append(escapeMarkdownLinkText(m.fullMatch)).append("](")
                    .append(lawHref(m.lawName, m.article)).append(')');
            lastLawName = m.lawName;
            rest = rest.substring(m.endExclusive);
        }
        return sb.toString();
    }


    private static String lawHref(String lawName, String article) {
        return "ccpc-law://open?lawName=" + urlEncode(lawName) + "&article=" + urlEncode(article);
    }

    /** Markdown 链接文本里避免未转义的方括号提前闭合 [text]；展示仍为原文。 */
    private static String escapeMarkdownLinkText(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        // Backslashes are escaped first so the backslashes added for [ and ] are not doubled.
        // Example: a[b] becomes a\[b\].
        return s.replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
    }

    /** URL 编码，失败时返回原文。 */
    private static String urlEncode(String s) {
        String v = s == null ? "" : s;
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception ex) {
            // Returns the raw text, with no encoding, if encoding fails.
            return s == null ? "" : s;
        }
    }

//处理回答中的链接点击
    private void handleAgentLink(String href) {
        if (href == null || href.isEmpty()) return;
        if (href.startsWith("ccpc-law://")) {
            Uri uri = Uri.parse(href);
            openLawLink(uri.getQueryParameter("lawName"), uri.getQueryParameter("article"));
            return;
        }
        // Only http and https links open externally. Other schemes are ignored.
        if (href.startsWith("http://") || href.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                // NEW_TASK lets the external viewer start from this fragment's context.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ignored) {
                // 用户侧无法打开外链时忽略
            }
        }
    }

    /** 处理法律指引跳转 */
    private void openLawLink(String lawName, String article) {
        if (lawName == null || lawName.trim().isEmpty()) return;
        Encapsulation.MyHttp(Constant.SearchhLawTitle, new String[]{
                        "isJson", "true",
                        "keywords", lawName.trim()
                },
                new String[]{"isJson"}, new HttpIF() {
                    @Override
                    public void onSuc(int c, String r) {
                        List<LawInfo> list = Encapsulation.parseJSONArray(r, LawInfo.class);
                        LawInfo best = pickBestLawMatch(list, lawName.trim());
                        // A doc_id of 0 is treated the same as no result.
                        if (best == null || best.getDoc_id() == 0) {
                            ReApp.showToast("未找到《" + lawName.trim() + "》相关内容", ToastType.Info);
                            return;
                        }
                        Encapsulation.MyIntentPutExtra(LawDetails.class, new Object[]{
                                "doc_id", best.getDoc_id(),
                                "doc_name", best.getName(),
                                "pos_idx", articleToNumber(article)});
                    }

                    @Override
                    public void onErr(String e) {
                        ReApp.showToast("法律条文检索失败，请稍后重试", ToastType.Err);
                    }
                });
    }

    /**
     * Three tiers of match. First an exact name match. Then a match with a leading 中华人民共和国 removed
     * from either side, so 中华人民共和国民法典 matches 民法典. Failing both, the first search result is used.
     */
    private static LawInfo pickBestLawMatch(List<LawInfo> list, String lawName) {
        if (list == null || list.isEmpty()) return null;
        for (LawInfo item : list) {
            if (lawName.equals(item.getName())) return item;
        }
        String short_ = lawName.replaceFirst("^中华人民共和国", "");
        for (LawInfo item : list) {
            String name = item.getName() == null ? "" : item.getName();
            if (name.equals(short_) || name.replaceFirst("^中华人民共和国", "").equals(short_)) return item;
        }
        return list.get(0);
    }

    private static int articleToNumber(String article) {
        if (article == null) return 0;
        Matcher m = Pattern.compile("第([0-9零一二三四五六七八九十百千零〇两]+)条").matcher(article);
        if (!m.find()) return 0;
        try {
            // Math.max keeps the position from going negative.
            return Math.max(0, chineseNumeralValue(m.group(1)));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Parses Chinese numerals, with Arabic digits allowed. A pending digit is held in number, and
     * each unit (十, 百, 千) adds it times the unit to total. A unit with no digit before it counts
     * as one. Examples: 一百二十三 gives 100, then 120, then 123; 十五 gives 10 + 5 = 15; 一千零五 gives
     * 1005; 二万 gives (0 + 2) * 10000 = 20000.
     */
    private static int chineseNumeralValue(String s) {
        int total = 0;
        int number = 0;
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') {
                total = total * 10 + (c - '0');
                continue;
            }
            if (c == '〇') {
                number = 0;
                continue;
            }
            if (c == '两') {
                number = 2;
                continue;
            }
            int digit = "零一二三四五六七八九".indexOf(c);
            if (digit >= 0) {
                number = digit;
                continue;
            }
            // A leading 十 has no digit before it, so number becomes 1 and 十 counts as 10.
            if (c == '十') {
                if (number == 0) number = 1;
                total += number * 10;
                number = 0;
                continue;
            }
            if (c == '百') {
                if (number == 0) number = 1;
                total += number * 100;
                number = 0;
                continue;
            }
            if (c == '千') {
                if (number == 0) number = 1;
                total += number * 1000;
                number = 0;
                continue;
            }
            if (c == '万') {
                total = (total + number) * 10000;
                number = 0;
            }
        }
        return total + number;
    }

    // -------- 润色输入 --------

    private void polishInput() {
        String original = inputEt.getText().toString().trim();
        // The button toggles. While prePolishText is set, a press restores the trimmed original
        // instead of polishing again.
        if (prePolishText != null) {
            // 已润色，执行撤回
            inputEt.setText(prePolishText);
            inputEt.setSelection(prePolishText.length());
            prePolishText = null;
            polishBt.setAlpha(1.0f);
            polishBt.setImageResource(R.drawable.ic_agent_sparkle_gray);
            return;
        }

        // 未润色，执行润色
        if (original.isEmpty()) {
            ReApp.showToast("请先输入内容再润色", ToastType.Info);
            return;
        }
        polishBt.setAlpha(0.5f);
        pro_bar.setVisibility(View.VISIBLE);
        // The model call runs off the UI thread. All view changes are posted back with
        // runOnUiThread.
        new Thread(() -> {
            try {
                InputPolishAgent polisher = AiServices.builder(InputPolishAgent.class)
                        .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                        .build();
                String polished = polisher.polish(original);
                runOnUiThread(() -> {
                    polishBt.setAlpha(1.0f);
                    pro_bar.setVisibility(View.GONE);
                    // A blank result keeps the input unchanged and does not enter undo mode.
                    if (polished != null && !polished.trim().isEmpty()) {
                        prePolishText = original;
                        inputEt.setText(polished.trim());
                        inputEt.setSelection(polished.trim().length());
                        polishBt.setImageResource(R.drawable.ic_agent_undo);
                    } else {
                        ReApp.showToast("润色失败，请重试", ToastType.Err);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    polishBt.setAlpha(1.0f);
                    pro_bar.setVisibility(View.GONE);
                    ReApp.showToast("润色失败：" + e.getMessage(), ToastType.Err);
                });
            }
        }).start();
    }

    // -------- 意图选择 --------

    /** intentBt 弹出意图选择菜单 */
    private void showIntentMenu(View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        List<IntentOption> options = List.of(
                new IntentOption("自动识别", null),
                new IntentOption("法律咨询", TaskType.LEGAL_CONSULTATION),
                new IntentOption("文书写作", TaskType.DOCUMENT_GENERATION),
                new IntentOption("合同审查", TaskType.CONTRACT_REVIEW),
                new IntentOption("文件脱敏", TaskType.DESENSITIZATION),
                new IntentOption("对话", TaskType.CHAT)
        );
        // The menu item id is the option's index in the list, so the listener looks the option up
        // by id. Reordering the list changes which id maps to which option.
        for (int i = 0; i < options.size(); i++) {
            popup.getMenu().add(0, i, i, options.get(i).label);
        }
        popup.setOnMenuItemClickListener(item -> {
            IntentOption option = selectedIntentOption = options.get(item.getItemId());
            intentBt.setText(option.label + " ▾");
            return true;
        });
        popup.show();
    }

}
