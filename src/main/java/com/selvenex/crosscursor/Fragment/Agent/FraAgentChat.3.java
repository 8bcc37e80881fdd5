package com.selvenex.crosscursor.Fragment.Agent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Agent.Bean.ActionData;
import com.selvenex.crosscursor.Agent.Bean.AgentMsg;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.Enum.ActionType;
import com.selvenex.crosscursor.Agent.Enum.TaskType;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocGenAgent;
import com.selvenex.crosscursor.Agent.Tools.CloudKnowledgeTools.CustomizedKnowledgeTools;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawCitationExtractor;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.service.AiServices;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FraAgentChat extends BaseFragment {

    private RecyclerView chatRcv;
    private ImageView sendBt;

    // ==================== 状态 ====================

    private final List<AgentMsg> msgs = new ArrayList<>();
    private GERecycleListAdapter chatAdapter;
    /**
     * 是否正在 Agent 执行流中
     */
    public static volatile boolean isAgentRunning = false;
    /**
     * 用户点击停止按钮请求中断当前 Agent 循环
     */
    public static volatile boolean stopRequested = false;
    /**
     * 所有会话列表 [{session_id, summary, stp}]
     */
    private final List<JSONObject> sessionList = new ArrayList<>();

    /**
     * 当前会话历史
     */
    private final List<JSONObject> currentSessionHistory = new ArrayList<>();

    /**
     * Cleared after the first completed turn so the session summary is written once.
     */
    private boolean isFirstMessageInSession = true;

    /**
     * 当前一轮执行开始时的累计 Token 基线（用于计算本轮消耗）
     */
    private long roundTokenStart = 0;

    // ==================== Handler & 回调 ====================

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 当前正在执行的咨询倒计时器（法律咨询步骤显示预计剩余时间）
     */
    private Runnable consultCountdownRunnable = null;

    /**
     * 当前正在做打字机动效的最终回复消息
     */
    private AgentMsg typewriterMsg = null;
    /**
     * 打字机目标文本
     */
    private String typewriterFull = null;
    /**
     * 打字机逐字 Runnable
     */
    private Runnable typewriterRunnable = null;

    /**
     * Throwing InterruptedException unwinds the agent loop at the next check.
     */
    private void checkStopRequested() throws InterruptedException {
        if (stopRequested) {
            throw new InterruptedException("用户停止");
        }
    }

    /**
     * A type-4 holder is kept and shown as stopped with every step done. Any other holder is
     * removed from the list.
     */
    private void handleStopped(AgentMsg holderMsg) {
        runOnUiThread(() -> {
            isAgentRunning = false;
            stopRequested = false;

            sendBt.setImageResource(R.drawable.ic_agent_send_arrow);
            updateSendButtonState();

            if (holderMsg != null) {
                if (holderMsg.type == 4) {
                    holderMsg.stepsFinished = true;
                    holderMsg.stepsTitle = "已停止";
                    holderMsg.stepsEstimatedText = null;
                    addStep(holderMsg, R.drawable.ic_step_done, "用户已停止当前任务");
                    for (int i = 0; i < holderMsg.stepsDone.size(); i++) {
                        holderMsg.stepsDone.set(i, true);
                    }
                } else {
                    msgs.remove(holderMsg);
                }
                int idx = msgs.indexOf(holderMsg);
                if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                chatAdapter.notifyDataSetChanged();
            }

            ReApp.showToast("已停止当前任务", ToastType.Info);
        });
    }

    // ==================== 内部类：咨询解析结果 ====================
    private static class ParsedConsultation {
        final String answer;
        final List<LawCitationExtractor.Claim> claims;

        ParsedConsultation(String a, List<LawCitationExtractor.Claim> c) {
            answer = a;
            claims = c;
        }
    }

    /**
     * 取咨询引用列表，防止 null NPE
     */
    private List<LawCitationExtractor.Claim> consultClaimsSafe(ParsedConsultation r) {
        // The fresh list is not stored back into r.
        return r.claims == null ? new ArrayList<>() : r.claims;
    }

    private String taskTypeLabel(TaskType t) {
        switch (t) {
            case DOCUMENT_GENERATION:
                return "文书写作";
            case CONTRACT_REVIEW:
                return "合同审查";
            case DESENSITIZATION:
                return "文件脱敏";
            case AGENT_TASK:
                return "Agent任务";
            case CHAT:
                return "对话";
            default:
                // Any TaskType not listed here, consultation included, falls to this label.
                return "法律咨询";
        }
    }

    /**
     * Lookup order is: real path on disk, exact key, case-insensitive alias or file name,
     * substring either way, then the same with ".docx" appended. Every hit must exist. Null, blank
     * or "NONE" returns null.
     */
    private static File resolveUploadedFile(Map<String, File> fileMap, String path) {
        if (path == null) return null;
        String requestedName = path.trim();
        if (requestedName.isEmpty()) return null;
        if ("NONE".equalsIgnoreCase(requestedName)) return null;

        String normalizedPath = normalizeActionFilePath(requestedName);
        if (normalizedPath == null || normalizedPath.isEmpty()) return null;

        try {
            // 先检查是否是真实文件路径
            File realPathFile = new File(normalizedPath);
            // A failed path check falls through to the map lookups.
            if (realPathFile.exists()) return realPathFile;
        } catch (Exception ignored) {
        }

        if (fileMap == null || fileMap.isEmpty()) return null;

        File exact = fileMap.get(normalizedPath);
        if (exact != null && exact.exists()) return exact;

        String requestedLower = normalizedPath.toLowerCase();
        for (Map.Entry<String, File> entry : fileMap.entrySet()) {
            String alias = entry.getKey();
            File file = entry.getValue();
            if (file == null) continue;

            if ((alias != null && alias.equalsIgnoreCase(normalizedPath) && file.exists())
                    || (file.getName().equalsIgnoreCase(normalizedPath) && file.exists())) {
                return file;
            }
        }

        for (Map.Entry<String, File> entry : fileMap.entrySet()) {
            String alias = entry.getKey() == null ? "" : entry.getKey();
            File file = entry.getValue();
            if (file == null) continue;

            String fileName = file.getName();
            String aliasLower = alias.toLowerCase();
            String fileNameLower = fileName.toLowerCase();
            // Containment is tested in both directions, so "合同" matches an alias "合同.docx" and
            // vice versa. The first entry in map iteration order wins.
            if (aliasLower.contains(requestedLower)
                    || requestedLower.contains(aliasLower)
                    || fileNameLower.contains(requestedLower)
                    || requestedLower.contains(fileNameLower)) {
                if (file.exists()) return file;
            }
        }

        // 兜底：调用方漏写扩展名时，补 docx 再匹配一次。
        if (!requestedLower.endsWith(".docx") && !requestedLower.endsWith(".txt")) {
            String withDocx = normalizedPath + ".docx";
            File docxFile = fileMap.get(withDocx);
            if (docxFile != null && docxFile.exists()) return docxFile;

            for (Map.Entry<String, File> entry : fileMap.entrySet()) {
                String alias = entry.getKey() == null ? "" : entry.getKey();
                File file = entry.getValue();
                if (file == null) continue;

                if ((alias.equalsIgnoreCase(withDocx) && file.exists())
                        || (file.getName().equalsIgnoreCase(withDocx) && file.exists())) {
                    return file;
                }
            }
        }
        return null;
    }

    private static String normalizeActionFilePath(String rawPath) {
        if (rawPath == null) return null;

        String path = rawPath.trim();
        if (path.isEmpty()) return path;

        // Only one matching pair of ASCII or Chinese quotes is removed; a one-sided quote stays.
        if ((path.startsWith("\"") && path.endsWith("\""))
                || (path.startsWith("'") && path.endsWith("'"))
                || (path.startsWith("“") && path.endsWith("”"))
                || (path.startsWith("‘") && path.endsWith("’"))) {
            path = path.substring(1, path.length() - 1).trim();
        }

        // Invisible bidi marks are removed so they cannot break equality and exists checks.
        path = path
                .replace("\u202a", "")
                .replace("\u202b", "")
                .replace("\u202c", "")
                .replace("\u202d", "")
                .replace("\u202e", "")
                .replace("\u200e", "")
                .replace("\u200f", "");

        if (path.regionMatches(true, 0, "file:", 0, 5)) {
            try {
                URI uri = URI.create(path);
                if (uri.getPath() != null) {
                    String filePath = uri.getPath();
                    if (filePath.startsWith("/")
                            && filePath.length() > 3
                            && filePath.charAt(2) == ':') {
                        filePath = filePath.substring(1);
                    }
                    return new File(filePath).getAbsolutePath();
                }
            } catch (Exception ignored) {
            }
        }

        return path;
    }

    // ==================== 灵动岛步骤操作 ====================

    /**
     * 向灵动岛追加一步，自动将之前所有步骤标记为完成
     */
    private void addStep(AgentMsg holderMsg, String label) {
        addStep(holderMsg, 0, label);
    }

    /**
     * steps, stepIcons and stepsDone are parallel lists and must grow together. Adding a step
     * marks all earlier ones done.
     */
    private void addStep(AgentMsg holderMsg, int iconRes, String label) {
        for (int i = 0; i < holderMsg.stepsDone.size(); i++) {
            holderMsg.stepsDone.set(i, true);
        }
        holderMsg.steps.add(label);
        holderMsg.stepIcons.add(iconRes);
        holderMsg.stepsDone.add(false);
        // Lists are mutated on the calling thread; only the adapter notification is posted to the
        // UI thread.
        runOnUiThread(() -> {
            int idx = msgs.indexOf(holderMsg);
            if (idx >= 0) chatAdapter.notifyItemChanged(idx);
        });
    }

    // ==================== 法律咨询计时器 ====================

    /**
     * 启动法律咨询计时器（根据问题长度预估时长倒计时，到时后重置为 1 分钟继续倒计时）
     */
    private void startConsultCountdown(AgentMsg holderMsg, String question) {
        // This cancels any previous countdown so only one ticks at a time.
        stopConsultCountdown();
        // The estimate is question length × 1.4 seconds, clamped to 120–600, and a null question
        // counts as 300 characters. For example, 50 chars gives 120 s, 200 chars gives 280 s
        // ("4:40"), and null gives 420 s.
        int estimatedSeconds = (int) Math.max(120, Math.min(600, (question != null ? question.length() : 300) * 1.4));
        int[] remaining = {estimatedSeconds};
        consultCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Returning without reposting ends the loop once steps are finished or the
                // fragment is detached.
                if (holderMsg.stepsFinished || chatAdapter == null || getActivity() == null) return;
                remaining[0]--;
                int seconds;
                if (remaining[0] > 0) {
                    seconds = remaining[0];
                } else {
                    // Once the estimate runs out, the display loops on a fresh minute until the
                    // steps finish.
                    remaining[0] = 60;
                    seconds = 60;
                }
                holderMsg.stepsEstimatedText = "预计剩余 " + String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
                int idx = msgs.indexOf(holderMsg);
                if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                mainHandler.postDelayed(this, 1000);
            }
        };
        mainHandler.postDelayed(consultCountdownRunnable, 1000);
    }

    private void stopConsultCountdown() {
        if (consultCountdownRunnable != null) {
            mainHandler.removeCallbacks(consultCountdownRunnable);
            consultCountdownRunnable = null;
        }
    }

    // ==================== 打字机动效 ====================

    private void startTypewriter(AgentMsg msg, String fullText) {
        // This flushes any running animation to its full text before starting the next one.
        stopTypewriter();
        typewriterFull = fullText;
        final int total = fullText.length();
        // Empty text returns before the message is marked typing, so its text is left as it was.
        if (total == 0) return;

        typewriterMsg = msg;
        msg.typing = true;
        // 约 30ms 一帧、一次步进 total/333 个字
        final int interval = 30;
        // The step scales with length so the animation takes about 333 frames (≈10 s). For
        // example, 1000 chars gives step 3 and 334 frames; 100 chars gives step 1 and about 3 s.
        final int step = Math.max(1, total / 333);
        final int[] pos = {0};
        typewriterRunnable = new Runnable() {
            @Override
            public void run() {
                // This exits if stopTypewriter or a newer startTypewriter has taken over this
                // message.
                if (typewriterMsg != msg) return;
                if (chatAdapter == null || getActivity() == null) return;
                pos[0] = Math.min(total, pos[0] + step);
                msg.text = fullText.substring(0, pos[0]);
                int idx = msgs.indexOf(msg);
                if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                scrollToBottom();
                if (pos[0] < total) {
                    mainHandler.postDelayed(this, interval);
                } else {
                    typewriterMsg = null;
                    typewriterRunnable = null;
                    msg.typing = false;
                    int doneIdx = msgs.indexOf(msg);
                    if (doneIdx >= 0) chatAdapter.notifyItemChanged(doneIdx);
                }
            }
        };
        mainHandler.postDelayed(typewriterRunnable, interval);
    }

    private void stopTypewriter() {
        if (typewriterRunnable != null) {
            mainHandler.removeCallbacks(typewriterRunnable);
            typewriterRunnable = null;
        }
        if (typewriterMsg != null) {
            typewriterMsg.text = typewriterFull;
            typewriterMsg.typing = false;
            int idx = msgs.indexOf(typewriterMsg);
            if (idx >= 0 && chatAdapter != null) chatAdapter.notifyItemChanged(idx);
            typewriterMsg = null;
            typewriterFull = null;
        }
    }

    // ==================== 其他辅助 ====================

    private String formatDuration(long ms) {
        long secs = ms / 1000;
        long hours = secs / 3600;
        long mins = (secs % 3600) / 60;
        long s = secs % 60;
        if (hours > 0) return hours + "h" + mins + "m";
        if (mins > 0) return mins + "m" + s + "s";
        return s + "s";
    }

    /**
     * 检索定制知识库（复用 CustomizedKnowledgeTools 实现），失败返回 null
     */
    private String searchCustomizedKnowledge(String question) {
        try {
            return CustomizedKnowledgeTools.searchCustomizedKnowledge(question);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * This touches views directly, so it must be called on the main thread.
     */
    private void readyToFinish(String sessionId, String question, String answer, AgentMsg holderMsg) {
        isAgentRunning = false;
        stopRequested = false;
        sendBt.setImageResource(R.drawable.ic_agent_send_arrow);
        updateSendButtonState();
        updateUsageBars();

        // 清洗 <think> 标签：不应出现在最终回复和用户可见文本中。
        answer = sanitizeAnswer(answer);
        // 在主回复后追加共享工具的 ActionData 标签。
        if (AgentBase.lastInterestData != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.INTEREST, AgentBase.lastInterestData)) + "]";
        }
        if (AgentBase.lastCloudKnowledge != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.CLOUD_KNOWLEDGE, AgentBase.lastCloudKnowledge)) + "]";
        }
        if (AgentBase.lastLocalKnowledge != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.LOCAL_KNOWLEDGE, AgentBase.lastLocalKnowledge)) + "]";
        }
        if (AgentBase.lastLLMBaseDocContent != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.DOCX, AgentBase.lastLLMBaseDocContent)) + "]";
        }
        if (AgentBase.lastEBDData != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.EBD, AgentBase.lastEBDData)) + "]";
        }
        if (AgentBase.lastContractReviewData != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.CONTRACT_REVIEW, AgentBase.lastContractReviewData)) + "]";
        }
        if (AgentBase.lastDesensitizationData != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.DESENSITIZATION, AgentBase.lastDesensitizationData)) + "]";
        }
        if (AgentBase.lastCalcWebview != null) {
            answer += "\n[ActionData:" + JSON.toJSONString(new ActionData(ActionType.CALC_WEBVIEW, AgentBase.lastCalcWebview)) + "]";
            AgentBase.lastCalcWebview = null;
        }

        // 1. 追加本轮对话到内存历史（含 ActionData），并写入会话
        JSONObject pair = new JSONObject();
        pair.put("ask", question);
        pair.put("answer", answer);
        // History keeps the tagged answer, while the visible text below has the tags stripped.
        currentSessionHistory.add(pair);
        addChatTurnToSession(sessionId, question, answer);

        // ActionData 不显示给用户，去掉再生成消息
        String messageText = stripActionData(answer);
        // 2. 占位消息替换为最终回复，并追加动作栏与本轮消耗 token
        int idx = msgs.indexOf(holderMsg);
        // The message starts empty, and the typewriter fills in the text.
        AgentMsg finalMsg = AgentMsg.ai("");
        finalMsg.actions.addAll(parseActionData(answer));
        // Clamped at 0 so a smaller running total never shows a negative count.
        finalMsg.tokenUsage = Math.max(0, ReApp.current_launch_tokens_consume - roundTokenStart);
        // This replaces the placeholder at its position, or appends if it is already gone.
        if (idx >= 0) msgs.set(idx, finalMsg);
        else msgs.add(finalMsg);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
        // 3. 打字机动效展示最终回复
        startTypewriter(finalMsg, messageText);
        // 4. 刷新顶部 token 展示面板
        refreshTokenPanel();

        // 5. 首条消息：更新会话列表条目（先过滤动作块再展示）
        if (isFirstMessageInSession) {
            String finalSnippet = stripActionData(question).trim();
            // The summary is at most the first 30 characters of the question.
            if (finalSnippet.length() > 30) finalSnippet = finalSnippet.substring(0, 30);
            String stp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            boolean found = false;
            for (JSONObject obj : sessionList) {
                if (sessionId.equals(obj.getString("session_id"))) {
                    obj.put("summary", finalSnippet);
                    obj.put("stp", stp);
                    found = true;
                    break;
                }
            }
            if (!found) {
                JSONObject eEntry = new JSONObject();
                eEntry.put("session_id", sessionId);
                eEntry.put("summary", finalSnippet);
                eEntry.put("stp", stp);
                // New sessions go to the top of the list.
                sessionList.add(0, eEntry);
            }
            rebuildHistoryDisplay();
            isFirstMessageInSession = false;
        }
    }

    /**
     * 移除模型思考标签内容（<think>…</think>），并裁剪首尾空白。
     */
    private String sanitizeAnswer(String text) {
        if (text == null) return "";
        // (?s) lets a think block span lines, and the non-greedy match removes each block
        // separately. An unclosed <think> is left in place.
        return text.replaceAll("(?s)<think>.*?</think>", "").trim();
    }

    private String joinFileNames(List<File> files) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(files.get(i).getName());
        }
        return sb.toString();
    }

    /**
     * When the fragment has no activity, r is dropped silently.
     */
    private void runOnUiThread(Runnable r) {
        if (getActivity() != null)
            requireActivity().runOnUiThread(r);
    }

    private void scrollToBottom() {
        if (!msgs.isEmpty())
            chatRcv.scrollToPosition(msgs.size() - 1);
    }

    /**
     * 从 JSON 历史重建 ChatMemory，限制总承载上限
     */
    private MessageWindowChatMemory buildChatMemoryFromHistory(List<JSONObject> history) {
        // The message cap of 2000 is rarely the real limit; the 20000-character budget below
        // usually decides.
        MessageWindowChatMemory memory = MessageWindowChatMemory.builder().maxMessages(2000).build();
        if (history == null || history.isEmpty()) return memory;

        int maxTotalChars = 20000;

        // 若总历史占用过大，先压缩
        int totalChars = getHistoryChars(history);
        // Over 20000 characters, up to 100000 characters of turns are compressed, and the caller's
        // list is replaced in place. A compression that parses to nothing leaves history
        // unchanged.
        if (totalChars > maxTotalChars) {
            String conversationText = buildConversationTextLimited(history, maxTotalChars * 5);
            String compressed = compressConversation(conversationText);
            List<JSONObject> compressedHistory = parseCompressedHistory(compressed);
            if (!compressedHistory.isEmpty()) {
                history.clear();
                history.addAll(compressedHistory);
            }
        }

        // 将历史按字符量写入内存，不超过上限
        int currentChars = 0;
        for (JSONObject pair : history) {
            String ask = pair.getString("ask");
            String answer = cleanActionData(pair.getString("answer"));
            // Turns are taken oldest first. A turn that would pass the budget is skipped whole,
            // not cut, so a later shorter ask or answer may still be added without its partner.
            if (ask != null && !ask.isEmpty() && currentChars + ask.length() <= maxTotalChars) {
                memory.add(UserMessage.from(ask));
                currentChars += ask.length();
            }
            if (!answer.isEmpty() && currentChars + answer.length() <= maxTotalChars) {
                memory.add(AiMessage.from(answer));
                currentChars += answer.length();
            }
        }

        return memory;
    }

    private MessageWindowChatMemory copyMemory(MessageWindowChatMemory source) {
        // Uses the same 2000-message cap as the source so the copy keeps every message.
        MessageWindowChatMemory copy = MessageWindowChatMemory.builder().maxMessages(2000).build();
        for (ChatMessage message : source.messages()) {
            copy.add(message);
        }
        return copy;
    }

    private String runDocGenHandle(AiServices<DocGenAgent> builder, MessageWindowChatMemory chatMemory, String question) {
        Exception last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Each attempt runs on a copy of the memory, so a failed attempt's partial messages
            // are thrown away. Only a successful attempt's messages replace the caller's memory.
            MessageWindowChatMemory attemptMemory = copyMemory(chatMemory);
            DocGenAgent attemptAgent = builder.chatMemory(attemptMemory).build();
            try {
                String out = attemptAgent.handle(question);
                chatMemory.clear();
                for (ChatMessage msg : attemptMemory.messages()) {
                    chatMemory.add(msg);
                }
                return out;
            } catch (Exception e) {
                last = e;
                ReApp.debug("WARN: DocGenAgent 第" + attempt + "次调用失败（工具参数 JSON 解析异常），丢弃临时记忆重试 - " + last);
                // 给出格式反馈，减轻模型继续生成错误 JSON 概率
                question = question + "\n\n[系统提示 - 格式纠错] 你上一次的工具调用参数不是合法 JSON（可能缺少逗号、引号，或误用了中文标点），请严格按照 JSON 规范（双引号、英文标点）重新生成参数后再调用工具。";
            }
        }
        throw new RuntimeException("DocGenAgent 连续 3 次调用失败，最后一次错误：" + (last == null ? "未知" : String.valueOf(last.getMessage())), last);
    }

    private int getHistoryChars(List<JSONObject> history) {
        int total = 0;
        if (history == null || history.isEmpty()) return 0;
        for (JSONObject pair : history) {
            if (pair == null) continue;
            String ask = pair.getString("ask");
            String answer = cleanActionData(pair.getString("answer"));
            if (ask != null) total += ask.length();
            total += answer.length();
        }
        return total;
    }

    private String buildConversationTextLimited(List<JSONObject> history, int tokenBudget) {
        StringBuilder sb = new StringBuilder();
        int currentChars = 0;
        for (JSONObject pair : history) {
            String ask = pair.getString("ask");
            String answer = cleanActionData(pair.getString("answer"));
            String turnText = "【用户】" + (ask != null ? ask : "") + "\n【助手】" + answer + "\n\n";
            // Lengths here are character counts. The loop stops at the first turn that does not
            // fit, so only a leading run of whole turns is included.
            if (currentChars + turnText.length() > tokenBudget) {
                break;
            }
            sb.append(turnText);
            currentChars += turnText.length();
        }
        return sb.toString();
    }
}
