package com.selvenex.crosscursor.Fragment.Agent;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Agent.Bean.ActionData;
import com.selvenex.crosscursor.Agent.Bean.AgentMsg;
import com.selvenex.crosscursor.Agent.Bean.IntentOption;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.Enum.ActionType;
import com.selvenex.crosscursor.Agent.Enum.TaskType;
import com.selvenex.crosscursor.Agent.LLM.Consultation.ConsultRetrievalRouterAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.ConsultationAgent;
import com.selvenex.crosscursor.Agent.LLM.ContractReview.ContractReviewRouterAgent;
import com.selvenex.crosscursor.Agent.LLM.Desensitization.DesensitizationRouterAgent;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocGenAgent;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocGenAgentContext;
import com.selvenex.crosscursor.Agent.LLM.PlainChatAgent;
import com.selvenex.crosscursor.Agent.LLM.RouterAgent;
import com.selvenex.crosscursor.Agent.Tools.CalculationRouterTools;
import com.selvenex.crosscursor.Agent.Tools.EBDDocTools;
import com.selvenex.crosscursor.Agent.Tools.FileTools;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawCitationExtractor;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawSearchTools;
import com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.LocalConsultKnowledgeTools;
import com.selvenex.crosscursor.Agent.Tools.NormalLegalDocTools;
import com.selvenex.crosscursor.Agent.Tools.WebTools;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.service.AiServices;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Agent 聊天页。
 *
 * <p>本类通过 {@link AgentBase#getAgentLlm(ModelTier)} 获取底层模型{@link ChatLanguageModel}，再通过 LangChain4j
 * 的 {@link AiServices#builder(Class)} 将 Java 接口 + 方法注释（prompt）与模型 model 绑定为可调用对象（运行时代理 proxy），从而实现对“不同 Agent 角色”的统一封装调用；
 *
 * <p>同时配合 {@link MessageWindowChatMemory} 维持多轮对话上下文（包含当前轮用户输入 与 history对话记录），并为路由/执行阶段注入 {@code @Tool} 工具。
 */
public class FraAgentChat extends BaseFragment {

    /**
     * Static and volatile, so the UI thread and the agent thread see the same running and stop
     * state.
     */
    public static volatile boolean isAgentRunning;
    public static volatile boolean stopRequested;
    private Thread agentThread;

    private final List<AgentMsg> msgs = new ArrayList<>();
    private String currentSessionId = null;
    private final List<JSONObject> currentSessionHistory = new ArrayList<>();
    private volatile AgentMsg activeDocGenSteps = null;

    private EditText inputEt;
    private ImageView sendBt;
    private ImageView polishBt;
    private GERecycleListAdapter chatAdapter;
    private final List<File> selectedFiles = new ArrayList<>();
    private final List<String> selectedFilePaths = new ArrayList<>();
    private volatile IntentOption selectedIntentOption = new IntentOption("自动识别", null);
    private boolean webSearchEnabled = false;

    /** 润色前原文（有值时表示当前输入框已被润色替换） */
    private String prePolishText = null;

    /** 最近一轮发送的输入文本 */
    private String pendingRollbackText = null;

    // Token 消耗追踪：每轮发送前记录消耗快照
    private long roundTokenStart = 0;

    // OCR 识别进行中的文件 absPath 集合（识别中禁止发送）
    private final HashSet<String> ocrProcessingPaths = new HashSet<>();

    /**
     * Holder for the answer text and the citation claims parsed from one ConsultationAgent output.
     */
    private static class ParsedConsultation {
        final String answer;
        final List<LawCitationExtractor.Claim> claims;
        ParsedConsultation(String answer, List<LawCitationExtractor.Claim> claims) {
            this.answer = answer;
            this.claims = claims;
        }
    }

    /**
     * Sends the typed text and attachments. It adds a thinking placeholder, then routes and runs
     * the task on "AgentThread", and hands the result to readyToFinish() on the UI thread.
     */
    private void sendMessage() {
        // OCR 识别进行中禁止发送
        if (!ocrProcessingPaths.isEmpty()) {
            ReApp.showToast("文件正在OCR识别中，请稍候", ToastType.Info);
            return;
        }
        // Token 已耗尽时阻止发送
        if (isTokenExhausted()) {
            ReApp.showToast("Token 余额已耗尽，请充值后再发起请求", ToastType.Err);
            refreshTokenPanel();
            return;
        }

        String text = inputEt.getText().toString().trim();
        // Nothing is sent when there is neither text nor an attachment.
        if (text.isEmpty() && selectedFiles.isEmpty()) return;

        // 发送时读取当前意图，后台线程使用此快照
        final IntentOption frozenIntent = selectedIntentOption;

        // 记录发送前 Token 消耗快照
        stopTypewriter();
        // Consumption at send time. The difference from the later value gives this round's token
        // usage.
        roundTokenStart = ReApp.current_launch_tokens_consume;

        // 首条为引导消息（type 3）时移除
        if (!msgs.isEmpty() && msgs.get(0).type == 3) {
            msgs.remove(0);
        }

        // 添加用户消息
        AgentMsg userMsg = AgentMsg.user(text, new ArrayList<>(selectedFilePaths));
        msgs.add(userMsg);
        pendingRollbackText = text;

        // 保存文件列表引用用于后续处理
        List<File> filesToProcess = new ArrayList<>(selectedFiles);
        // 清空输入和文件
        inputEt.setText("");
        selectedFiles.clear();
        selectedFilePaths.clear();
        refreshFileChips();

        // Sending consumes the polished text, so the polish button returns to its idle state.
        if (prePolishText != null) {
            prePolishText = null;
            polishBt.setAlpha(1f);
            polishBt.setImageResource(R.drawable.ic_agent_sparkle_gray);
        }

        // 添加「正在思考」占位
        AgentMsg thinkingMsg = AgentMsg.thinking();
        msgs.add(thinkingMsg);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();

        if (currentSessionId == null) {
            // Created lazily on the first send, as 32 hex characters without dashes. Later sends
            // reuse it until it is reset.
            currentSessionId = UUID.randomUUID().toString().replace("-", "");
        }

        final String sessionId = currentSessionId;
        final String userInput = text;

        // 记录到 History 的用户输入：在文本后为每个附件追加一条 ActionData
        StringBuilder fullInputBuilder = new StringBuilder(userInput);
        // For example, "查一下" with one file becomes "查一下\n[ActionData:{…}]", with one bracketed
        // entry per attachment.
        for (File file : filesToProcess) {
            fullInputBuilder.append("\n[ActionData:")
                    .append(JSON.toJSONString(new ActionData(ActionType.FILE, file.getAbsolutePath())))
                    .append("]");
        }
        String finalInput = fullInputBuilder.toString();

        // 切换按钮为停止状态，重置停止标志
        isAgentRunning = true;
        stopRequested = false;
        sendBt.setImageResource(R.drawable.ic_agent_stop);
        sendBt.setAlpha(1f);

        // 替换「正在思考」占位的状态消息（未替换时为 null）
        final AgentMsg[] streamingMsgRef = new AgentMsg[1];

        // 在后台线程处理
        agentThread = new Thread(() -> {
            String result = null;
            try {
                // 获取基础 agent 模型
                ChatLanguageModel agentLlm = AgentBase.getAgentLlm(ModelTier.BASIC);
                // 清除残留数据上下文
                AgentBase.lastInterestData = null;
                AgentBase.lastCloudKnowledge = null;
                AgentBase.lastLocalKnowledge = null;
                AgentBase.lastContractReviewData = null;
                AgentBase.lastDesensitizationData = null;
                AgentBase.lastLLMBaseDocContent = null;
                AgentBase.lastEBDData = null;
                AgentBase.lastCalcWebview = null;

                // ── 获取 File Map ─────────────────────────────────────────────────────────────────────
                Map<String, File> fileMap = new HashMap<>();
                // Keyed by file name only, so of two uploads with the same name the later one
                // wins.
                for (File f : filesToProcess) fileMap.put(f.getName(), f);

                // ── 层级1：意图路由（若用户已手动选择则跳过）───────────────────────────────
                // 附件的文件提示信息
                String filePromptInfo = filesToProcess.isEmpty() ? "" : FileTools.buildFilePromptInfoWithFile(filesToProcess);
                // 得到最终完整 PromptLLM
                String promptLLM = userInput + filePromptInfo;

                // 补充文件信息：构建文件名列表字符串
                String fileNamesForPrompt = filesToProcess.isEmpty() ? "无" : joinFileNames(filesToProcess);
                // 补充文件信息：判断是否有 docx 附件
                boolean hasDocxAttachment = false;
                for (File f : filesToProcess) {
                    // Case-insensitive, so "A.DOCX" also counts.
                    if (f.getName().toLowerCase().endsWith(".docx")) {
                        hasDocxAttachment = true;
                        break;
                    }
                }
                // 路由阶段补充文件与当前轮输入信息
                String routerInput = "【本轮用户输入】\n" + userInput
                        + "\n\n【本轮上传文件名】\n" + fileNamesForPrompt
                        + "\n【是否包含docx文件】" + (hasDocxAttachment ? "是" : "否");

                // history转换为memory，作为本次任务的历史上下文
                MessageWindowChatMemory history = buildChatMemoryFromHistory(currentSessionHistory);

                TaskType taskType;
                // A manually chosen intent carries a taskType and skips LLM routing. The default
                // "自动识别" option has a null taskType and goes through the router.
                if (frozenIntent != null && frozenIntent.taskType != null) {
                    taskType = frozenIntent.taskType;
                } else {
                    // LLM 意图路由：传入当前用户输入 + 本轮文件名（已知信息），让 RouterAgent 直接推断
                    RouterAgent router = AiServices.builder(RouterAgent.class)
                            .chatLanguageModel(agentLlm)
                            .chatMemory(copyMemory(history))
                            .tools(new FileTools(fileMap))
                            .build();
                    String taskTypeStr = router.route(routerInput);
                    checkStopRequested();
                    try {
                        // Any router reply that is not exactly an enum constant name after trim()
                        // makes valueOf throw. A null reply fails at trim(). Either way the task
                        // falls back to LEGAL_CONSULTATION rather than aborting the round.
                        taskType = TaskType.valueOf(taskTypeStr.trim());
                    } catch (Exception e) {
                        taskType = TaskType.LEGAL_CONSULTATION;
                    }
                }

                // ── 层级2：按任务类型分发 ─────────────────────────────────────────────────────────
                if (taskType == TaskType.CONTRACT_REVIEW) {
                    // 合同审查：路由阶段由 ContractReviewRouterAgent 解析目标文件
                    ContractReviewRouterAgent crRouter = AiServices.builder(ContractReviewRouterAgent.class)
                            .chatLanguageModel(agentLlm)
                            .tools(new FileTools(fileMap))
                            .build();
                    String crResult = crRouter.handle(promptLLM);

                    if (crResult != null && crResult.startsWith("CONTRACT_REVIEW:")) {
                        String filename = crResult.substring("CONTRACT_REVIEW:".length()).trim();
                        File f = resolveUploadedFile(fileMap, filename);
                        if (f != null) AgentBase.lastContractReviewData = f.getAbsolutePath();
                    }

                    // 兜底：用户可能说“帮我审核一下合同”但未明确文件名，扫描本轮上传的所有文件，取第一个可审查类型（当前仅支持 .docx）
                    if (AgentBase.lastContractReviewData == null) {
                        File fallbackFile = null;
                        for (File f : filesToProcess) {
                            if (f == null || f.getName() == null) continue;
                            String fn = f.getName().toLowerCase();
                            if (fn.endsWith(".docx")) {
                                fallbackFile = f;
                                break;
                            }
                        }
                        if (fallbackFile != null && fallbackFile.exists()) {
                            AgentBase.lastContractReviewData = fallbackFile.getAbsolutePath();
                        }
                    }

                    result = AgentBase.lastContractReviewData != null
                            ? "请在合同审查面板中继续操作"
                            : "未能在上传文件中找到可用于审查的合同文档（仅支持.docx）。";

                } else if (taskType == TaskType.DESENSITIZATION) {
                    // 文件脱敏：路由阶段由 DesensitizationRouterAgent 解析目标文件
                    DesensitizationRouterAgent drRouter = AiServices.builder(DesensitizationRouterAgent.class)
                            .chatLanguageModel(agentLlm)
                            .tools(new FileTools(fileMap))
                            .build();
                    String drResult = drRouter.handle(promptLLM);

                    if (drResult != null && drResult.startsWith("DESENSITIZATION:")) {
                        String filename = drResult.substring("DESENSITIZATION:".length()).trim();
                        File f = resolveUploadedFile(fileMap, filename);
                        if (f != null) AgentBase.lastDesensitizationData = f.getAbsolutePath();
                    }

                    // 兜底：用户可能说“帮我脱敏”但未明确文件名，扫描本轮上传的所有文件，取第一个 .docx/.txt
                    if (AgentBase.lastDesensitizationData == null) {
                        File fallbackFile = null;
                        for (File f : filesToProcess) {
                            if (f == null || f.getName() == null) continue;
                            String fn = f.getName().toLowerCase();
                            if (fn.endsWith(".docx") || fn.endsWith(".txt")) {
                                fallbackFile = f;
                                break;
                            }
                        }
                        if (fallbackFile != null && fallbackFile.exists()) {
                            AgentBase.lastDesensitizationData = fallbackFile.getAbsolutePath();
                        }
                    }

                    result = AgentBase.lastDesensitizationData != null
                            ? "请在文件脱敏面板中继续操作"
                            : "未能在上传文件中找到可用于脱敏的文件（支持.docx/.txt）。";

                } else if (taskType == TaskType.DOCUMENT_GENERATION) {
                    // ① 记录生成开始时间
                    final long docGenStartTime = System.currentTimeMillis();

                    // ② 创建状态消息，实时显示进度直到任务完成
                    AgentMsg docGenMsg = AgentMsg.status("文书生成正在进行");
                    streamingMsgRef[0] = docGenMsg;
                    // The status message takes the placeholder's position, so the list layout is
                    // unchanged and only that item is refreshed.
                    int docGenIdx = msgs.indexOf(thinkingMsg);
                    msgs.set(docGenIdx, docGenMsg);
                    runOnUiThread(() -> chatAdapter.notifyItemChanged(docGenIdx));
                    activeDocGenSteps = docGenMsg;

                    try {
                        // ③ 第一个step:规划文书方案
                        addStep(docGenMsg, R.drawable.ic_step_analyze, "规划文书方案");

                        // 构建 DocGenAgent 及其文书工具
                        EBDDocTools ebdTools = new EBDDocTools(fileMap, userInput, filePromptInfo);
                        NormalLegalDocTools docTool = new NormalLegalDocTools(fileMap, userInput, filePromptInfo);
                        AiServices<DocGenAgent> docGenServices = AiServices.builder(DocGenAgent.class)
                                .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                                .tools(ebdTools, docTool, new FileTools(fileMap));

                        // 首次执行
                        DocGenAgentContext.reset();
                        String docGenReply = runDocGenHandle(docGenServices, history, promptLLM);

                        // ── Checkpoint：若第一次未调用任何文书工具，追加引导系统提示重试 ────────────
                        // 最多重试 2 次
                        for (int retry = 1; retry <= 2 && !DocGenAgentContext.isToolInvoked(); retry++) {
                            ReApp.debug("WARN: DocGenAgent 第一次未调用任何文书工具，正在重试 (第" + retry + "/2次)");
                            addStep(docGenMsg, R.drawable.ic_step_review, "重新引导智能体调用文书工具");
                            if (stopRequested) throw new InterruptedException("用户停止");
                            String retryHint = promptLLM
                                + "\n\n[系统提示 - Checkpoint 纠错] "
                                + "\n你上一轮仅返回了文字回复：\n"
                                + "--- 上轮文字开始 ---\n"
                                + (docGenReply != null ? docGenReply : "(空)")
                                + "\n--- 上轮文字结束 ---\n"
                                + "但根据系统规则，你**必须**通过调用工具来完成文书生成任务，**禁止只输出文字**。\n"
                                + "请立即从以下工具中选择一个调用：\n"
                                + "- listAvailableEBD（查询要素式文书列表）\n"
                                + "- writeEBDDoc（撰写要素式文书，参数 docType）\n"
                                + "- generateDocFromLocalTemplate（生成传统式文书，参数 docName, userRequirements）";
                            DocGenAgentContext.reset();
                            docGenReply = runDocGenHandle(docGenServices, history, retryHint);
                        }
                        // After 3 attempts without a tool call, the model's text is replaced by a
                        // fixed prompt asking the user to name the document type.
                        if (!DocGenAgentContext.isToolInvoked()) {
                            ReApp.debug("ERROR: DocGenAgent 经过 3 次尝试仍未调用任何文书工具，进入兜底");
                            docGenReply = "抱歉，智能体暂时无法识别您的文书生成需求。请明确告诉我您要生成的文书类型（例如：起诉状 / 答辩状 / 民事起诉状（民间借贷纠纷） / 合同 / 申请书 等），我将为您继续处理。";
                        }
                        boolean hasDocContent = AgentBase.lastLLMBaseDocContent != null;
                        boolean toolInvoked = DocGenAgentContext.isToolInvoked();
                        // Counted as success if either a tool was called or document content was
                        // produced this round. lastLLMBaseDocContent was cleared at the start of
                        // the thread.
                        boolean docGenSuccess = hasDocContent || toolInvoked;
                        result = docGenReply;

                        // ③ 计算耗时，更新标题显示耗时
                        String elapsed = formatDuration(System.currentTimeMillis() - docGenStartTime);
                        docGenMsg.stepsFinished = true;
                        docGenMsg.stepsTitle = docGenSuccess ? "文书生成完成 · 耗时" + elapsed : "文书生成未完成 · 耗时" + elapsed;
                        docGenMsg.stepsEstimatedText = null;

                        // ④ 新增成功or失败的最后一个step
                        addStep(docGenMsg, R.drawable.ic_step_done, 
                            docGenSuccess ? "文书生成完成" : "文书生成未完成：未获得有效文书内容");
                        // Every step is marked done so that no step is still shown as in progress.
                        for (int i = 0; i < docGenMsg.stepsDone.size(); i++) docGenMsg.stepsDone.set(i, true);
                        runOnUiThread(() -> {
                            int idx = msgs.indexOf(docGenMsg);
                            if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                        });

                    } catch (Exception dge) {
                        // ⑤ 用户停止则向上抛出
                        if (stopRequested) throw new InterruptedException("用户停止");

                        // ⑥ 异常处理（类似于文书生成未完成的 step 设置）
                        ReApp.debug("ERROR: DocGenAgent 执行异常 - " + dge);
                        docGenMsg.stepsFinished = true;
                        docGenMsg.stepsTitle = "文书生成失败";
                        docGenMsg.stepsEstimatedText = null;
                        addStep(docGenMsg, R.drawable.ic_step_done, "文书生成失败：" + dge.getMessage());
                        for (int i = 0; i < docGenMsg.stepsDone.size(); i++) docGenMsg.stepsDone.set(i, true);
                        runOnUiThread(() -> {
                            int idx = msgs.indexOf(docGenMsg);
                            if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                        });
                        result = "文书生成过程中出现异常：" + dge.getMessage() + "，请重试或换一种描述方式。";

                    } finally {
                        // 清理文书生成上下文
                        DocGenAgentContext.clear();
                        activeDocGenSteps = null;
                    }

                } else if (taskType == TaskType.CHAT) {
                    // 普通对话不加载文件内容；附带文件时在输入中注明文件名并说明当前为普通对话模式
                    String chatPromptLLM;
                    // Plain chat never loads file content. Attached files are only named, and the
                    // user is told to switch mode.
                    if (!filesToProcess.isEmpty()) {
                        chatPromptLLM = userInput + "\n\n【用户随消息附带了文件：" + fileNamesForPrompt + "】（当前为普通对话模式，未加载文件内容；如需基于文件进行法律分析、合同审查或脱敏，请切换到对应模式）";
                    } else {
                        chatPromptLLM = userInput;
                    }
                    PlainChatAgent chatAgent = AiServices.builder(PlainChatAgent.class)
                        .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                        .chatMemory(history)
                        .build();
                    String consultOutput = chatAgent.chat(chatPromptLLM);
                    checkStopRequested();
                    result = consultOutput;
                } else if (taskType == TaskType.LEGAL_CONSULTATION) {

                    AgentMsg statusMsg = AgentMsg.status("法律分析正在进行");
                    streamingMsgRef[0] = statusMsg;
                    int statusIdx = msgs.indexOf(thinkingMsg);
                    msgs.set(statusIdx, statusMsg);
                    runOnUiThread(() -> chatAdapter.notifyItemChanged(statusIdx));

                    // 启动进度倒计时
                    startConsultCountdown(statusMsg, userInput);

                    // ── StepA: 读取用户自定义知识库，把相关条目注入 promptLLM，作为后续阶段的参考资料 ──
                    final long legalStartTime = System.currentTimeMillis();
                    addStep(statusMsg, R.drawable.ic_step_cloud_kb, "读取用户云知识库");
                    String customizedKnowledgeStr = searchCustomizedKnowledge(userInput);
                    checkStopRequested();
                    if (customizedKnowledgeStr != null) {
                        promptLLM += "\n\n【用户自定义知识库参考信息】\n" + customizedKnowledgeStr;
                    }

                    // ── StepB: 一次 LLM 调用同时决定是否检索法律条文、是否检索本地知识库（二合一） ──
                    addStep(statusMsg, R.drawable.ic_step_analyze, "分析检索需求");
                    String advInput = userInput + filePromptInfo;
                    boolean needLaw = false;
                    boolean needLocal = false;
                    int targetCategoryId = 0;
                    try {
                        ConsultRetrievalRouterAgent retrievalRouter = AiServices.builder(ConsultRetrievalRouterAgent.class)
                            .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                            .chatMemory(copyMemory(history))
                            .build();
                        // Gives the router up to 5 nearby titles per category to choose
                        // category_id from.
                        String categoryContext = LocalConsultKnowledgeTools.buildCategoryContextForRouter(userInput, filePromptInfo, 5);
                        String retrievalDecision = retrievalRouter.route("【可用本地知识大类（每类Top5相近标题）】\n" + categoryContext + "\n【用户输入】\n" + advInput);
                        checkStopRequested();
                        JSONObject decision = JSON.parseObject(TextHelper.extractJsonFromResponse(retrievalDecision));
                        if (decision != null) {
                            needLaw = decision.getBooleanValue("need_law_search");
                            needLocal = decision.getBooleanValue("need_local_knowledge");
                            targetCategoryId = decision.getIntValue("category_id");
                        }
                    } catch (InterruptedException ie) {
                        throw ie;
                    } catch (Exception ignored) {
                    }

                    // ── StepC: 按需检索本地知识库（仅加载 category_id 对应的大类） ──
                    if (needLocal && targetCategoryId > 0) {
                        addStep(statusMsg, R.drawable.ic_step_local_kb, "检索律衡专业知识");
                        String localKnowledgeStr = LocalConsultKnowledgeTools.searchLocalConsultKnowledgeByCategoryId(userInput, filePromptInfo, targetCategoryId);
                        if (localKnowledgeStr != null && !localKnowledgeStr.isBlank()) {
                            promptLLM += "\n\n【本地专业知识参考信息】\n" + localKnowledgeStr;
                            AgentBase.lastLocalKnowledge = localKnowledgeStr;
                        }
                    }

                    // ── StepD: 根据 StepB 决策动态拼入 RAG 法律条文 ──
                    String searchResult;
                    if (needLaw) {
                        addStep(statusMsg, R.drawable.ic_step_law, "检索法律知识库");
                        searchResult = LawSearchTools.searchLawAuto(advInput);
                        if (!searchResult.contains("未检索到相关法律条文")) {
                            promptLLM += "\n\n【可能用的上的法律条文】\n" + searchResult;
                        }
                    } else {
                        // The same text that marks an empty search result stands in when no search
                        // is made. The check before appending articles therefore covers both
                        // cases.
                        searchResult = "未检索到相关法律条文";
                    }

                    // ── StepE: 动态装配 ConsultationAgent 的工具 ────────
                    addStep(statusMsg, R.drawable.ic_step_think, "思考并规划任务");
                    // Web search is added only when the user enabled it. File and calculation
                    // tools are always present.
                    List<Object> dynamicTools = new ArrayList<Object>();
                    if (webSearchEnabled) {
                        dynamicTools.add(new WebTools());
                    }
                    dynamicTools.add(new FileTools(fileMap));
                    // 计算工具
                    dynamicTools.add(new CalculationRouterTools());

                    ConsultationAgent consultAgent = AiServices.builder(ConsultationAgent.class)
                        .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                        .chatMemory(history)
                        .tools(dynamicTools.toArray(new Object[0]))
                        .build();
                    String consultOutput = consultAgent.handle(promptLLM);
                    checkStopRequested();
                    ParsedConsultation parsedConsultation = parseConsultationOutput(consultOutput);
                    String answerContent = parsedConsultation.answer;
                    addStep(statusMsg, R.drawable.ic_step_execute, "执行任务");
                    addStep(statusMsg, R.drawable.ic_step_review, "最后审阅");

                    // StepF: 最终输出前校验并修正回答中引用的法条
                    answerContent = verifyAndFixCitations(answerContent, consultClaimsSafe(parsedConsultation));
                    checkStopRequested();

                    // ── 将命中法条完整呈现给用户（若检索到了 在 replyContent 末尾追加法律条文） ──
                    if (needLaw && !searchResult.contains("未检索到相关法律条文")) {
                        List<String> searchResultList = TextHelper.formatLegalArticlesWithId(searchResult);
                        StringBuilder formattedArticlesStr = new StringBuilder();
                        if (!searchResultList.isEmpty()) {
                            for (String articleStr : searchResultList) {
                                formattedArticlesStr.append(articleStr).append("\n\n");
                            }
                            answerContent += "\n\n相关法律条文：\n\n" + formattedArticlesStr;
                        }
                    }

                    // ── 写回结果，更新状态消息 ──
                    String elapsedL = formatDuration(System.currentTimeMillis() - legalStartTime);
                    statusMsg.stepsFinished = true;
                    statusMsg.stepsTitle = "法律分析完成 · 耗时" + elapsedL;
                    statusMsg.stepsEstimatedText = null;
                    addStep(statusMsg, R.drawable.ic_step_done, "法律分析完成");
                    for (int i = 0; i < statusMsg.stepsDone.size(); i++) statusMsg.stepsDone.set(i, true);
                    runOnUiThread(() -> {
                        int idx = msgs.indexOf(statusMsg);
                        if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                    });

                    result = answerContent;
                } else {
                    // 其余任务类型当前版本尚未开放，返回未支持提示
                    result = "【" + taskTypeLabel(taskType) + "】功能暂未在当前版本开放，敬请期待。" +
                             "当前版本支持：法律咨询、合同审查、文件脱敏、联网检索、利息计算、文件识别、输入润色、对话导出。";
                }
            } catch (Throwable e) {
                // 用户已请求停止：交由 handleStopped 处理当前状态消息
                if (stopRequested) {
                    AgentMsg targetMsg = streamingMsgRef[0] != null ? streamingMsgRef[0] : thinkingMsg;
                    handleStopped(targetMsg); return; }
                // 处理一般的异常
                e.printStackTrace();
                result = null;
            }

            final String finalResult = result;
            runOnUiThread(() -> {
                if (finalResult != null) {
                    // 优先使用替换后的状态消息，否则使用思考占位
                    AgentMsg targetMsg = streamingMsgRef[0] != null ? streamingMsgRef[0] : thinkingMsg;
                    readyToFinish(sessionId, finalInput, finalResult, targetMsg);
                } else {
                    // A stop that arrives after a null result has already been handled, so the
                    // message must not be removed a second time.
                    if (stopRequested) return;
                    msgs.remove(streamingMsgRef[0] != null ? streamingMsgRef[0] : thinkingMsg);
                    chatAdapter.notifyDataSetChanged();
                }
            });
        }, "AgentThread");
        agentThread.start();
    }

}
