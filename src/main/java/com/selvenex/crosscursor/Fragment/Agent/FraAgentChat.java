/*
 * Runs an agent chat screen: the user types or dictates a request, optionally attaches files that
 * are OCR-preprocessed, and a background thread either takes the intent the user picked or asks a
 * router model for one, then dispatches to contract review, desensitization, document generation,
 * plain chat or a legal-consultation pipeline with knowledge retrieval and citation checking.
 * Results come back to the UI thread, where readyToFinish appends action markers, stores the turn
 * in currentSessionHistory and on the server, and reveals the reply with a typewriter effect. The
 * msgs list, currentSessionHistory and the static isAgentRunning and stopRequested flags are
 * shared between the UI thread and the worker; the AgentBase last* fields are cleared at the start
 * of each run, filled by tools during it, and read when the reply is finished. A drawer lists
 * server sessions in pages with search and delete, and the conversation can be exported as a long
 * PNG or a paged PDF drawn with Canvas blocks.
 */
package com.selvenex.crosscursor.Fragment.Agent;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.ASR.VoiceWaveView;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Calculate.CalculationWebViewActivity;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.Activity.Law.LawDetails;
import com.selvenex.crosscursor.Activity.PracticalFunctions.DynamicFormActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Agent.Bean.ActionData;
import com.selvenex.crosscursor.Agent.Bean.AgentMsg;
import com.selvenex.crosscursor.Agent.Bean.IntentOption;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.Enum.ActionType;
import com.selvenex.crosscursor.Agent.Enum.TaskType;
import com.selvenex.crosscursor.Agent.LLM.ChatHistoryCompressorAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.ConsultRetrievalRouterAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.ConsultationAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.LawCitationSelectorAgent;
import com.selvenex.crosscursor.Agent.LLM.Consultation.LawVerifyAgent;
import com.selvenex.crosscursor.Agent.LLM.ContractReview.ContractReviewRouterAgent;
import com.selvenex.crosscursor.Agent.LLM.Desensitization.DesensitizationRouterAgent;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocGenAgent;
import com.selvenex.crosscursor.Agent.LLM.DocGen.DocGenAgentContext;
import com.selvenex.crosscursor.Agent.LLM.InputPolishAgent;
import com.selvenex.crosscursor.Agent.LLM.PlainChatAgent;
import com.selvenex.crosscursor.Agent.LLM.RouterAgent;
import com.selvenex.crosscursor.Agent.Tools.CalculationRouterTools;
import com.selvenex.crosscursor.Agent.Tools.CloudKnowledgeTools.CustomizedKnowledgeTools;
import com.selvenex.crosscursor.Agent.Tools.EBDDocTools;
import com.selvenex.crosscursor.Agent.Tools.FileTools;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.Bean.CitedArticle;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawCitationExtractor;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawSearchTools;
import com.selvenex.crosscursor.Agent.Tools.LocalConsultKnowledgeTools.LocalConsultKnowledgeTools;
import com.selvenex.crosscursor.Agent.Tools.NormalLegalDocTools;
import com.selvenex.crosscursor.Agent.Tools.WebTools;
import com.selvenex.crosscursor.Agent.Utils.AgentOcrService;
import com.selvenex.crosscursor.Bean.Law.LawDetailsInfo;
import com.selvenex.crosscursor.Bean.Law.LawInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.Agent.Panel.ContractReviewPanel;
import com.selvenex.crosscursor.Fragment.Agent.Panel.DesensitizationPanel;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.AgentPanelResultCache;
import com.selvenex.crosscursor.Helper.IconHelper;
import com.selvenex.crosscursor.Helper.MarkdownDocxExporter;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.memory.chat.MessageWindowChatMemory;
import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.service.AiServices;
import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.core.MarkwonTheme;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Agent 聊天页。
 *
 * <p>本类通过 {@link AgentBase#getAgentLlm(ModelTier)} 获取底层模型{@link ChatLanguageModel}，再通过 LangChain4j
 * 的 {@link AiServices#builder(Class)} 将 Java 接口 + 方法注释（prompt）与模型 model 绑定为可调用对象（运行时代理 proxy），从而实现对“不同 Agent 角色”的统一封装调用；
 *
 * <p>同时配合 {@link MessageWindowChatMemory} 维持多轮对话上下文（包含当前轮用户输入 与 history对话记录），并为路由/执行阶段注入 {@code @Tool} 工具。
 *
 * Chat fragment holding the session drawer, the token panel, the usage bars and the law-citation
 * check run on consultation answers.
 */
public class FraAgentChat extends BaseFragment {

    /**
     * Character budget handed to buildConversationTextLimited when the history must be compressed;
     * only the newest whole turns whose formatted text fits in this many characters are sent to
     * the compressor model.
     */
    private static final int COMPRESSOR_INPUT_MAX_CHARS = 100000;
    /**
     * Horizontal inset, in unscaled export pixels, used by the header rule and the footer dashed
     * line, so with EXP_W 1080 those lines run from x=56 to x=1024.
     */
    private static final int EXP_MARGIN = 56;
    /**
     * Unscaled width of the export bitmap in pixels; buildConversationBitmap may shrink it by 0.66
     * when the full image would be too large, but blocks always draw in these unscaled
     * coordinates.
     */
    private static final int EXP_W = 1080;
    private static final String HISTORY_EMPTY_NONE = "暂无历史记录";
    private static final String HISTORY_EMPTY_SEARCH = "未找到匹配的对话";
    private static final String HISTORY_HEADER_EARLIER = "更早";
    private static final String HISTORY_HEADER_RECENT = "最近";
    /**
     * Shared character limit: history above it triggers compression in buildChatMemoryFromHistory,
     * the memory replay stops adding messages at it, and the memory usage bar reaches 100% at this
     * same 20000.
     */
    private static final int MEMORY_MAX_CHARS = 20000;

    // 法条引用匹配
    private static final Pattern LAW_ARTICLE_PATTERN = Pattern.compile("^\u7b2c[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+\u6761(?:\u4e4b[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+)?");
    /**
     * Anchored at the start of the remaining text; group 1 is the joining word or punctuation with
     * its surrounding spaces, kept unlinked, and group 2 is the article that convertLawLinks links
     * to the law named just before it.
     */
    private static final Pattern FOLLOWING_LAW_ARTICLE_PATTERN = Pattern.compile("^(\\s*(?:\u548c|\u53ca|\u4e0e|\u3001|\uff0c|,|\u4ee5\u53ca)\\s*)(\u7b2c[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+\u6761(?:\u4e4b[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+)?)");
    /**
     * The text between the brackets must be 2 to 40 characters and must not contain either bracket
     * character.
     *
     * This matches a title of 2 to 40 characters between book-title brackets, followed by an
     * article number in Arabic digits or Chinese numerals. Group 1 is the title and group 2 is the
     * number.
     */
    private static final Pattern LAW_REF_PATTERN = Pattern.compile("\u300a([^\u300a\u300b]{2,40})\u300b\u7b2c([0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+)\u6761");

    // ── 抽屉 ──────────────────────────────────────────────────────────────
    private DrawerLayout drawer;
    /**
     * Message list; its layout manager stacks from the end so a short conversation sits at the
     * bottom above the input.
     */
    private RecyclerView chatRcv;
    private RecyclerView historyRcv;
    private EditText historySearchEt;
    private EditText inputEt;
    private ImageView sendBt;
    private TextView addFileBt;
    private TextView webToggleBt;
    private ImageView polishBt;
    private TextView intentBt;
    private View exportBt;
    /**
     * Row of file chips inside filesScroll; refreshFileChips removes and rebuilds every chip on
     * each call rather than updating them.
     */
    private LinearLayout filesScrollLay;
    private ViewGroup filesScroll; // 水平滚动容器
    // ── Token 面板 ───────────────────────────────────────────────────────────
    private TextView tokenATv;
    private TextView tokenBTv;
    private TextView tokenCTv;
    /**
     * Shows the whole balance as "total - consumed = remaining"; refreshTokenPanel turns it red
     * when the remainder is zero or below.
     */
    private TextView tokenFormulaTv;
    // ── 用量条 ───────────────────────────────────────────────────────────────
    private View memoryUsageFill;
    /**
     * Text labels beside the two usage bars; updateUsageBars writes the percentage here and sizes
     * the fill views against a 40dp track.
     */
    private TextView memoryUsageTv;
    private View inputUsageFill;
    private TextView inputUsageTv;
    /**
     * Wave animation that plays only while the voice button is held down, stopped on release,
     * cancel or slide-up cancel.
     */
    private VoiceWaveView agentAudioView;
    private View agentAsrBt;
    /**
     * Progress view shown instead of the voice button until the speech engine reports that it has
     * finished initializing.
     */
    private View agentAsrPro;
    private TextView agentAsrTipTv;
    /**
     * True only between ACTION_DOWN and release or slide cancel; onEventBusArrived ignores
     * recognition results unless it is set, so late results never overwrite the input.
     */
    private boolean isAsrRunning = false;
    /**
     * Adapter over msgs; every change to msgs must be followed by a notify call on it, and the AI
     * text binder, welcome card factory and action listener are attached in initView.
     */
    private GERecycleListAdapter chatAdapter;

    /**
     * Built in initView and used both by the chat binder and by ExpMsgBlock during export, so
     * export relies on initView having run first.
     */
    private Markwon markwon;
    /**
     * Shares the historyDisplayItems list instance, so rebuildHistoryDisplay only has to refill
     * that list and call notifyDataSetChanged.
     */
    private HistoryAdapter historyAdapter;
    /**
     * The most recent worker thread; the stop button interrupts it while isAgentRunning is true,
     * in addition to setting the stop flag.
     */
    private Thread agentThread;
    /**
     * These are static and volatile: one value is shared by every instance and read across threads
     * without locking.
     *
     * Static and volatile, so the UI thread and the agent thread see the same running and stop
     * state.
     *
     * 是否正在 Agent 执行流中
     */
    public static volatile boolean isAgentRunning = false;
    /** 主动中断流式请求的标志，点击左侧列表切换会话时置 true */
    /**
     * 用户点击停止按钮请求中断当前 Agent 循环
     *
     * Set to true to signal the background reply to stop early.
     */
    public static volatile boolean stopRequested = false;

    ///  数据
    private final List<AgentMsg> msgs = new ArrayList<>();
    // ── 会话列表状态 ──────────────────────────────────────────────────────────
    /** 侧边栏会话列表数据 */
    /**
     * 所有会话列表 [{session_id, summary, stp}]
     */
    private final List<JSONObject> sessionList = new ArrayList<>();
    private static final int pageSize = 20;
    /**
     * Holds String headers and JSONObject session rows in display order; HistoryAdapter picks the
     * view type with instanceof, and the scroll listener only pages when the last visible item is
     * a session row.
     */
    private final List<Object> historyDisplayItems = new ArrayList<>(); // 当前展示（带分组标题）
    // ── 会话状态 ─────────────────────────────────────────────────────────────
    /** 当前会话 id */
    private String currentSessionId = null;
    /** 当前会话的对话轮次历史，元素包含 ask、answer */
    /**
     * 当前会话历史
     *
     * The character count of this list drives the memory usage bar.
     */
    private final List<JSONObject> currentSessionHistory = new ArrayList<>();
    /**
     * Starts true for a fresh session; readyToFinish uses it once to add or update the sidebar
     * entry, and loadSessionHistory sets it false because a loaded session is already listed.
     */
    private boolean isFirstMessageInSession = true;

    // 文书生成多步状态时间线
    private volatile AgentMsg activeDocGenSteps = null;
    ///  已选文件
    private final List<File> selectedFiles = new ArrayList<>();
    /**
     * Parallel to selectedFiles and kept in step by addFileToSelection and the chip close button;
     * sendMessage copies it into the user message's attachments before clearing both lists.
     */
    private final List<String> selectedFilePaths = new ArrayList<>();
    ///  用户自主选择的意图
    private volatile IntentOption selectedIntentOption = new IntentOption("自动识别", null);
    ///  Web 搜索
    private boolean webSearchEnabled = false;

    ///  润色回滚
    /** 润色前原文（有值时表示当前输入框已被润色替换） */
    /** 润色前保存的原文本，用于撤回；null 表示尚未润色或已撤回 */
    private String prePolishText = null;
    /** 最近一轮发送的输入文本 */
    private String pendingRollbackText = null;

    ///  Token 流水
    // Token 消耗追踪：每轮发送前记录消耗快照
    /**
     * 当前一轮执行开始时的累计 Token 基线（用于计算本轮消耗）
     */
    private long roundTokenStart = 0;                          // 本轮起始的 Token 累计

    ///  主线程 Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 咨询倒计时 Runnable
    /**
     * 当前正在执行的咨询倒计时器（法律咨询步骤显示预计剩余时间）
     */
    private Runnable consultCountdownRunnable = null;

    // 打字机状态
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

    ///  历史会话分页
    private int currentPage = 1;
    /**
     * Page count reported by the server; loadSessionList stops incrementing currentPage once it is
     * reached, and a response without the field sets it to 0, which also stops paging.
     */
    private int totalPages = 1;
    /**
     * Prevents overlapping page requests when the scroll listener fires many times; cleared in
     * both the success and the error callback.
     */
    private boolean isLoadingMore = false;

    // ── 已知法律名称（用于法律名称规范化）────────────────────────
    private final Set<String> knownLaws = Collections.synchronizedSet(new HashSet<>());

    ///  压缩结果缓存
    private int lastCompressionInputHash = 0;
    /**
     * Memo of the last compressor output, reused whenever the next input string has the same
     * hashCode as lastCompressionInputHash; startNewSession resets both.
     */
    private String lastCompressionOutput = null;

    ///  OCR 状态
    // OCR 识别进行中的文件 absPath 集合（识别中禁止发送）
    private final HashSet<String> ocrProcessingPaths = new HashSet<>();
    /**
     * Paths with OCR text already available, either cached before or produced by the background
     * pass; refreshFileChips draws a check mark for them.
     */
    private final HashSet<String> ocrDonePaths = new HashSet<>();

    @Override
    public View setLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flay_agent_chat, container, false);
    }

    /**
     * Builds the Markdown renderer before the adapter so the AI text binder can use it, binds all
     * views, wires every button and list listener, then shows the token panel and the welcome
     * page.
     */
    @Override
    public void initView(View view) {
        //  Markwon（带 GFM 表格插件）
        io.noties.markwon.ext.tables.TableTheme tableTheme = io.noties.markwon.ext.tables.TableTheme
                .buildWithDefaults(view.getContext())
                .tableBorderColor(Color.parseColor("#e5e7eb"))
                .tableHeaderRowBackgroundColor(Color.parseColor("#f3f4f6"))
                .tableEvenRowBackgroundColor(Color.parseColor("#ffffff"))
                .tableOddRowBackgroundColor(Color.parseColor("#f9fafb"))
                .build();
        // Core and table plugins render GFM tables with the theme above; the custom plugin routes
        // every link click to handleAgentLink, which is how the in-app law links created by
        // convertLawLinks get opened.
        markwon = Markwon.builder(view.getContext())
                .usePlugin(CorePlugin.create())
                .usePlugin(io.noties.markwon.ext.tables.TablePlugin.create(tableTheme))
                .usePlugin(new AbstractMarkwonPlugin() {
                    @Override
                    public void configureConfiguration(MarkwonConfiguration.Builder builder) {
                        // 链接点击交给 handleAgentLink
                        builder.linkResolver((v, link) -> handleAgentLink(link));
                    }

                    @Override
                    public void configureTheme(MarkwonTheme.Builder builder) {
                        // Screen density converts the 1dp thematic break into pixels, with +0.5f
                        // rounding; on a density of 3 the break is 3px high.
                        float density = view.getContext().getResources().getDisplayMetrics().density;
                        // Heading multipliers cover h1 to h6; h4 through h6 stay at body size so
                        // deep headings in model answers do not grow the bubble.
                        builder.linkColor(Color.parseColor("#2563eb"))
                                .isLinkUnderlined(true)
                                .headingTextSizeMultipliers(new float[]{1.38f, 1.25f, 1.12f, 1.0f, 1.0f, 1.0f})
                                .thematicBreakColor(Color.parseColor("#e5e7eb"))
                                .thematicBreakHeight((int) (1 * density + 0.5f));
                    }
                })
                .build();


        drawer = view.findViewById(R.id.agent_drawer);
        chatRcv = view.findViewById(R.id.agent_chat_rcv);
        historyRcv = view.findViewById(R.id.agent_history_rcv);
        inputEt = view.findViewById(R.id.agent_input_et);
        sendBt = view.findViewById(R.id.agent_send_bt);
        addFileBt = view.findViewById(R.id.agent_add_file_bt);
        webToggleBt = view.findViewById(R.id.agent_web_toggle_bt);
        polishBt = view.findViewById(R.id.agent_polish_bt);
        intentBt = view.findViewById(R.id.agent_intent_bt);
        exportBt = view.findViewById(R.id.agent_export_bt);
        tokenATv = view.findViewById(R.id.agent_token_a_tv);
        tokenBTv = view.findViewById(R.id.agent_token_b_tv);
        tokenCTv = view.findViewById(R.id.agent_token_c_tv);
        tokenFormulaTv = view.findViewById(R.id.agent_token_formula_tv);
        filesScroll = view.findViewById(R.id.agent_files_scroll);
        filesScrollLay = view.findViewById(R.id.agent_files_chips_lay);

        memoryUsageFill = view.findViewById(R.id.agent_memory_usage_fill);
        inputUsageFill = view.findViewById(R.id.agent_input_usage_fill);
        memoryUsageTv = view.findViewById(R.id.agent_memory_usage_tv);
        inputUsageTv = view.findViewById(R.id.agent_input_usage_tv);

        enable_empty_data_remain = false;
        // The adapter reads msgs directly, so the list must only be changed on the UI thread and
        // followed by a notify call.
        chatAdapter = new GERecycleListAdapter(msgs, "AgentMsg");
        ///  AI Markdown 渲染
        chatAdapter.agentAiTextBinder = (tv, text) -> {
            // Law references are turned into Markdown links before rendering, so text such as a
            // bracketed law title followed by an article becomes a clickable ccpc-law link.
            markwon.setMarkdown(tv, convertLawLinks(text));
            //  表格感知的链接点击处理
            tv.setMovementMethod(io.noties.markwon.ext.tables.TableAwareMovementMethod.wrap(
                    android.text.method.LinkMovementMethod.getInstance()));
        };
        ///  空状态欢迎卡片（图标 + 标题 + 副标题 + 浅色背景）
        chatAdapter.agentWelcomeCardFactory = this::createExampleCard;

        // Only user messages (type 0) with attachments react to a tap, and only the first
        // attachment is opened; taps on other rows do nothing.
        chatAdapter.setOnItemClickListener((v, position) -> {
            if (position >= 0 && position < msgs.size()) {
                AgentMsg msg = msgs.get(position);
                if (msg.type == 0) {
                    List<String> atts = msg.attachments;
                    if (atts != null && !atts.isEmpty()) {
                        openFileByPath(atts.get(0));
                    }
                }
            }
        });

        ///  AI 消息卡片按钮点击
        chatAdapter.agentActionClickListener = data -> {
            // Buttons whose payload is missing or empty are ignored, so every branch below can
            // assume a non-empty content string.
            if (data == null || data.content == null || data.content.isEmpty()) return;
            if (data.actionType == ActionType.CONTRACT_REVIEW) {
                ContractReviewPanel.show(this, data.content);
            } else if (data.actionType == ActionType.DESENSITIZATION) {
                DesensitizationPanel.show(this, data.content);
            } else if (data.actionType == ActionType.EBD) {
                // Element-form documents: the payload is passed whole as the form's data
                // structure, and only the title is read from it.
                try {
                    String title = "要素式文书"; /// 默认标题
                    // A payload that is not JSON, or has no doc_name, keeps the default title
                    // instead of failing the whole action.
                    try {
                        JSONObject meta = JSON.parseObject(data.content);
                        if (meta != null && meta.getString("doc_name") != null && !meta.getString("doc_name").isEmpty()) {
                            title = meta.getString("doc_name");
                        }
                    } catch (Exception ignore) {
                    }
                    // Extras are given as alternating key and value entries, read in pairs by
                    // Encapsulation.MyIntentPutExtra.
                    Object[] evData = {
                            "name", title,
                            "data_structure", data.content
                    };

                    Encapsulation.MyIntentPutExtra(
                            DynamicFormActivity.class,
                            evData
                    );
                } catch (Exception e) {
                    e.printStackTrace();
                    ReApp.showToast("加载EBD文书失败: " + e.getMessage(), ToastType.Err);
                }
            } else if (data.actionType == ActionType.CALC_WEBVIEW) {
                // Calculator panels need a calc_id; a missing name gets the default label and a
                // missing prefill becomes an empty string before the activity is opened.
                try {
                    JSONObject meta = JSON.parseObject(data.content);
                    String calcId = meta != null ? meta.getString("calc_id") : null;
                    if (calcId != null && !calcId.isEmpty()) {
                        String calcName = meta.getString("calc_name");
                        if (calcName == null || calcName.isEmpty()) calcName = "计算面板";
                        String prefill = meta.getString("prefill");
                        if (prefill == null) prefill = "";
                        Object[] evData = {
                                "calc_id", calcId,
                                "calc_name", calcName,
                                "prefill", prefill
                        };
                        Encapsulation.MyIntentPutExtra(
                                CalculationWebViewActivity.class,
                                evData
                        );
                    } else {
                        ReApp.showToast("计算面板数据无效", ToastType.Info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ReApp.showToast("打开计算面板失败: " + e.getMessage(), ToastType.Err);
                }
            } else if (data.actionType == ActionType.DOCX) {
                // Writing the .docx happens on a new thread so the UI thread is not blocked; only
                // the file opening is posted back to the UI thread.
                new Thread(() -> {
                    try {
                        JSONObject obj = JSON.parseObject(data.content);
                        // The payload must be a JSON object with non-null title and content; other
                        // action payloads reaching here produce the informational toast instead of
                        // an export.
                        if (obj != null && obj.containsKey("title") && obj.containsKey("content")
                                && obj.getString("title") != null && obj.getString("content") != null) {
                            File file = MarkdownDocxExporter.exportMarkdownToDocx(obj.getString("title"), obj.getString("content"));
                            ReApp.showToast("已导出并打开: " + file.getName(), ToastType.Suc);
                            runOnUiThread(() -> openFileByPath(file.getAbsolutePath()));
                        } else {
                            ReApp.showToast("该内容不是有效的文书数据，无法导出", ToastType.Info);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ReApp.showToast("导出失败: " + e.getMessage(), ToastType.Err);
                    }
                }).start();
            }
        };

        // setStackFromEnd keeps the newest message at the bottom, and removing the item animator
        // lets the frequent notifyItemChanged calls from the typewriter and the step timeline
        // redraw rows in place.
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setStackFromEnd(true);
        chatRcv.setLayoutManager(lm);
        chatRcv.setAdapter(chatAdapter);
        chatRcv.setItemAnimator(null);

        historyAdapter = new HistoryAdapter();
        LinearLayoutManager historyLm = new LinearLayoutManager(getContext());
        historyRcv.setLayoutManager(historyLm);
        historyRcv.setAdapter(historyAdapter);
        historySearchEt = view.findViewById(R.id.agent_history_search_et);
        // Filtering is local: each edit reruns rebuildHistoryDisplay over the already loaded
        // sessionList without a new server request.
        historySearchEt.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void afterTextChanged(Editable s) {
                rebuildHistoryDisplay();
            }
        });

        //  历史列表无限滚动
        historyRcv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Loads the next page when the last fully visible row is within three rows of the
                // end and is a session row; for example with 22 display items, index 19 or later
                // triggers it. loadSessionList itself drops the call if a request is in flight or
                // no pages remain.
                int last = historyLm.findLastCompletelyVisibleItemPosition();
                if (last >= 0 && last >= historyAdapter.displayItems.size() - 3
                        && historyAdapter.displayItems.get(last) instanceof JSONObject) {
                    loadSessionList(false);
                }
            }
        });

        // Opening the drawer always reloads page 1, replacing the cached list in the success
        // callback.
        view.findViewById(R.id.agent_menu_fab).setOnClickListener(v -> {
            drawer.openDrawer(GravityCompat.START);
            loadSessionList(true);
        });
        view.findViewById(R.id.agent_new_chat_bt).setOnClickListener(v -> startNewSession());

        // One button both sends and stops: while a run is active it raises stopRequested and
        // interrupts the worker, which sees the flag at its next checkStopRequested or stop check.
        sendBt.setOnClickListener(v -> {
            if (isAgentRunning) {
                stopRequested = true;
                stopConsultCountdown();
                if (agentThread != null && agentThread.isAlive()) agentThread.interrupt();
                ReApp.showToast("正在停止当前任务...", ToastType.Info);
            } else {
                sendMessage();
            }
        });
        addFileBt.setOnClickListener(v -> pickFiles());

        // The toggle is read by the worker when it assembles the consultation tools, not frozen at
        // send time, and only the legal consultation branch adds WebTools.
        webToggleBt.setOnClickListener(v -> {
            webSearchEnabled = !webSearchEnabled;
            webToggleBt.setText("联网检索：" + (webSearchEnabled ? "已开" : "已关"));
            webToggleBt.setTextColor(Color.parseColor(webSearchEnabled ? "#2563eb" : "#374151"));
            ReApp.showToast(webSearchEnabled ? "已开启联网检索" : "已关闭联网检索", ToastType.Info);
        });
        polishBt.setOnClickListener(v -> polishInput());
        intentBt.setOnClickListener(v -> showIntentMenu(intentBt));
        exportBt.setOnClickListener(v -> exportConversation());

        setupAgentAsrBt(view);

        // While a run is active the send button shows the stop icon at full opacity, so its
        // enabled state is only recomputed when idle; the usage bars update on every edit.
        inputEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable e) {
                if (!isAgentRunning) updateSendButtonState();
                updateUsageBars();
            }
        });

        refreshTokenPanel();
        addWelcomePage();

        //  键盘弹出时隐藏欢迎页，收起后恢复
        android.view.View rootView = view;
        // Treats the keyboard as open when the part of the root view hidden below the visible
        // frame exceeds 15% of the root height; for a 2400px root with the frame ending at 1500,
        // 900 > 360 so the welcome cards are hidden.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            android.view.View welcome = chatAdapter.agentWelcomeCardsView;
            if (welcome == null) return;
            android.graphics.Rect r = new android.graphics.Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenH = rootView.getRootView().getHeight();
            boolean keyboardVisible = (screenH - r.bottom) > screenH * 0.15;
            int target = keyboardVisible ? View.GONE : View.VISIBLE;
            // Visibility is only set when it differs, because this listener runs on every layout
            // pass.
            if (welcome.getVisibility() != target) {
                welcome.setVisibility(target);
            }
        });
    }

    // ==================== 欢迎页 & 案例卡片 ====================

    private void addWelcomePage() {
        // Clears every message, including any in-flight placeholder, and leaves the welcome item
        // as the only row.
        msgs.clear();
        msgs.add(AgentMsg.welcome());
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    /**
     * 创建案例卡片（带图标 + 标题 + 副标题 + 浅色背景）
     */
    private View createExampleCard(android.content.Context ctx, String title, String prompt,
                                   String desc, String color, int reserved, final String filePaths) {
        // Card factory called by the adapter for each welcome example; sizes are dp values
        // multiplied by density and truncated to whole pixels.
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        android.widget.LinearLayout card = new android.widget.LinearLayout(ctx);
        card.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int hp = (int) (12 * density), vp = (int) (13 * density);
        card.setPadding(hp, vp, hp, vp);

        // 背景：取主色 8% 透明度
        int argb = Color.parseColor(color);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        // Keeps the RGB of the given colour and forces alpha to 0x14; for #2563eb the fill becomes
        // 0x142563EB, about 8% opaque.
        bg.setColor((argb & 0x00FFFFFF) | 0x14000000);          // alpha=0x14 (8%)
        bg.setCornerRadius(12 * density);
        card.setBackground(bg);

        // 图标框
        android.widget.ImageView iconTv = new android.widget.ImageView(ctx);
        // The icon is picked from the title text; titles not listed fall back to the document
        // icon.
        iconTv.setImageResource(welcomeIconRes(title));
        android.graphics.drawable.GradientDrawable iconBg = new android.graphics.drawable.GradientDrawable();
        iconBg.setColor(Color.parseColor(color));
        iconBg.setCornerRadius(10 * density);
        iconTv.setBackground(iconBg);
        iconTv.setPadding((int) (7 * density), (int) (7 * density), (int) (7 * density), (int) (7 * density));
        android.widget.LinearLayout.LayoutParams iconLp = new android.widget.LinearLayout.LayoutParams(
                (int) (34 * density),
                (int) (34 * density));
        card.addView(iconTv, iconLp);

        // 标题 + 副标题竖排
        android.widget.LinearLayout textCol = new android.widget.LinearLayout(ctx);
        textCol.setOrientation(android.widget.LinearLayout.VERTICAL);
        textCol.setPadding((int) (10 * density), 0, 0, 0);

        TextView titleTv = new TextView(ctx);
        titleTv.setText(title);
        titleTv.setTextSize(14);
        titleTv.setTypeface(null, android.graphics.Typeface.BOLD);
        titleTv.setTextColor(Color.parseColor("#111827"));
        textCol.addView(titleTv, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView descTv = new TextView(ctx);
        descTv.setText(desc);
        descTv.setTextSize(11);
        descTv.setTextColor(Color.parseColor("#6b7280"));
        // The subtitle stays on one line with an end ellipsis so every card keeps the same height.
        descTv.setSingleLine(true);
        descTv.setEllipsize(android.text.TextUtils.TruncateAt.END);
        android.widget.LinearLayout.LayoutParams descLp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        descLp.topMargin = (int) (2 * density);
        textCol.addView(descTv, descLp);

        card.addView(textCol, new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

        // Tapping a card only fills the input and attachments; nothing is sent until the user
        // presses send.
        card.setOnClickListener(v -> applyExample(title, prompt, filePaths));
        return card;
    }

    /**
     * 欢迎卡片图标
     */
    private int welcomeIconRes(String title) {
        // Maps the three known example titles to icons; any other title gets the document icon.
        switch (title) {
            case "问题分析":
                return R.drawable.ic_welcome_analyze;
            case "文书写作":
                return R.drawable.ic_welcome_doc;
            case "合同审查":
                return R.drawable.ic_welcome_contract;
            default:
                return R.drawable.ic_welcome_doc;
        }
    }

    /** 案例卡片点击：填文本 + 添加 demo 文件到已选文件 + 触发 OCR */
    private void applyExample(String title, String prompt, String filePaths) {
        // Replaces the current input and selection: earlier attachments and their OCR state are
        // dropped before the example files are added.
        inputEt.setText(prompt);
        inputEt.setSelection(prompt.length());
        // 清空已选文件及 OCR 状态
        selectedFiles.clear();
        selectedFilePaths.clear();
        ocrProcessingPaths.clear();
        ocrDonePaths.clear();
        if (filePaths != null && !filePaths.trim().isEmpty()) {
            // File names are separated by '|', trimmed, and empty entries skipped; for "a.pdf |
            // b.png" both names are copied from the demo assets.
            for (String name : filePaths.split("\\|")) {
                name = name.trim();
                if (name.isEmpty()) continue;
                // A copy that fails returns null and is skipped, so a missing demo asset leaves
                // the other files in place.
                File f = copyAssetDemoToCache(name);
                if (f != null && f.exists()) {
                    addFileToSelection(f);
                }
            }
        }
        refreshFileChips();
        // Starting OCR marks OCR-capable files as processing, which disables the send button until
        // every one finishes.
        startOcrForFiles();
        updateSendButtonState();
    }

    /**
     * Upward slide distance, in dp, past which a held voice recording is cancelled and the input
     * restored.
     */
    private static final int ASR_CANCEL_THRESHOLD_DP = 100;
    /**
     * Raw screen Y of the finger at ACTION_DOWN; ACTION_MOVE compares against it to detect the
     * cancel slide.
     */
    private float asrStartY;

    /**
     * Holds the consultation answer text together with the citations the model claimed, as
     * produced by parseConsultationOutput.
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
     * Runs on the UI thread: checks the OCR and token gates, snapshots the intent and attachments,
     * shows the user message and a thinking placeholder, then starts the worker that routes and
     * runs the task and posts its outcome back through readyToFinish, handleStopped or the failure
     * toast.
     */
    private void sendMessage() {
        // OCR 识别进行中禁止发送
        if (!ocrProcessingPaths.isEmpty()) {
            // Sending is blocked while any attachment is still in ocrProcessingPaths.
            ReApp.showToast("文件正在OCR识别中，请稍候", ToastType.Info);
            return;
        }
        // Token 已耗尽时阻止发送
        if (isTokenExhausted()) {
            // Blocks sending once the remaining balance is zero or below, refreshing the panel so
            // the red remainder is visible.
            ReApp.showToast("Token 余额已耗尽，请充值后再发起请求", ToastType.Err);
            refreshTokenPanel();
            return;
        }

        String text = inputEt.getText().toString().trim();
        // A message may be empty text if files are attached; only an empty text with no files is
        // ignored.
        if (text.isEmpty() && selectedFiles.isEmpty()) return;

        // 发送时读取当前意图，后台线程使用此快照
        final IntentOption frozenIntent = selectedIntentOption;

        // 记录发送前 Token 消耗快照
        stopTypewriter();
        // Baseline taken after the typewriter is flushed; readyToFinish subtracts it from the
        // running total to get this round's token cost.
        roundTokenStart = ReApp.current_launch_tokens_consume;

        // 首条为引导消息（type 3）时移除
        if (!msgs.isEmpty() && msgs.get(0).type == 3) {
            // Any leading guide item of type 3 is dropped before the first real user message is
            // added.
            msgs.remove(0);
        }

        // 添加用户消息
        AgentMsg userMsg = AgentMsg.user(text, new ArrayList<>(selectedFilePaths));
        // The visible user message gets a copy of the paths because selectedFilePaths is cleared
        // below.
        msgs.add(userMsg);
        pendingRollbackText = text;

        // 保存文件列表引用用于后续处理
        List<File> filesToProcess = new ArrayList<>(selectedFiles);
        // 清空输入和文件
        inputEt.setText("");
        // Clearing the selection here is safe for the worker because it uses the filesToProcess
        // copy made just above.
        selectedFiles.clear();
        selectedFilePaths.clear();
        refreshFileChips();

        // Sending commits any polished text, so the undo state is dropped and the polish button
        // returns to its normal icon.
        if (prePolishText != null) {
            prePolishText = null;
            polishBt.setAlpha(1f);
            polishBt.setImageResource(R.drawable.ic_agent_sparkle_gray);
        }

        // 添加「正在思考」占位
        AgentMsg thinkingMsg = AgentMsg.thinking();
        // Placeholder the worker later swaps for a status timeline, or that readyToFinish replaces
        // with the final reply.
        msgs.add(thinkingMsg);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();

        // A session id is created only on the first send of a new chat, as a UUID with dashes
        // removed, 32 hexadecimal characters.
        if (currentSessionId == null) {
            currentSessionId = UUID.randomUUID().toString().replace("-", "");
        }

        // Captured so the finished turn is stored under the session that started it, even if
        // currentSessionId changes before the reply arrives.
        final String sessionId = currentSessionId;
        final String userInput = text;

        // 记录到 History 的用户输入：在文本后为每个附件追加一条 ActionData
        StringBuilder fullInputBuilder = new StringBuilder(userInput);
        // Each attachment adds a line "[ActionData:{json}]" after the text; the stored question
        // keeps these markers, stripActionData cuts them for display, and
        // cleanPanelCacheForSession later reads them to find files.
        for (File file : filesToProcess) {
            fullInputBuilder.append("\n[ActionData:")
                    .append(JSON.toJSONString(new ActionData(ActionType.FILE, file.getAbsolutePath())))
                    .append("]");
        }
        String finalInput = fullInputBuilder.toString();

        // 切换按钮为停止状态，重置停止标志
        isAgentRunning = true;
        // Reset here so a stop requested during the previous run does not cancel this one.
        stopRequested = false;
        sendBt.setImageResource(R.drawable.ic_agent_stop);
        sendBt.setAlpha(1f);

        // 替换「正在思考」占位的状态消息（未替换时为 null）
        final AgentMsg[] streamingMsgRef = new AgentMsg[1];
        // 一般异常的信息，失败时提示用户
        final String[] errorRef = new String[1];

        // 在后台线程处理
        agentThread = new Thread(() -> {
            // Stays null when the run fails; the UI callback below uses null to choose the error
            // path.
            String result = null;
            try {
                // 获取基础 agent 模型
                ChatLanguageModel agentLlm = AgentBase.getAgentLlm(ModelTier.BASIC);
                // 清除残留数据上下文
                AgentBase.lastInterestData = null;
                // These static tool outputs are cleared first so that readyToFinish attaches
                // action buttons produced by this run only.
                AgentBase.lastCloudKnowledge = null;
                AgentBase.lastLocalKnowledge = null;
                AgentBase.lastContractReviewData = null;
                AgentBase.lastDesensitizationData = null;
                AgentBase.lastLLMBaseDocContent = null;
                AgentBase.lastEBDData = null;
                AgentBase.lastCalcWebview = null;

                // ── 获取 File Map ─────────────────────────────────────────────────────────────────────
                Map<String, File> fileMap = new HashMap<>();
                // Tools find attachments by file name; a later file with the same name replaces an
                // earlier one in the map.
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
                // Only the extension is checked, case-insensitively; the router is told whether a
                // .docx is present as a plain yes or no field.
                for (File f : filesToProcess) {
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

                // Chosen either from the user's frozen pick or from the router model; exactly one
                // branch below runs for it.
                TaskType taskType;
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
                    // Each long model call is followed by a stop check so a pressed stop button
                    // takes effect between stages.
                    checkStopRequested();
                    // Router output is trimmed and matched to the enum name; null, an unknown name
                    // or extra text falls back to LEGAL_CONSULTATION.
                    try {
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
                        // Only a resolved existing file sets the review target; the path becomes
                        // the payload of the CONTRACT_REVIEW action that opens the panel.
                        if (f != null) AgentBase.lastContractReviewData = f.getAbsolutePath();
                    }

                    // 兜底：用户可能说“帮我审核一下合同”但未明确文件名，扫描本轮上传的所有文件，取第一个可审查类型（当前仅支持 .docx）
                    if (AgentBase.lastContractReviewData == null) {
                        // Fallback picks the first .docx in upload order when the router named no
                        // usable file.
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

                    // The text reply only points to the panel; the actual work starts when the
                    // user taps the action button built from lastContractReviewData.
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

                    // Same protocol as contract review, with the "DESENSITIZATION:" prefix
                    // followed by the file name.
                    if (drResult != null && drResult.startsWith("DESENSITIZATION:")) {
                        String filename = drResult.substring("DESENSITIZATION:".length()).trim();
                        File f = resolveUploadedFile(fileMap, filename);
                        if (f != null) AgentBase.lastDesensitizationData = f.getAbsolutePath();
                    }

                    // 兜底：用户可能说“帮我脱敏”但未明确文件名，扫描本轮上传的所有文件，取第一个 .docx/.txt
                    if (AgentBase.lastDesensitizationData == null) {
                        // The fallback accepts the first .docx or .txt in upload order.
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

                    // The reply points to the desensitization panel only when a target path was
                    // found.
                    result = AgentBase.lastDesensitizationData != null
                            ? "请在文件脱敏面板中继续操作"
                            : "未能在上传文件中找到可用于脱敏的文件（支持.docx/.txt）。";

                } else if (taskType == TaskType.DOCUMENT_GENERATION) {
                    // ① 记录生成开始时间
                    final long docGenStartTime = System.currentTimeMillis();

                    // ② 创建状态消息，实时显示进度直到任务完成
                    AgentMsg docGenMsg = AgentMsg.status("文书生成正在进行");
                    // Recorded so stop handling and the final replacement target this timeline
                    // instead of the original placeholder.
                    streamingMsgRef[0] = docGenMsg;
                    // The status message takes the placeholder's position, so the list layout is
                    // unchanged and only that item is refreshed.
                    // The list belongs to the UI thread: the swap is made there, with its notice.
                    runOnUiThread(() -> {
                        // If the placeholder is no longer in the list, for example after a session
                        // switch cleared msgs, the swap is skipped.
                        int docGenIdx = msgs.indexOf(thinkingMsg);
                        if (docGenIdx < 0) return;
                        msgs.set(docGenIdx, docGenMsg);
                        chatAdapter.notifyItemChanged(docGenIdx);
                    });
                    // While this is set, AgentStatusEvent strings arriving on the event bus are
                    // appended as extra steps of this timeline.
                    activeDocGenSteps = docGenMsg;

                    try {
                        // ③ 第一个step:规划文书方案
                        addStep(docGenMsg, R.drawable.ic_step_analyze, "规划文书方案");

                        // 构建 DocGenAgent 及其文书工具
                        EBDDocTools ebdTools = new EBDDocTools(fileMap, userInput, filePromptInfo);
                        // Both document tools receive the same file map, raw input and file
                        // description as the agent itself.
                        NormalLegalDocTools docTool = new NormalLegalDocTools(fileMap, userInput, filePromptInfo);
                        // The builder has no memory yet; runDocGenHandle attaches a fresh memory
                        // copy for each attempt.
                        AiServices<DocGenAgent> docGenServices = AiServices.builder(DocGenAgent.class)
                                .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                                .tools(ebdTools, docTool, new FileTools(fileMap));

                        // 首次执行
                        DocGenAgentContext.reset();
                        // DocGenAgentContext records whether any document tool ran; reset() before
                        // each call makes that flag refer to this call only.
                        String docGenReply = runDocGenHandle(docGenServices, history, promptLLM);

                        // ── Checkpoint：若第一次未调用任何文书工具，追加引导系统提示重试 ────────────
                        // 最多重试 2 次
                        for (int retry = 1; retry <= 2 && !DocGenAgentContext.isToolInvoked(); retry++) {
                            // Up to two retries, so the agent is called at most three times in
                            // total when it keeps answering without using a tool.
                            ReApp.debug("WARN: DocGenAgent 第一次未调用任何文书工具，正在重试 (第" + retry + "/2次)");
                            addStep(docGenMsg, R.drawable.ic_step_review, "重新引导智能体调用文书工具");
                            // Checked between retries so a stop does not wait for another model
                            // call.
                            if (stopRequested) throw new InterruptedException("用户停止");
                            // The retry prompt repeats the original request, quotes the previous
                            // text-only reply (or a placeholder when it was null) and lists the
                            // three tools the agent must call.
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
                        // After three tool-free replies the model text is replaced with a fixed
                        // request asking the user to name the document type.
                        if (!DocGenAgentContext.isToolInvoked()) {
                            ReApp.debug("ERROR: DocGenAgent 经过 3 次尝试仍未调用任何文书工具，进入兜底");
                            docGenReply = "抱歉，智能体暂时无法识别您的文书生成需求。请明确告诉我您要生成的文书类型（例如：起诉状 / 答辩状 / 民事起诉状（民间借贷纠纷） / 合同 / 申请书 等），我将为您继续处理。";
                        }
                        boolean hasDocContent = AgentBase.lastLLMBaseDocContent != null;
                        boolean toolInvoked = DocGenAgentContext.isToolInvoked();
                        // Counts as success if a tool produced document content or any document
                        // tool was invoked, even when no content was stored.
                        boolean docGenSuccess = hasDocContent || toolInvoked;
                        result = docGenReply;

                        // ③ 计算耗时，更新标题显示耗时
                        String elapsed = formatDuration(System.currentTimeMillis() - docGenStartTime);
                        // The title shows the elapsed time via formatDuration, for example "1m15s"
                        // after 75 seconds.
                        docGenMsg.stepsFinished = true;
                        docGenMsg.stepsTitle = docGenSuccess ? "文书生成完成 · 耗时" + elapsed : "文书生成未完成 · 耗时" + elapsed;
                        docGenMsg.stepsEstimatedText = null;

                        // ④ 新增成功or失败的最后一个step
                        addStep(docGenMsg, R.drawable.ic_step_done, 
                            docGenSuccess ? "文书生成完成" : "文书生成未完成：未获得有效文书内容");
                        // addStep left the last step undone, so every step is marked done here to
                        // finish the timeline.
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
                        // Errors other than a stop close the timeline as failed and return an
                        // explanatory reply instead of failing the whole run.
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
                        // Cleared in finally so status events after this run no longer add steps
                        // to the finished timeline.
                        activeDocGenSteps = null;
                    }

                } else if (taskType == TaskType.CHAT) {
                    // 普通对话不加载文件内容；附带文件时在输入中注明文件名并说明当前为普通对话模式
                    String chatPromptLLM;
                    // Chat mode never reads attachments; it only tells the model their names and
                    // that analysis needs another mode.
                    if (!filesToProcess.isEmpty()) {
                        chatPromptLLM = userInput + "\n\n【用户随消息附带了文件：" + fileNamesForPrompt + "】（当前为普通对话模式，未加载文件内容；如需基于文件进行法律分析、合同审查或脱敏，请切换到对应模式）";
                    } else {
                        chatPromptLLM = userInput;
                    }
                    // This agent writes into the real history memory, which is rebuilt from
                    // currentSessionHistory on each send and so does not outlive this run.
                    PlainChatAgent chatAgent = AiServices.builder(PlainChatAgent.class)
                        .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                        .chatMemory(history)
                        .build();
                    String consultOutput = chatAgent.chat(chatPromptLLM);
                    checkStopRequested();
                    result = consultOutput;
                } else if (taskType == TaskType.LEGAL_CONSULTATION) {

                    // Type 4 status message with a step timeline; it replaces the thinking
                    // placeholder below on the UI thread.
                    AgentMsg statusMsg = AgentMsg.status("法律分析正在进行");
                    streamingMsgRef[0] = statusMsg;
                    // The list belongs to the UI thread: the swap is made there, with its notice.
                    runOnUiThread(() -> {
                        int statusIdx = msgs.indexOf(thinkingMsg);
                        if (statusIdx < 0) return;
                        msgs.set(statusIdx, statusMsg);
                        chatAdapter.notifyItemChanged(statusIdx);
                    });

                    // 启动进度倒计时
                    startConsultCountdown(statusMsg, userInput);

                    // ── StepA: 读取用户自定义知识库，把相关条目注入 promptLLM，作为后续阶段的参考资料 ──
                    final long legalStartTime = System.currentTimeMillis();
                    addStep(statusMsg, R.drawable.ic_step_cloud_kb, "读取用户云知识库");
                    // Returns null on any failure; only a non-null result is appended to the
                    // prompt as reference material.
                    String customizedKnowledgeStr = searchCustomizedKnowledge(userInput);
                    checkStopRequested();
                    if (customizedKnowledgeStr != null) {
                        promptLLM += "\n\n【用户自定义知识库参考信息】\n" + customizedKnowledgeStr;
                    }

                    // ── StepB: 一次 LLM 调用同时决定是否检索法律条文、是否检索本地知识库（二合一） ──
                    addStep(statusMsg, R.drawable.ic_step_analyze, "分析检索需求");
                    // The retrieval decision and the law search use the user text plus file
                    // description, without the customized knowledge just added to promptLLM.
                    String advInput = userInput + filePromptInfo;
                    // Defaults mean no local knowledge and no law search when the routing call or
                    // its JSON fails.
                    boolean needLaw = false;
                    boolean needLocal = false;
                    int targetCategoryId = 0;
                    try {
                        ConsultRetrievalRouterAgent retrievalRouter = AiServices.builder(ConsultRetrievalRouterAgent.class)
                            .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                            .chatMemory(copyMemory(history))
                            .build();
                        // Gives the router, per local knowledge category, the five closest titles
                        // so it can pick a category id.
                        String categoryContext = LocalConsultKnowledgeTools.buildCategoryContextForRouter(userInput, filePromptInfo, 5);
                        String retrievalDecision = retrievalRouter.route("【可用本地知识大类（每类Top5相近标题）】\n" + categoryContext + "\n【用户输入】\n" + advInput);
                        checkStopRequested();
                        // Missing keys read as false and 0 through getBooleanValue and
                        // getIntValue, which disables the matching retrieval.
                        JSONObject decision = JSON.parseObject(TextHelper.extractJsonFromResponse(retrievalDecision));
                        if (decision != null) {
                            needLaw = decision.getBooleanValue("need_law_search");
                            needLocal = decision.getBooleanValue("need_local_knowledge");
                            targetCategoryId = decision.getIntValue("category_id");
                        }
                    } catch (InterruptedException ie) {
                        // A stop raised by checkStopRequested is rethrown so it still reaches the
                        // outer handler, while every other routing failure is swallowed.
                        throw ie;
                    } catch (Exception ignored) {
                    }

                    // ── StepC: 按需检索本地知识库（仅加载 category_id 对应的大类） ──
                    if (needLocal && targetCategoryId > 0) {
                        // Local knowledge is searched only within the single category the router
                        // chose, and only for a positive id.
                        addStep(statusMsg, R.drawable.ic_step_local_kb, "检索律衡专业知识");
                        String localKnowledgeStr = LocalConsultKnowledgeTools.searchLocalConsultKnowledgeByCategoryId(userInput, filePromptInfo, targetCategoryId);
                        if (localKnowledgeStr != null && !localKnowledgeStr.isBlank()) {
                            promptLLM += "\n\n【本地专业知识参考信息】\n" + localKnowledgeStr;
                            // Stored so readyToFinish adds a LOCAL_KNOWLEDGE action button with
                            // the same text.
                            AgentBase.lastLocalKnowledge = localKnowledgeStr;
                        }
                    }

                    // ── StepD: 根据 StepB 决策动态拼入 RAG 法律条文 ──
                    String searchResult;
                    if (needLaw) {
                        addStep(statusMsg, R.drawable.ic_step_law, "检索法律知识库");
                        // The search result string doubles as a status: containing the "not found"
                        // sentence means nothing usable was retrieved.
                        searchResult = LawSearchTools.searchLawAuto(advInput);
                        if (!searchResult.contains("未检索到相关法律条文")) {
                            promptLLM += "\n\n【可能用的上的法律条文】\n" + searchResult;
                        }
                    } else {
                        // The same sentence is assigned when no search is needed, so the later
                        // check treats both cases alike.
                        searchResult = "未检索到相关法律条文";
                    }

                    // ── StepE: 动态装配 ConsultationAgent 的工具 ────────
                    addStep(statusMsg, R.drawable.ic_step_think, "思考并规划任务");
                    // Tools are assembled per run: web search only when the toggle is on, always
                    // file access and the calculation router.
                    List<Object> dynamicTools = new ArrayList<Object>();
                    if (webSearchEnabled) {
                        dynamicTools.add(new WebTools());
                    }
                    dynamicTools.add(new FileTools(fileMap));
                    // 计算工具
                    dynamicTools.add(new CalculationRouterTools());

                    // The consultation agent uses the advanced model and the real history memory,
                    // and receives the prompt with all retrieved material appended.
                    ConsultationAgent consultAgent = AiServices.builder(ConsultationAgent.class)
                        .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
                        .chatMemory(history)
                        .tools(dynamicTools.toArray(new Object[0]))
                        .build();
                    String consultOutput = consultAgent.handle(promptLLM);
                    checkStopRequested();
                    // The agent is expected to return JSON with an answer and its citations; plain
                    // text falls back to being the answer with no citations.
                    ParsedConsultation parsedConsultation = parseConsultationOutput(consultOutput);
                    String answerContent = parsedConsultation.answer;
                    // These two steps are added after the call returns, so they mark completion
                    // rather than live progress.
                    addStep(statusMsg, R.drawable.ic_step_execute, "执行任务");
                    addStep(statusMsg, R.drawable.ic_step_review, "最后审阅");

                    // StepF: 最终输出前校验并修正回答中引用的法条
                    answerContent = verifyAndFixCitations(answerContent, consultClaimsSafe(parsedConsultation));
                    // Citation verification may make further model calls, so a stop is checked
                    // again before the articles are appended.
                    checkStopRequested();

                    // ── 将命中法条完整呈现给用户（若检索到了 在 replyContent 末尾追加法律条文） ──
                    if (needLaw && !searchResult.contains("未检索到相关法律条文")) {
                        // Retrieved articles are separated by blank lines; "A\n\nB" yields two
                        // entries, each re-emitted followed by a blank line under the appended
                        // heading.
                        List<String> searchResultList = Arrays.asList(searchResult.split("\\n\\s*\\n+"));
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
                    // The elapsed time covers retrieval, consultation and verification, measured
                    // from legalStartTime.
                    statusMsg.stepsTitle = "法律分析完成 · 耗时" + elapsedL;
                    statusMsg.stepsEstimatedText = null;
                    addStep(statusMsg, R.drawable.ic_step_done, "法律分析完成");
                    // Every step, including the final one just added, is marked done so the
                    // timeline shows complete.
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
                    // On stop, the timeline that replaced the placeholder is the one updated,
                    // otherwise the placeholder itself.
                    AgentMsg targetMsg = streamingMsgRef[0] != null ? streamingMsgRef[0] : thinkingMsg;
                    handleStopped(targetMsg); return; }
                // 处理一般的异常
                e.printStackTrace();
                result = null;
                // Some exceptions have no message, so toString is used to give the error toast
                // some text.
                errorRef[0] = e.getMessage() != null ? e.getMessage() : e.toString();
            }

            // Copied into a final local so the UI-thread lambda can read it.
            final String finalResult = result;
            runOnUiThread(() -> {
                if (finalResult != null) {
                    // 优先使用替换后的状态消息，否则使用思考占位
                    AgentMsg targetMsg = streamingMsgRef[0] != null ? streamingMsgRef[0] : thinkingMsg;
                    // A stop pressed after the result was computed still wins: the reply is
                    // discarded and the holder marked stopped.
                    if (stopRequested) { handleStopped(targetMsg); return; }
                    readyToFinish(sessionId, finalInput, finalResult, targetMsg);
                } else {
                    // With a failure and a stop both present, the list is left as it is.
                    if (stopRequested) return;
                    // On failure the placeholder or timeline is removed, the running state cleared
                    // and the error shown, so the user can send again.
                    msgs.remove(streamingMsgRef[0] != null ? streamingMsgRef[0] : thinkingMsg);
                    chatAdapter.notifyDataSetChanged();
                    // 结束运行状态，用户可再次发送
                    isAgentRunning = false;
                    stopConsultCountdown();
                    sendBt.setImageResource(R.drawable.ic_agent_send_arrow);
                    updateSendButtonState();
                    ReApp.showToast("处理失败：" + errorRef[0], ToastType.Err);
                }
            });
        }, "AgentThread");
        // Named "AgentThread"; it is not joined anywhere, and its outcome always comes back
        // through runOnUiThread.
        agentThread.start();
    }

    /**
     * Turns the stop flag into an InterruptedException, which the worker's Throwable handler sends
     * to handleStopped.
     */
    private void checkStopRequested() throws InterruptedException {
        if (stopRequested) {
            throw new InterruptedException("用户停止");
        }
    }

    /**
     * Posts to the UI thread, resets both flags and the send button, then updates the holder: type
     * 4 timelines are kept and marked stopped, any other holder such as the thinking placeholder
     * is removed.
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
                // For a removed holder indexOf is -1, so only the full refresh below applies.
                int idx = msgs.indexOf(holderMsg);
                if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                chatAdapter.notifyDataSetChanged();
            }

            ReApp.showToast("已停止当前任务", ToastType.Info);
        });
    }

    /**
     * 取咨询引用列表，防止 null NPE
     */
    private List<LawCitationExtractor.Claim> consultClaimsSafe(ParsedConsultation r) {
        // Lets later steps iterate the claims without a null check when parsing produced none.
        return r.claims == null ? new ArrayList<>() : r.claims;
    }

    /**
     * Label used in the not-available reply; LEGAL_CONSULTATION and any value not listed fall to
     * the default label.
     */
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
                return "法律咨询";
        }
    }

    /**
     * Resolves a model-supplied name in a fixed order: null, blank or "NONE" give null; then a
     * real path on disk; an exact map key; a case-insensitive key or file name; a substring match
     * in either direction; finally the name with ".docx" appended. For "合同" with an upload named
     * "合同.docx", the substring step finds it.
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
            // An existing absolute or relative path is returned even if it is not among this
            // round's uploads.
            if (realPathFile.exists()) return realPathFile;
        } catch (Exception ignored) {
        }

        // With no uploads, only the real-path check above can succeed.
        if (fileMap == null || fileMap.isEmpty()) return null;

        File exact = fileMap.get(normalizedPath);
        if (exact != null && exact.exists()) return exact;

        String requestedLower = normalizedPath.toLowerCase();
        for (Map.Entry<String, File> entry : fileMap.entrySet()) {
            String alias = entry.getKey();
            File file = entry.getValue();
            if (file == null) continue;

            // Compares both the map key and the file's own name, ignoring case, and requires the
            // file still to exist.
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
            // Substring matching in both directions accepts partial names or names with extra
            // words; the first hit in map iteration order is returned.
            if (aliasLower.contains(requestedLower)
                    || requestedLower.contains(aliasLower)
                    || fileNameLower.contains(requestedLower)
                    || requestedLower.contains(fileNameLower)) {
                if (file.exists()) return file;
            }
        }

        // 兜底：调用方漏写扩展名时，补 docx 再匹配一次。
        if (!requestedLower.endsWith(".docx") && !requestedLower.endsWith(".txt")) {
            // Tried only when the request ends in neither .docx nor .txt.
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

    /**
     * Returns null for null, an empty string for blank input, and otherwise the cleaned path;
     * callers treat both empty results as no file.
     */
    private static String normalizeActionFilePath(String rawPath) {
        if (rawPath == null) return null;

        String path = rawPath.trim();
        if (path.isEmpty()) return path;

        // One matching pair of straight or curly quotes around the whole path is removed, once.
        if ((path.startsWith("\"") && path.endsWith("\""))
                || (path.startsWith("'") && path.endsWith("'"))
                || (path.startsWith("“") && path.endsWith("”"))
                || (path.startsWith("‘") && path.endsWith("’"))) {
            path = path.substring(1, path.length() - 1).trim();
        }

        // Removes the Unicode directional embedding, override and mark characters, which can
        // appear invisibly in copied paths.
        path = path
                .replace("\u202a", "")
                .replace("\u202b", "")
                .replace("\u202c", "")
                .replace("\u202d", "")
                .replace("\u202e", "")
                .replace("\u200e", "")
                .replace("\u200f", "");

        // Only a "file:" prefix, in any case, is parsed as a URI; other strings keep their text.
        if (path.regionMatches(true, 0, "file:", 0, 5)) {
            try {
                URI uri = URI.create(path);
                if (uri.getPath() != null) {
                    String filePath = uri.getPath();
                    // A URI path like "/C:/x/a.docx" has a drive letter after the slash, so the
                    // leading slash is dropped before building the File.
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
        // Icon 0 means no icon; event-bus steps from onEventBusArrived use this overload.
        addStep(holderMsg, 0, label);
    }

    /**
     * Marks all earlier steps done and appends one undone step, keeping steps, stepIcons and
     * stepsDone the same length; the list is changed on the calling thread and only the redraw is
     * posted to the UI thread.
     */
    private void addStep(AgentMsg holderMsg, int iconRes, String label) {
        for (int i = 0; i < holderMsg.stepsDone.size(); i++) {
            holderMsg.stepsDone.set(i, true);
        }
        holderMsg.steps.add(label);
        holderMsg.stepIcons.add(iconRes);
        holderMsg.stepsDone.add(false);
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
        // The estimate is question length × 1.4 seconds, clamped to 120–600; 50 characters gives
        // 70, raised to 120, while 300 characters gives 420. A null question counts as 300
        // characters.
        stopConsultCountdown();
        int estimatedSeconds = (int) Math.max(120, Math.min(600, (question != null ? question.length() : 300) * 1.4));
        int[] remaining = {estimatedSeconds};
        consultCountdownRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop ends by not rescheduling once the timeline is finished or the fragment
                // has no activity.
                if (holderMsg.stepsFinished || chatAdapter == null || getActivity() == null) return;
                remaining[0]--;
                int seconds;
                // When the countdown reaches zero it restarts from 60 and keeps counting down, so
                // the text never reaches zero while work continues.
                if (remaining[0] > 0) {
                    seconds = remaining[0];
                } else {
                    remaining[0] = 60;
                    seconds = 60;
                }
                // Formatted as minutes and zero-padded seconds; 125 remaining shows "2:05".
                holderMsg.stepsEstimatedText = "预计剩余 " + String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
                int idx = msgs.indexOf(holderMsg);
                if (idx >= 0) chatAdapter.notifyItemChanged(idx);
                mainHandler.postDelayed(this, 1000);
            }
        };
        // The first tick comes one second later, so the first shown value is the estimate minus
        // one.
        mainHandler.postDelayed(consultCountdownRunnable, 1000);
    }

    /**
     * Removes the pending tick so a stopped or finished run leaves no countdown text updating.
     */
    private void stopConsultCountdown() {
        if (consultCountdownRunnable != null) {
            mainHandler.removeCallbacks(consultCountdownRunnable);
            consultCountdownRunnable = null;
        }
    }

    // ==================== 打字机动效 ====================

    private void startTypewriter(AgentMsg msg, String fullText) {
        // Each 30 ms frame reveals max(1, total/333) more characters, so long replies finish in
        // about 334 frames; 1000 characters move 3 per frame, 100 characters move 1 per frame and
        // take 3 seconds.
        stopTypewriter();
        typewriterFull = fullText;
        final int total = fullText.length();
        // With empty text the message is left empty and no runnable is scheduled.
        if (total == 0) return;

        typewriterMsg = msg;
        msg.typing = true;
        // 约 30ms 一帧、一次步进 total/333 个字
        final int interval = 30;
        final int step = Math.max(1, total / 333);
        final int[] pos = {0};
        typewriterRunnable = new Runnable() {
            @Override
            public void run() {
                // A runnable from an earlier animation stops itself once another message has taken
                // over typewriterMsg.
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

    /**
     * Shows the full target text at once instead of leaving a half-typed message, then forgets the
     * animation state.
     */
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
        // Shows hours and minutes, minutes and seconds, or seconds only; 3725000 ms gives "1h2m"
        // with seconds dropped, 75000 ms "1m15s", and 999 ms "0s".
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
        // Any failure in the knowledge search is printed and turned into null, so consultation
        // continues without it.
        try {
            return CustomizedKnowledgeTools.searchCustomizedKnowledge(question);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the UI thread: resets the running state, cleans the answer, appends one action
     * marker per non-null tool output, stores the turn locally and on the server, replaces the
     * holder with the reply, and for the first turn of a session adds it to the sidebar.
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
            // Markers are appended in a fixed order; parseActionData later turns each into a
            // button and stripActionData hides them from the text.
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
            // Only the calculator output is cleared here; the other outputs are cleared at the
            // start of the next send.
            AgentBase.lastCalcWebview = null;
        }

        // 1. 追加本轮对话到内存历史（含 ActionData），并写入会话
        JSONObject pair = new JSONObject();
        // The stored question is finalInput, which includes the attachment markers.
        pair.put("ask", question);
        pair.put("answer", answer);
        currentSessionHistory.add(pair);
        // The server insert is fire-and-forget; the local history entry above does not depend on
        // it.
        addChatTurnToSession(sessionId, question, answer);

        // ActionData 不显示给用户，去掉再生成消息
        String messageText = stripActionData(answer);
        // 2. 占位消息替换为最终回复，并追加动作栏与本轮消耗 token
        int idx = msgs.indexOf(holderMsg);
        // Created empty because the typewriter fills the text; actions come from the full answer
        // with markers.
        AgentMsg finalMsg = AgentMsg.ai("");
        finalMsg.actions.addAll(parseActionData(answer));
        // Consumption since roundTokenStart, clamped at 0.
        finalMsg.tokenUsage = Math.max(0, ReApp.current_launch_tokens_consume - roundTokenStart);
        // The holder is replaced in place; if it has been removed from msgs, the reply is appended
        // at the end instead.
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
            // The sidebar summary is the question without attachment markers, cut to 30
            // characters.
            String finalSnippet = stripActionData(question).trim();
            if (finalSnippet.length() > 30) finalSnippet = finalSnippet.substring(0, 30);
            // The timestamp format must stay the same as the one rebuildHistoryDisplay parses, or
            // the entry would sort as older.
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
                // A new session is inserted at the top of sessionList before the display is
                // rebuilt.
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
        // (?s) lets the dot cross newlines and the lazy quantifier removes each think block
        // separately; "<think>a</think>B<think>c</think>" becomes "B".
        if (text == null) return "";
        return text.replaceAll("(?s)<think>.*?</think>", "").trim();
    }

    /**
     * Joins names with a comma and space, for example "a.pdf, b.docx"; the caller passes "无" when
     * there are no files.
     */
    private String joinFileNames(List<File> files) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(files.get(i).getName());
        }
        return sb.toString();
    }

    /**
     * Posts only while the fragment is attached; after detaching, posted work is dropped.
     */
    private void runOnUiThread(Runnable r) {
        if (getActivity() != null)
            requireActivity().runOnUiThread(r);
    }

    /**
     * Jumps without animation to the last row; does nothing for an empty list.
     */
    private void scrollToBottom() {
        if (!msgs.isEmpty())
            chatRcv.scrollToPosition(msgs.size() - 1);
    }

    /**
     * 从 JSON 历史重建 ChatMemory，限制总承载上限
     */
    private MessageWindowChatMemory buildChatMemoryFromHistory(List<JSONObject> history) {
        // The 2000-message window is far above what 20000 characters allow, so the character cap
        // is what limits the memory.
        MessageWindowChatMemory memory = MessageWindowChatMemory.builder().maxMessages(2000).build();
        if (history == null || history.isEmpty()) return memory;

        int maxTotalChars = MEMORY_MAX_CHARS;

        // 若总历史占用过大，先压缩
        int totalChars = getHistoryChars(history);
        // Over 20000 characters, the newest turns, up to 100000 characters, are compressed; the
        // caller's list is replaced on the UI thread and this run goes on with the compressed
        // turns. A compression that parses to nothing leaves history unchanged.
        if (totalChars > maxTotalChars) {
            String conversationText = buildConversationTextLimited(history, COMPRESSOR_INPUT_MAX_CHARS);
            String compressed = compressConversation(conversationText);
            List<JSONObject> compressedHistory = parseCompressedHistory(compressed);
            if (!compressedHistory.isEmpty()) {
                final List<JSONObject> target = history;
                runOnUiThread(() -> {
                    target.clear();
                    target.addAll(compressedHistory);
                });
                history = compressedHistory;
            }
        }

        // 将历史按字符量写入内存，不超过上限
        int currentChars = 0;
        // Turns are replayed oldest first, and ask and answer are checked separately; with 19500
        // used, a 300-character ask fits (19800) while a following 400-character answer is
        // skipped, though a later shorter message can still fit.
        for (JSONObject pair : history) {
            String ask = pair.getString("ask");
            // Action markers are removed so file paths and tool payloads are not replayed to the
            // model.
            String answer = cleanActionData(pair.getString("answer"));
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

    /**
     * Copies the message list into a new memory with the same window size; AiServices adds its own
     * exchange to the copy, leaving the source unchanged.
     */
    private MessageWindowChatMemory copyMemory(MessageWindowChatMemory source) {
        MessageWindowChatMemory copy = MessageWindowChatMemory.builder().maxMessages(2000).build();
        for (ChatMessage message : source.messages()) {
            copy.add(message);
        }
        return copy;
    }

    /**
     * Tries up to three times, each with a fresh copy of the memory; only the successful attempt's
     * messages are written back to chatMemory. After a failure a JSON-format hint is appended, so
     * the third attempt carries two hints, and after three failures a RuntimeException wraps the
     * last error.
     */
    private String runDocGenHandle(AiServices<DocGenAgent> builder, MessageWindowChatMemory chatMemory, String question) {
        Exception last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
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

    /**
     * Builds "【用户】ask\n【助手】answer\n\n" per turn from newest to oldest; tokenBudget is a character
     * count, and answers have their markers removed.
     */
    private String buildConversationTextLimited(List<JSONObject> history, int tokenBudget) {
        StringBuilder sb = new StringBuilder();
        int currentChars = 0;
        for (int i = history.size() - 1; i >= 0; i--) {
            JSONObject pair = history.get(i);
            String ask = pair.getString("ask");
            String answer = cleanActionData(pair.getString("answer"));
            String turnText = "【用户】" + (ask != null ? ask : "") + "\n【助手】" + answer + "\n\n";
            // Lengths here are character counts. The loop walks back from the newest turn and
            // stops at the first turn that does not fit, so only a trailing run of whole turns is
            // included.
            if (currentChars + turnText.length() > tokenBudget) {
                break;
            }
            // Inserting at the front keeps the text in chronological order although turns are read
            // newest first.
            sb.insert(0, turnText);
            currentChars += turnText.length();
        }
        return sb.toString();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LLM 调用
    // ─────────────────────────────────────────────────────────────────────────

    /** 调用 compressor llm 压缩对话历史，返回压缩后的 JSON 字符串；相同输入复用上次结果。*/
    private String compressConversation(String dialogueJson) {
        // A null input is treated as an empty string, which still goes to the compressor.
        if (dialogueJson == null) dialogueJson = "";

        int hash = dialogueJson.hashCode();
        if (lastCompressionOutput != null && hash == lastCompressionInputHash) {
            return lastCompressionOutput;
        }

        // If the compressor call throws, "[]" is returned and cached, which parses to an empty
        // list so the caller keeps the uncompressed history.
        String result = "[]";
        try {
            ChatHistoryCompressorAgent compressor = AiServices.builder(ChatHistoryCompressorAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                    .build();
            // The instruction asks the compressor for a JSON array whose ask and answer texts stay
            // under the memory limit in total.
            String prompt = dialogueJson +
                    "\n\n【要求】输出 JSON 数组，且所有 ask+answer 总字符数尽量小于 20000";
            result = compressor.compress(prompt);
        } catch (Exception ignored) {}

        lastCompressionInputHash = hash;
        lastCompressionOutput = result;
        return result;
    }

    /** 将压缩器返回的 JSON 数组字符串解析为 List<JSONObject>，过滤掉缺少 ask/answer 的元素。*/
    private List<JSONObject> parseCompressedHistory(String json) {
        // Extracts the JSON from the reply, then keeps only objects with non-null ask and answer
        // strings; any parse error yields an empty list.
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
        // Same behaviour as stripActionData, used where history text is prepared for memory,
        // export or display.
        return stripActionData(text);
    }

    /** 去除第一个 [ActionData: ...] 起的全部内容，返回纯自然语言文本。 */
    private String stripActionData(String text) {
        if (text == null) return "";
        // Everything from the first marker onward is dropped, so text written after a marker is
        // removed too; markers are appended at the end by sendMessage and readyToFinish.
        int idx = text.indexOf("[ActionData:");
        if (idx >= 0) text = text.substring(0, idx);
        return text.trim();
    }

    /** 解析答案中所有 [ActionData:{json}] 片段。 */
    private List<ActionData> parseActionData(String text) {
        // Each "[ActionData:" start is found; a segment runs to the next marker or the end, its
        // last ']' and anything after it are cut, and the rest is parsed as JSON. Segments that
        // fail to parse or name an unknown action type are skipped.
        List<ActionData> result = new ArrayList<>();
        if (text == null || text.isEmpty()) return result;
        try {
            // 找到所有 [ActionData: 的位置，每段取到下一个标记（或文本末尾）为止
            List<Integer> tags = new ArrayList<>();
            int idx = text.indexOf("[ActionData:");
            // Searches from idx + 1 so each marker is found once.
            while (idx != -1) { tags.add(idx); idx = text.indexOf("[ActionData:", idx + 1); }

            for (int t = 0; t < tags.size(); t++) {
                int tagStart = tags.get(t) + "[ActionData:".length();
                int tagEnd   = (t + 1 < tags.size()) ? tags.get(t + 1) : text.length();
                String segment = text.substring(tagStart, tagEnd).trim();
                // 去掉最后一个 ']' 及其之后的内容
                int lastBrace = segment.lastIndexOf("]");
                if (lastBrace != -1) segment = segment.substring(0, lastBrace).trim();
                try {
                    JSONObject json = JSON.parseObject(segment);
                    String actionTypeStr = json.getString("actionType");
                    if (actionTypeStr != null && !actionTypeStr.isEmpty()) {
                        // valueOf throws for an unknown name; the inner catch skips just that
                        // segment.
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
        // Null or empty answers are returned unchanged; any exception inside returns the answer as
        // it stood, which may already have normalized law names.
        if (answer == null || answer.isEmpty()) return answer;
        try {
            // ① 法律名称规范化（使用已知法律名称的快照）
            Set<String> knownLawsSnapshot = new HashSet<>(knownLaws);
            answer = LawCitationExtractor.normalizeLawNames(answer, knownLawsSnapshot);

            // ② 提取所有法条引用及其候选
            List<CitedArticle> citedArticles =
                    LawCitationExtractor.collectCitedArticlesWithBge(answer, claims, knownLawsSnapshot);
            // No recognised citations means no verification model call.
            if (citedArticles.isEmpty()) return answer;

            // The selector runs only if at least one citation has similarity candidates.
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
                // Only a non-blank rewrite replaces the answer.
                if (llmReply != null ) if (!llmReply.trim().isEmpty()) answer = llmReply;
            }
        } catch (Exception e) {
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
        // One selector agent, with no memory, is reused for all citations, making one model call
        // per citation that has candidates and claimed content.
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
            // The directly matched article, when present, becomes candidate [1] ahead of the
            // similarity results.
            if (article.isMatched() && !article.getText().isEmpty()) {
                CitedArticle.BgeMatch bosCandidate = new CitedArticle.BgeMatch(article.getLawName(), article.getArticleNo(), article.getText());
                // Candidates are keyed by law name and article number; putIfAbsent keeps the
                // first, so the matched article wins over a similarity hit with the same key.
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
                // Each candidate text is cut to 500 characters plus "..." to keep the prompt
                // bounded.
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
                // The reply's "selected" is 1-based; a missing value reads as 0 and, like any
                // out-of-range number, leaves the citation without a selection.
                int pickIndex = json.getIntValue("selected");
                if (pickIndex < 1 || pickIndex > candidates.size()) continue;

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
        // Formats only citations needing review: those not matched directly, or with similarity
        // candidates. Each entry lists the claimed reference and content, the real text or a
        // not-found note, then the selected match, or all candidates when nothing was selected.
        StringBuilder sb = new StringBuilder();

        // 去重：同一法律同一条只展示一条
        LinkedHashMap<String, CitedArticle> seen = new LinkedHashMap<>();
        for (CitedArticle a : articles) {
            // Duplicates are keyed by law name and article string; the first occurrence is kept.
            String key = a.getLawName() + "||" + a.getArticleStr();
            seen.putIfAbsent(key, a);
        }

        // 只保留需要审阅的条目：BOS 未匹配，或有 BGE 反查候选
        List<CitedArticle> needFix = new ArrayList<>();
        for (CitedArticle a : seen.values()) {
            if (!a.isMatched() || !a.getBgeMatches().isEmpty()) needFix.add(a);
        }
        if (needFix.isEmpty()) return "";  // 全部命中且无候选：无需送给 agent

        // The header states how many citations follow, so the verifier sees the count up front.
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
                // A selected match replaces the candidate list for that citation.
                continue; // 已有精选结果，不再列候选
            }

            // 无精选结果时，列出 BGE 候选
            if (!a.getBgeMatches().isEmpty()) {
                sb.append("\n  BGE反查候选（").append(a.getBgeMatches().size()).append("条）：");
                for (int ci = 0; ci < a.getBgeMatches().size(); ci++) {
                    CitedArticle.BgeMatch bm = a.getBgeMatches().get(ci);
                    String content = bm.getContent();
                    // Candidate texts are truncated to 500 characters plus "..." as in
                    // selectCitationCandidates.
                    if (content != null && content.length() > 500) content = content.substring(0, 500) + "...";
                    sb.append("\n    [").append(ci + 1).append("]《").append(bm.getLawName()).append("》")
                       .append(bm.getArticleNo()).append("：").append(content);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Expects {"answer": ..., "citations": [{"law_name", "article_str", "claimed_content"}]}; if
     * no JSON is found, the JSON is null, or answer is empty, the raw text becomes the answer with
     * no claims. Citation items missing any of the three fields are skipped, and kept fields are
     * trimmed.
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
        // With no logged-in user info the balance is never treated as exhausted; 1000 total with
        // 1000 consumed gives 0, which counts as exhausted.
        if (ReApp.LUInfo == null) return false;
        return ReApp.LUInfo.getTokens() - ReApp.current_launch_tokens_consume <= 0;
    }

    /**
     * A is the user's total, B this launch's consumption, C the difference, which can go negative;
     * the panel is skipped before initView has bound it.
     */
    private void refreshTokenPanel() {
        if (tokenATv == null) return;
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
        // Both bars use a 40dp track converted to pixels.
        int totalPx = (int)(getResources().getDisplayMetrics().density * 40);

        // 记忆用量：历史字符数相对 20000 字符的百分比
        int memPct = Math.min(100, Math.round(getHistoryChars(currentSessionHistory) * 100.0F / 20000.0F));
        memoryUsageFill.getLayoutParams().width = totalPx * memPct / 100;
        memoryUsageFill.requestLayout();
        memoryUsageTv.setText(memPct + "%");

        int inputLen = (inputEt.getText() == null) ? 0 : inputEt.getText().length();
        // One percent per 100 characters, rounded, so 250 characters show 3% and 10000 or more
        // show 100%.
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
        // Stopping the countdown here removes the pending tick; the worker, if any, sees the stop
        // flag set above.
        stopConsultCountdown();

        // 3. 重置会话状态
        currentSessionId        = UUID.randomUUID().toString().replace("-", "");
        // A new id is assigned right away, so the next send uses it without generating another.
        currentSessionHistory.clear();
        isFirstMessageInSession = true;
        currentPage             = 1;
        totalPages              = 1;
        // Resetting the cache makes the next compression run against the new session's text.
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
        // Paging is skipped when no user is logged in or a request is already in flight.
        if (ReApp.LUInfo == null || isLoadingMore) return;
        if (refresh) {
            currentPage = 1;
        } else {
            if (currentPage >= totalPages) return;
            // The page number advances before the request; the success callback appends that
            // page's rows.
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
                        isLoadingMore = false;
                        try {
                            JSONObject obj = JSON.parseObject(result);
                            if (obj == null) return;
                            JSONArray arr = obj.getJSONArray("list");
                            // A missing totalPages reads as 0, which stops further page loads.
                            totalPages = obj.getIntValue("totalPages");

                            List<JSONObject> newItems = new ArrayList<>();
                            if (arr != null) {
                                for (int i = 0; i < arr.size(); i++) {
                                    newItems.add(arr.getJSONObject(i));
                                }
                            }

                            // A refresh clears the old rows only once the new page has arrived.
                            if (refresh) sessionList.clear();
                            sessionList.addAll(newItems);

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

    /**
     * Filters sessions by case-insensitive summary match, splits them into the last 7 days and
     * older by their stp time, sorts each group newest first, and adds group headers or a single
     * empty-state line.
     */
    private void rebuildHistoryDisplay() {
        String keyword = (historySearchEt == null) ? ""
                : historySearchEt.getText().toString().trim().toLowerCase();

        long now     = System.currentTimeMillis();
        // Seven days is 604800000 ms before now.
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
            long t = 0;
            try {
                // An unparseable or missing stp leaves time 0, which puts the session in the older
                // group.
                Date d = sdf.parse(item.getString("stp"));
                if (d != null) t = d.getTime();
            } catch (Exception ignored) {}
            dateMap.put(item, t);
            if (t >= cutoff7) recent.add(item);
            else              older.add(item);
        }

        // Sorting reuses the times stored in dateMap instead of parsing each date again.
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
        // Shows one line when nothing is left: no history at all, or no match for the search text.
        if (historyDisplayItems.isEmpty()) {
            historyDisplayItems.add(keyword.isEmpty() ? "暂无历史记录" : "未找到匹配的对话");
        }

        if (historyAdapter != null) historyAdapter.notifyDataSetChanged();
    }

    /**
     * Holds a found law reference: start and endExclusive are offsets in the string given to
     * findNextLawMatch, fullMatch covers the brackets through the article, and lawName and article
     * are the two parts.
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

    //根据选择的历史对话，获取所有对话，更新会话id和上下文
    private void loadSessionHistory(String sessionId) {
        // Selecting the session already open does nothing; otherwise a running reply is told to
        // stop.
        if (sessionId == null || sessionId.equals(currentSessionId)) return;
        // 切换到不同会话，立即中断正在进行的流式请求
        stopRequested = true;

        // 更新会话id，清空上下文
        this.currentSessionId = sessionId;
        this.currentSessionHistory.clear();
        // A loaded session already has its sidebar entry, so readyToFinish must not add or rename
        // it.
        this.isFirstMessageInSession = false;

        this.msgs.clear();
        // 加载期间显示思考中提示
        this.msgs.add(AgentMsg.thinking());
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();

        // 调用后端接口获取该会话的所有对话记录
        Encapsulation.MyHttp(Constant.GetRequestBySessionID, new String[]{"session_id", sessionId}, new String[]{"isStr"}, new HttpIF() {
            @Override
            public void onSuc(int c, String r) {
                // Messages and history are built away from the shared lists and swapped in on the
                // UI thread.
                final List<AgentMsg> newMsgs = new ArrayList<>();
                final List<JSONObject> tempHistory = new ArrayList<>();
                try {
                    JSONObject json = JSON.parseObject(r);
                    if (json != null) {
                        JSONArray history = json.getJSONArray("history");
                        if (history != null) {
                            for (int i = 0; i < history.size(); i++) {
                                JSONObject jo = history.getJSONObject(i);
                                // History keeps the raw pairs with their markers, so memory and
                                // export can strip them later while action buttons still parse
                                // them.
                                tempHistory.add(jo);

                                String askActual = jo.getString("ask");
                                String answerActual = jo.getString("answer");

                                // 用户提问（展示时去除标签）
                                if (askActual != null) {
                                    // User messages from history are shown without attachments;
                                    // file paths exist only as markers in the stored question.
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
                    // A response for a session the user has already left is ignored.
                    if (!sessionId.equals(currentSessionId)) return;
                    currentSessionHistory.addAll(tempHistory);
                    msgs.clear();
                    // An empty or unparsable history shows a notice instead of an empty chat.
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
                    // Errors only replace the list if the user is still on the requested session.
                    if (!sessionId.equals(currentSessionId)) return;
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
        // Deletes on the server, then removes the sidebar row, starts a new chat if the deleted
        // session was open, and clears panel caches linked to its files.
        Encapsulation.MyHttp(Constant.DeleteSession, new String[]{"session_id", id}, new String[]{"isStr"}, new HttpIF() {
            @Override
            public void onSuc(int c, String r) {
                //处理侧边栏会话删除
                for (int i = 0; i < sessionList.size(); i++) {
                    if (id.equals(sessionList.get(i).getString("session_id"))) {
                        sessionList.remove(i);
                        break;
                    }
                }
                // 删除当前对话，新建会话
                if (id.equals(currentSessionId)) {
                    // Deleting the open session resets to an empty chat so no later reply is
                    // stored under the deleted id.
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
        // Fetches the session's stored turns and, for each FILE, CONTRACT_REVIEW or
        // DESENSITIZATION action path, removes both the contract-review and desensitization cached
        // results for it.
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
                        // Both sides are scanned because attachments are stored as FILE markers in
                        // the question and panel targets as markers in the answer.
                        acts.addAll(parseActionData(jo.getString("ask")));
                        acts.addAll(parseActionData(jo.getString("answer")));
                        for (ActionData a : acts) {
                            if (a == null || a.content == null || a.content.isEmpty()) continue;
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
        // Sends one turn to the server; client_no "2" marks it as this client's, which
        // HistoryAdapter shows with the Android icon. Failures and successes are both ignored.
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
        // Binds the voice views and shows the progress view until the speech engine has
        // initialized.
        agentAsrBt = v.findViewById(R.id.agent_asr_bt);
        agentAsrPro = v.findViewById(R.id.agent_asr_pro);
        agentAudioView = v.findViewById(R.id.agent_audio_view);
        agentAsrTipTv = v.findViewById(R.id.agent_asr_tip_tv);

        if (ReApp.asrKtUtils== null|| !ReApp.asrKtUtils.is_init_finish()) {
            agentAsrPro.setVisibility(View.VISIBLE);
            agentAsrBt.setVisibility(View.GONE);
        } else {
            agentAsrPro.setVisibility(View.GONE);
            agentAsrBt.setVisibility(View.VISIBLE);
        }

        agentAsrBt.setOnTouchListener((view, event) -> {
            // Without microphone permission a touch only triggers the permission request and is
            // consumed; recording starts on a later press.
            if (ContextCompat.checkSelfPermission(v.getContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, Constant.REQUEST_PERMISSION_CODE_RECORD_AUDIO);
                return true;
            }
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    agentAsrTipTv.setVisibility(View.VISIBLE);
                    isAsrRunning = true;
                    asrStartY = event.getRawY();
                    agentAudioView.play();
                    // The text and cursor are saved before recording, so partial results can be
                    // inserted at the cursor and a slide-up cancel can restore the original text.
                    ReApp.asrKtUtils.setLast_word(inputEt.getText().toString());
                    ReApp.asrKtUtils.setCurrent_content_idx(inputEt.getSelectionStart());
                    ReApp.asrKtUtils.startAsr(EventBusType.OnASRAgentChatActivity);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    agentAsrTipTv.setVisibility(View.GONE);
                    isAsrRunning = false;
                    agentAudioView.stop();
                    ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // 上滑超过 100dp 取消识别，恢复识别前的输入
                    float offset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ASR_CANCEL_THRESHOLD_DP, getResources().getDisplayMetrics());
                    // Moving up reduces rawY, so start minus current is positive for an upward
                    // slide.
                    if (asrStartY - event.getRawY() > offset) {
                        agentAsrTipTv.setVisibility(View.GONE);
                        isAsrRunning = false;
                        agentAudioView.stop();
                        ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
                        // Restores the text saved at ACTION_DOWN and puts the cursor at its end.
                        inputEt.setText(ReApp.asrKtUtils.getLast_word());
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
        // Finds the first 《 with a balanced 》 that is followed, after optional spaces, by an
        // article accepted by LAW_ARTICLE_PATTERN; bracketed titles without an article are skipped
        // and the search continues after them.
        if (content == null || content.isEmpty()) return null;
        int pos = 0;
        while (true) {
            int open = content.indexOf('《', pos);
            if (open < 0) return null;
            // 寻找配对的 》（处理嵌套，如《《中华人民共和国民法典》》）
            int depth = 0;
            int close = -1;
            // Depth counting starts at the opening bracket, so "《《A》》" closes at the second 》 and
            // the name is "《A》" with the inner brackets kept.
            for (int i = open; i < content.length(); i++) {
                char c = content.charAt(i);
                if (c == '《') {
                    depth++;
                } else if (c == '》' && --depth == 0) {
                    close = i;
                    break;
                }
            }
            // An unbalanced 《 ends the search, leaving the rest of the text unlinked.
            if (close < 0) return null;
            pos = close + 1;
            String lawName = content.substring(open + 1, close).trim();
            // 从》之后查找条款
            String afterText = content.substring(pos);
            // The article pattern is anchored, so only whitespace may separate the closing bracket
            // from the article.
            String noSpace = afterText.trim();
            Matcher am = LAW_ARTICLE_PATTERN.matcher(noSpace);
            if (!am.find()) {
                // 没有条款跟随，跳过此匹配继续搜索后续
                continue;
            }
            // The end offset adds back the whitespace skipped by trim, found with indexOf, so
            // fullMatch spans exactly from 《 to the article's end.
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
        // Repeatedly links the next law reference in the remaining text; right after a link, a
        // continuation such as a joining word followed by another article is linked to the same
        // law. Text between links is copied unchanged.
        if (content == null || content.isEmpty()) return content;
        StringBuilder sb = new StringBuilder();
        String lastLawName = null;
        String rest = content;
        while (!rest.isEmpty()) {
            // Continuations are only tried at the very start of the remaining text, directly after
            // the previous link.
            if (lastLawName != null) {
                // 在上一条指引之后匹配续写的条款
                Matcher followingMatch = FOLLOWING_LAW_ARTICLE_PATTERN.matcher(rest);
                if (followingMatch.find()) {
                    // The separator stays plain text and only the article becomes link text.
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
            // The full match is escaped so brackets inside a title cannot close the Markdown link
            // text early.
            sb.append('[').append(escapeMarkdownLinkText(m.fullMatch)).append("](")
                    .append(lawHref(m.lawName, m.article)).append(')');
            lastLawName = m.lawName;
            rest = rest.substring(m.endExclusive);
        }
        return sb.toString();
    }


    /**
     * Both parts are URL-encoded so non-ASCII names and articles survive the round trip through
     * Uri.getQueryParameter in handleAgentLink.
     */
    private static String lawHref(String lawName, String article) {
        return "ccpc-law://open?lawName=" + urlEncode(lawName) + "&article=" + urlEncode(article);
    }

    /** Markdown 链接文本里避免未转义的方括号提前闭合 [text]；展示仍为原文。 */
    private static String escapeMarkdownLinkText(String s) {
        // Escapes the backslash first, then the brackets; "a[b]" becomes "a\[b\]" and still
        // renders as "a[b]".
        if (s == null || s.isEmpty()) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("[", "\\[").replace("]", "\\]");
    }

    /** URL 编码，失败时返回原文。 */
    private static String urlEncode(String s) {
        // If encoding throws, the raw text is returned; null becomes an empty string.
        String v = s == null ? "" : s;
        try {
            return URLEncoder.encode(v, "UTF-8");
        } catch (Exception ex) {
            return s == null ? "" : s;
        }
    }

//处理回答中的链接点击
    private void handleAgentLink(String href) {
        // Law links open the in-app law viewer, web links an external viewer; other schemes are
        // ignored.
        if (href == null || href.isEmpty()) return;
        if (href.startsWith("ccpc-law://")) {
            Uri uri = Uri.parse(href);
            openLawLink(uri.getQueryParameter("lawName"), uri.getQueryParameter("article"));
            return;
        }
        if (href.startsWith("http://") || href.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception ignored) {
                // 用户侧无法打开外链时忽略
            }
        }
    }

    /** 处理法律指引跳转 */
    private void openLawLink(String lawName, String article) {
        // Searches law titles by name, picks the best match, and opens the details screen at the
        // article number, or 0 when none can be read.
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
                        // A doc_id of 0 is treated as no result.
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
     * Prefers an exact name; then compares names with the leading "中华人民共和国" removed from either
     * side; otherwise takes the first result. For a request of "中华人民共和国民法典" and a result named
     * "民法典", the second step matches.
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

    /**
     * Takes the number from the first article marker in the string; "第一百二十三条" gives 123, and no
     * marker or a failed conversion gives 0.
     */
    private static int articleToNumber(String article) {
        if (article == null) return 0;
        Matcher m = Pattern.compile("第([0-9零一二三四五六七八九十百千零〇两]+)条").matcher(article);
        if (!m.find()) return 0;
        try {
            return Math.max(0, chineseNumeralValue(m.group(1)));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Arabic digits accumulate in base 10; a Chinese digit waits in number until a unit adds
     * number × unit to total. "一百二十三": 一→1, 百→100, 二→2, 十→120, 三→3, result 123. A bare unit counts
     * as one, so "十五" gives 15, and "零" or "〇" reset the pending digit, so "一百零五" gives 105.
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
                // 万 scales everything read so far; "一万二千" gives 10000 and then 12000.
                total = (total + number) * 10000;
                number = 0;
            }
        }
        return total + number;
    }

    // -------- 润色输入 --------

    private void polishInput() {
        // Acts as a toggle: with a saved original the button undoes the polish, otherwise it
        // polishes the current text.
        String original = inputEt.getText().toString().trim();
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
        // The dimmed button and progress bar mark the request as running until the UI callback
        // restores them.
        polishBt.setAlpha(0.5f);
        pro_bar.setVisibility(View.VISIBLE);
        // The model call runs on a new thread; all UI changes are posted back through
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
                    if (polished != null && !polished.trim().isEmpty()) {
                        // The original is saved only after a non-blank polish, so undo is offered
                        // only when the text actually changed.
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
        // Menu item ids are indexes into options, so the click handler maps the item straight back
        // to its IntentOption.
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        List<IntentOption> options = List.of(
                new IntentOption("自动识别", null),
                new IntentOption("法律咨询", TaskType.LEGAL_CONSULTATION),
                new IntentOption("文书写作", TaskType.DOCUMENT_GENERATION),
                new IntentOption("合同审查", TaskType.CONTRACT_REVIEW),
                new IntentOption("文件脱敏", TaskType.DESENSITIZATION),
                new IntentOption("对话", TaskType.CHAT)
        );
        for (int i = 0; i < options.size(); i++) {
            popup.getMenu().add(0, i, i, options.get(i).label);
        }
        popup.setOnMenuItemClickListener(item -> {
            // The choice persists across sends until changed; sendMessage snapshots it when a
            // message is sent.
            IntentOption option = selectedIntentOption = options.get(item.getItemId());
            intentBt.setText(option.label + " ▾");
            return true;
        });
        popup.show();
    }

    /**
     * The extension includes the dot and is lowercased, so "Scan.PDF" gives ".pdf" and matches;
     * names without a dot give "" and .docx files are never OCR'd.
     */
    private boolean isOCRAvailableFile(File file) {
        String name = file.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf(".")).toLowerCase() : "";
        return ext.matches(".*\\.(jpg|jpeg|png|bmp|webp|pdf|txt|md|log|csv)$");
    }

    /**
     * Offers two sources: document files through ChooseFileActivity with request code 3, or images
     * through the image picker with request code 1.
     */
    private void pickFiles() {
        GEDialog geDialog = new GEDialog(4,true,"选择附件类型","请选择要上传的附件类型");
        geDialog.setNagativeBt("选择文件", v -> {
            geDialog.dismiss();
            Intent intent = new Intent(getActivity(), ChooseFileActivity.class);
            startActivityForResult(intent, 3);
        });
        geDialog.setConfirmBt("选择图像", v -> {
            geDialog.dismiss();
            pickImages();
        });
    }

    private void pickImages() {
        // One missing permission requests the whole set; the picker opens later from
        // onRequestPermissionsResult.
        for (String permission : Constant.pickup_img_permissions) {
            int res = ContextCompat.checkSelfPermission(requireContext(), permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(Constant.pickup_img_permissions, Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG);
                return;
            }
        }
        selectImgForAgent();
    }

    private void selectImgForAgent() {
        // Images only, with camera capture allowed and at most 9 selectable; results return with
        // request code 1.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .showSingleMediaType(true)
                .capture(true)
                .captureStrategy(new CaptureStrategy(
                        false,
                        "com.selvenex.crosscursor.sample.fileprovider",
                        "temp"
                ))
                .theme(R.style.Matisse_Dracula)
                .countable(true)
                .maxSelectable(9)
                .imageEngine(new GlideEngine())
                .forResult(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission shows a toast and does not open the picker.
        if (requestCode == Constant.REQUEST_PERMISSION_CODE_PICKUP_IMG) {
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    ReApp.showToast("未授予存储权限，无法选择图像", ToastType.Info);
                    return;
                }
            }
            selectImgForAgent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pickers that return no data end here, as does a callback arriving after the fragment
        // lost its context.
        if (data == null) return;
        if (getContext() == null) return;

        if (requestCode == 1) {
            // Selected image paths are added with duplicates skipped, then chips are rebuilt and
            // OCR started.
            List<String> paths = Matisse.obtainPathResult(data);
            for (String p : paths) {
                addFileToSelection(new File(p));
            }
            refreshFileChips();
            startOcrForFiles();
        } else if (requestCode == 3) {
            // File picked from ChooseFileActivity
            String filePath = data.getStringExtra("wps_file_path");
            if (filePath != null && !filePath.isEmpty()) {
                File f = new File(filePath);
                if (!f.exists()) {
                    ReApp.showToast("文件不存在", ToastType.Err);
                    return;
                }
                addFileToSelection(f);
                refreshFileChips();
                startOcrForFiles();
            }
        }
    }

    private void addFileToSelection(File file) {
        // Duplicates are detected by absolute path, so picking the same file twice adds it once.
        for (File existing : selectedFiles) {
            if (existing.getAbsolutePath().equals(file.getAbsolutePath())) return;
        }
        selectedFiles.add(file);
        selectedFilePaths.add(file.getAbsolutePath());
    }

    private void showOcrProgressRing(boolean show) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // The shared progress ring belongs to the host activity and is only used when that host is
        // a BaseActivity.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).pro_bar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSendButtonState() {
        // The button is disabled at 0.4 alpha during OCR; otherwise it stays enabled at 0.5 when
        // there is nothing to send, and sendMessage then returns early.
        boolean busy = !ocrProcessingPaths.isEmpty();
        sendBt.setEnabled(!busy);
        if (busy) { sendBt.setAlpha(0.4f); }
        else { sendBt.setAlpha(inputEt.getText().toString().trim().isEmpty() && selectedFiles.isEmpty() ? 0.5f : 1f); }
    }

    /**
     * On the UI thread, skips files already processing or not OCR-capable, records cached results
     * as done, and marks the rest as processing before the background pass starts, so sending is
     * blocked immediately.
     */
    private void startOcrForFiles() {
        boolean anyToProcess = false;
        List<File> filesSnapshot = new ArrayList<>(selectedFiles);
        List<File> pending = new ArrayList<>();
        for (File f : filesSnapshot) {
            String path = f.getAbsolutePath();
            if (ocrProcessingPaths.contains(path) || !isOCRAvailableFile(f)) continue;
            boolean cached = AgentOcrService.isOCRResultExists(f);
            if (cached) { ocrDonePaths.add(path); continue; }
            ocrProcessingPaths.add(path); pending.add(f); anyToProcess = true;
        }
        // With nothing to process the chips are still refreshed to show cached check marks.
        if (!anyToProcess) { refreshFileChips(); return; }
        refreshFileChips();
        showOcrProgressRing(true);
        updateSendButtonState();
        new Thread(() -> {
            // The loop iterates the files marked for this run, collected on the UI thread, so the
            // UI thread can change selectedFiles while OCR runs. The OCR sets are only touched on
            // the UI thread.
            for (File f : pending) {
                String path = f.getAbsolutePath();
                // The status event also refreshes the token panel and, if a document generation is
                // running, adds this text as one of its steps.
                ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "正在OCR识别：" + f.getName()));
                String text = AgentOcrService.getOCRTextAtSavedOCRDir(f);
                // An empty result is only logged; the path is not added to the done set, so its
                // chip shows no check mark.
                if (text == null || text.isEmpty()) { ReApp.debug("AgentOCR WARN: " + f.getName() + " 识别结果为空，将在发送时重试"); }
                // Each file's state change is posted separately, so chips update one by one as
                // files finish.
                if (getActivity() != null) {
                    runOnUiThread(() -> {
                        if (text != null && !text.isEmpty()) ocrDonePaths.add(path);
                        ocrProcessingPaths.remove(path);
                        // The ring is hidden only when no file is still processing.
                        if (ocrProcessingPaths.isEmpty()) showOcrProgressRing(false);
                        refreshFileChips();
                        updateSendButtonState();
                    });
                }
            }
        }, "agent-ocr-preprocess").start();
    }

    /**
     * 点击文件附件标签时的预览逻辑，支持图片点击调用大图预览，文档点击调用OFFICE预览
     */
    private void previewFile(File file) {
        // Images with common extensions open in the picture browser; every other file goes to the
        // document viewer.
        String name = file.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf(".")).toLowerCase() : "";
        if (ext.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$")) {
            // 图片预览
            ArrayList<String> imgPaths = new ArrayList<>();
            imgPaths.add(file.getAbsolutePath());
            Intent intent = new Intent(getActivity(), BrowsePictureActivity.class);
            intent.putStringArrayListExtra("img_paths", imgPaths);
            intent.putExtra("current_idx", 0);
            startActivity(intent);
        } else {
            // 文档预览
            Encapsulation.openWpsDocument(requireActivity(), file.getAbsolutePath());
        }
    }

    /**
     * 将assets/demo下的示例文件复制到应用缓存目录，并返回File对象
     */
    private File copyAssetDemoToCache(String filename) {
        File outFile = null;
        try {
            // Demo files are copied into the cache folder agent_files, overwriting any earlier
            // copy with the same name.
            File dir = new File(requireContext().getCacheDir(), "agent_files");
            if (!dir.exists()) dir.mkdirs();
            outFile = new File(dir, filename);
            try (InputStream is = requireContext().getAssets().open("demo/" + filename);
                 OutputStream os = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns no more data.
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IO failure returns null, which applyExample treats as a missing example file.
            return null;
        }
        return outFile;
    }

    private void refreshFileChips() {
        // All chips are rebuilt from selectedFiles, and the scroll row is hidden when nothing is
        // attached.
        filesScrollLay.removeAllViews();
        filesScroll.setVisibility(selectedFiles.isEmpty() ? View.GONE : View.VISIBLE);
        for (File f : selectedFiles) {
            LinearLayout chip = new LinearLayout(getContext());
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setBackgroundResource(R.drawable.bg_agent_file_chip);
            chip.setPadding(20, 8, 20, 8);
            LinearLayout.LayoutParams chipLp = new LinearLayout.LayoutParams(-2, -2);
            chipLp.rightMargin = 10;
            chip.setLayoutParams(chipLp);

            TextView label = new TextView(getContext());
            String name = f.getName();
            // Names longer than 18 characters are cut to their first 15 plus "...", so a
            // 20-character name shows as 18 characters.
            if (name.length() > 18) name = name.substring(0, 15) + "...";
            label.setText(name);
            label.setTextSize(13);
            label.setTextColor(Color.parseColor("#1565c0"));

            // A processing file shows a small spinner instead of the document icon and check mark.
            boolean isProcessing = ocrProcessingPaths.contains(f.getAbsolutePath());
            if (!isProcessing) {
                label.setCompoundDrawables(IconHelper.icon(getContext(), R.drawable.ic_file_doc, 14f), null, null, null);
                label.setCompoundDrawablePadding((int) (6 * getResources().getDisplayMetrics().density + 0.5f));
            }
            chip.addView(label);

            if (isProcessing) {
                ProgressBar pb = new ProgressBar(getContext());
                int dp2px14 = (int) (14 * getResources().getDisplayMetrics().density + 0.5f);
                LinearLayout.LayoutParams ppLp = new LinearLayout.LayoutParams(dp2px14, dp2px14);
                ppLp.rightMargin = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
                pb.setLayoutParams(ppLp);
                // mutate() gives this spinner its own drawable so the tint does not change other
                // spinners sharing the same state.
                pb.getIndeterminateDrawable().mutate().setColorFilter(Color.parseColor("#1565c0"), android.graphics.PorterDuff.Mode.SRC_IN);
                chip.addView(pb);
            } else if (ocrDonePaths.contains(f.getAbsolutePath())) {
                TextView okTv = new TextView(getContext());
                okTv.setText("\u2713");
                okTv.setTextSize(12);
                okTv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
                okTv.setTextColor(Color.parseColor("#2e7d32"));
                LinearLayout.LayoutParams okLp = new LinearLayout.LayoutParams(-2, -2);
                okLp.leftMargin = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
                okLp.rightMargin = (int) (4 * getResources().getDisplayMetrics().density + 0.5f);
                okTv.setLayoutParams(okLp);
                chip.addView(okTv);
            }

            // 点击文件芯片进行预览
            chip.setOnClickListener(v -> {
                // Preview is blocked while the file is still being OCR'd.
                if (ocrProcessingPaths.contains(f.getAbsolutePath())) {
                    ReApp.showToast("OCR处理中，请稍后再试", ToastType.Info);
                    return;
                }
                previewFile(f);
            });

            TextView close = new TextView(getContext());
            close.setText(" \u2715");
            close.setTextSize(13);
            close.setTextColor(Color.parseColor("#999999"));
            // Removes the file from both selection lists; the OCR sets keep the path, and a later
            // re-add treats it as done or in progress accordingly.
            close.setOnClickListener(v -> {
                selectedFiles.remove(f);
                selectedFilePaths.remove(f.getAbsolutePath());
                refreshFileChips();
            });
            chip.addView(close);

            filesScrollLay.addView(chip);
        }
        // Chips can change whether there is anything to send, so the send button state is
        // recomputed.
        updateSendButtonState();
    }

    /**
     * 导出当前对话为长图或 PDF，用户可选择格式
     */
    private void exportConversation() {
        // Exports currentSessionHistory, so a reply still in progress is not included.
        if (currentSessionHistory.isEmpty()) {
            ReApp.showToast("当前没有可导出的对话内容，请先进行对话", ToastType.Info);
            return;
        }
        GEDialog dialog = new GEDialog(4, true,
                "导出对话", "请选择导出格式：");
        dialog.setNagativeBt("导出为长图（PNG）", v -> {
            dialog.dismiss();
            renderConversationExport(true);
        });
        dialog.setConfirmBt("导出为 PDF 文档", v -> {
            dialog.dismiss();
            renderConversationExport(false);
        });
    }

    private void showExportLoading() {
        // Uses the progress bar shared with the rest of the fragment as the export indicator.
        pro_bar.setVisibility(View.VISIBLE);
    }

    private void hideExportLoading() {
        // Only hides the indicator if it is present and currently visible.
        if (pro_bar != null && pro_bar.getVisibility() == View.VISIBLE) {
            pro_bar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the bitmap and writes the file on a new thread, because building may wait on law
     * lookups; the activity is captured before the thread starts and the result is shown through
     * it.
     */
    private void renderConversationExport(boolean asLongPng) {
        showExportLoading();
        Context appCtx = requireContext();
        Activity act = getActivity();
        new Thread(() -> {
            File result = null;
            Exception err = null;
            try {
                Bitmap bitmap = buildConversationBitmap(appCtx);
                if (asLongPng) {
                    result = saveExportPng(bitmap);
                } else {
                    result = saveExportPdf(bitmap);
                }
            } catch (Exception e) {
                err = e;
                e.printStackTrace();
            }
            // With no activity at start, the result is not reported in the UI.
            if (act == null) return;
            final File finalResult = result;
            final Exception finalErr = err;
            act.runOnUiThread(() -> {
                hideExportLoading();
                if (finalErr != null) {
                    ReApp.showToast("导出失败：" + finalErr.getMessage(), ToastType.Err);
                } else if (finalResult != null) {
                    openExportFile(finalResult, asLongPng ? "image/png" : "application/pdf");
                }
            });
        }).start();
    }

    /** 一个导出块：可绘制 + 高度 */
    private abstract class ExpBlock {
        /**
         * Height in unscaled pixels that buildConversationBitmap reserves for the block, so draw
         * must stay within it.
         */
        int height;

        abstract void draw(Canvas canvas, int y);
    }

    /**
     * Section title drawn as a blue bar from x 56 to 63 and bold text at x 78 within a fixed 44px
     * height.
     */
    private class ExpSectionBlock extends ExpBlock {
        private final String title;
        ExpSectionBlock(Context ctx, String title) { this.title = title; this.height = 44; }
        @Override void draw(Canvas canvas, int y) {
            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            bp.setColor(0xFF2563EB);
            canvas.drawRoundRect(56, y + 4, 63, y + 40, 3, 3, bp);
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF334155); tp.setTextSize(32); tp.setFakeBoldText(true);
            tp.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(title, 78, y + 34, tp);
        }
    }

    /** 页脚：虚线分隔 + 居中文字 */
    private class ExpFooterBlock extends ExpBlock {
        /**
         * Footer text centered at x 540, half of EXP_W, below a dashed rule at y + 10, in a fixed
         * 84px block.
         */
        private final String text;
        ExpFooterBlock(Context ctx, String text) { this.text = text; this.height = 84; }
        @Override void draw(Canvas canvas, int y) {
            Paint dp = new Paint();
            dp.setColor(0xFFCBD5E1); dp.setStrokeWidth(2);
            dp.setPathEffect(new android.graphics.DashPathEffect(new float[]{10, 8}, 0));
            canvas.drawLine(EXP_MARGIN, y + 10, EXP_W - EXP_MARGIN, y + 10, dp);
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF64748B); tp.setTextSize(26);
            tp.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, 540, y + 52, tp);
        }
    }

    /**
     * Stacks header, notice, section title, one bubble per ask and answer, up to six law article
     * cards, and a footer, then sizes the bitmap as 64px padding above and below plus every block
     * height and a 26px gap each; three blocks of 104, 100 and 44 give 128 + 130 + 126 + 70 = 454.
     */
    private Bitmap buildConversationBitmap(Context ctx) {
        final int W = EXP_W, GAP = 26;
        // ARGB_8888 uses 4 bytes per pixel; above this size the bitmap is scaled down
        final long MAX_BYTES = 314572800L;
        java.util.List<ExpBlock> blocks = new java.util.ArrayList<>();
        blocks.add(new ExpHeaderBlock(ctx, "律衡 TCLA · 法律咨询对话记录",
                "导出时间：" + TimeHelper.formatTimestamp(System.currentTimeMillis())
                        + "　|　" + "共 " + currentSessionHistory.size() + " 轮对话"));
        blocks.add(new ExpCardBlock(ctx, "温馨提示：本文档由 AI 辅助生成，内容仅供参考，不构成正式法律意见。具体案件请咨询专业律师，并以正式法律文件为准。"));
        blocks.add(new ExpSectionBlock(ctx, "对话内容"));
        Map<String, String[]> lawRefs = new LinkedHashMap<>();
        for (JSONObject msg : currentSessionHistory) {
            String ask = msg.getString("ask");
            String answer = cleanActionData(msg.getString("answer"));
            if (ask != null && !ask.isEmpty()) blocks.add(new ExpMsgBlock(ctx, true, ask));
            if (answer != null && !answer.isEmpty()) {
                blocks.add(new ExpMsgBlock(ctx, false, answer));
                Matcher m = LAW_REF_PATTERN.matcher(answer);
                // Law references are collected across all answers until six unique name and
                // article pairs exist; later ones are ignored.
                while (m.find() && lawRefs.size() < 6) {
                    String lawName = m.group(1), art = m.group(2);
                    lawRefs.putIfAbsent(lawName + "@" + art, new String[]{lawName, art});
                }
            }
        }
        java.util.List<ExpBlock> lawCards = new java.util.ArrayList<>();
        for (String[] ref : lawRefs.values()) {
            try {
                // The captured article number is wrapped back in the marker so articleToNumber can
                // convert it.
                int artNum = articleToNumber("第" + ref[1] + "条");
                com.selvenex.crosscursor.Bean.Law.LawDetailsInfo found = fetchLawArticle(ref[0], artNum);
                // Articles that cannot be fetched or have no text are skipped, and the section is
                // added only if some card remains.
                if (found != null && found.getContent() != null && !found.getContent().isEmpty())
                    lawCards.add(new ExpLawCardBlock(ctx, "《" + ref[0] + "》第" + ref[1] + "条", found.getContent()));
            } catch (Exception ignored) {}
        }
        if (!lawCards.isEmpty()) { blocks.add(new ExpSectionBlock(ctx, "相关知识条文原文")); blocks.addAll(lawCards); }
        blocks.add(new ExpFooterBlock(ctx, "本对话由「律衡 TCLA」AI 业务助手生成 · © 示例公司 2023-2026"));
        int pad = 64, captureHeight = pad * 2;
        for (ExpBlock b : blocks) captureHeight += b.height + GAP;
        // At 1080 pixels wide and 4 bytes per pixel each row costs 4320 bytes, so the full image
        // exceeds MAX_BYTES from a height of 72818 pixels.
        long bytesFull = (long) W * 4 * captureHeight;
        float scale = bytesFull > MAX_BYTES ? 0.66f : 1.0f;
        int scaledW = Math.max(1, (int)(W * scale));
        // Height is at least 400 pixels, and 1 pixel is added after truncation so the scaled
        // content is not cut off.
        int scaledH = Math.max(400, (int)(captureHeight * scale) + 1);
        Bitmap bmp = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Scaling the canvas once lets every block draw in unscaled coordinates.
        canvas.scale(scale, scale);
        canvas.drawColor(Color.WHITE);
        int y = pad;
        for (ExpBlock b : blocks) { b.draw(canvas, y); y += b.height + GAP; }
        return bmp;
    }

    /**
     * Returns the baseline that centers text vertically; with ascent −28 and descent 8 the
     * baseline sits 10 pixels below the center.
     */
    private static float textCenterBaseline(Paint paint, float centerY) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return centerY - (fm.ascent + fm.descent) / 2f;
    }

    /**
     * Returns an ordered list of String text chunks and String[][] tables. A row is a trimmed line
     * starting and ending with '|' and longer than 2; separator rows are dropped, and a non-row
     * line ends the table. "a\n|x|y|\n|-|-|\n|1|2|\nb" gives "a", [[x,y],[1,2]], "b".
     */
    private static List<Object> splitMarkdownTables(String markdown) {
        List<Object> result = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        List<String[]> table = new ArrayList<>();
        boolean inTable = false;
        // The -1 limit keeps trailing empty lines, so blank lines inside text chunks survive the
        // split.
        for (String line : markdown.replace("\r\n", "\n").split("\n", -1)) {
            String t = line.trim();
            boolean isRow = t.startsWith("|") && t.endsWith("|") && t.length() > 2;
            if (!inTable) {
                if (isRow) {
                    if (!pending.isEmpty()) {
                        result.add(TextUtils.join("\n", pending));
                        pending = new ArrayList<>();
                    }
                    String[] row = splitTableRow(t);
                    if (!isSeparatorRow(row)) {
                        table.add(row);
                    }
                    inTable = true;
                } else {
                    pending.add(line);
                }
            } else {
                if (isRow) {
                    String[] row = splitTableRow(t);
                    if (!isSeparatorRow(row)) {
                        table.add(row);
                    }
                } else {
                    // A table made only of separator rows produces no table entry.
                    if (!table.isEmpty()) {
                        result.add(table.toArray(new String[0][]));
                    }
                    table = new ArrayList<>();
                    pending.add(line);
                    inTable = false;
                }
            }
        }
        if (inTable && !table.isEmpty()) {
            result.add(table.toArray(new String[0][]));
        }
        if (!pending.isEmpty()) {
            result.add(TextUtils.join("\n", pending));
        }
        return result;
    }

    /**
     * Drops the outer pipes and splits with -1 so empty cells remain; "| a | b |" gives ["a",
     * "b"], and each cell is trimmed and stripped of inline Markdown.
     */
    private static String[] splitTableRow(String line) {
        String[] parts = line.substring(1, line.length() - 1).split("\\|", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = stripCellMarkdown(parts[i].trim());
        }
        return parts;
    }

    /**
     * True only if every cell is one or more dashes with optional colons at either end; an empty
     * cell makes it not a separator.
     */
    private static boolean isSeparatorRow(String[] row) {
        if (row.length == 0) return false;
        for (String cell : row) {
            String c = cell.trim();
            if (c.isEmpty() || !c.matches(":?-+:?")) return false;
        }
        return true;
    }

    /**
     * Link syntax keeps only its text, and bold markers and backticks are removed; "[x](u) **b**"
     * becomes "x b".
     */
    private static String stripCellMarkdown(String raw) {
        String s = raw.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
        return s.replace("**", "").replace("`", "");
    }

    /**
     * 按法规名称与条目序号获取原文；查不到或超时返回 null。同步阻塞：调用方需在后台线程。
     */
    private static LawDetailsInfo fetchLawArticle(String lawName, int chunkOrder) {
        // Two blocking requests, each waiting at most 10 seconds on a latch: the title search and
        // the document details. chunkOrder is a 1-based index into the details, so article 5
        // returns details.get(4); timeouts, errors or out-of-range numbers give null.
        try {
            CountDownLatch searchLatch = new CountDownLatch(1);
            AtomicReference<List<LawInfo>> searchRef = new AtomicReference<>(null);
            Encapsulation.MyHttp(Constant.SearchhLawTitle, new String[]{"isJson", "true", "keywords", lawName.trim()}, new String[]{"isJson"}, new HttpIF() {
                @Override
                public void onSuc(int statusCode, String responseString) {
                    searchRef.set(Encapsulation.parseJSONArray(responseString, LawInfo.class));
                    searchLatch.countDown();
                }

                @Override
                public void onErr(String tip) {
                    searchLatch.countDown();
                }
            });
            // The await result is not checked; after a timeout searchRef is still null and
            // pickBestLawMatch returns null.
            searchLatch.await(10, TimeUnit.SECONDS);
            LawInfo matched = pickBestLawMatch(searchRef.get(), lawName.trim());
            if (matched == null || matched.getDoc_id() == 0) return null;

            CountDownLatch detailLatch = new CountDownLatch(1);
            AtomicReference<List<LawDetailsInfo>> detailRef = new AtomicReference<>(null);
            Encapsulation.MyHttp(Constant.GetLawDetails, new String[]{"doc_id", String.valueOf(matched.getDoc_id())}, new String[]{"isJson"}, new HttpIF() {
                @Override
                public void onSuc(int statusCode, String responseString) {
                    detailRef.set(Encapsulation.parseJSONArray(responseString, LawDetailsInfo.class));
                    detailLatch.countDown();
                }

                @Override
                public void onErr(String tip) {
                    detailLatch.countDown();
                }
            });
            detailLatch.await(10, TimeUnit.SECONDS);
            List<LawDetailsInfo> details = detailRef.get();
            if (details == null || chunkOrder <= 0 || chunkOrder > details.size()) return null;
            return details.get(chunkOrder - 1);
        } catch (Exception e) {
            return null;
        }
    }

    private File saveExportPng(Bitmap source) throws IOException {
        // Files go to an export folder in the app-specific external storage, named with the
        // current time in milliseconds.
        File dir = new File(requireContext().getExternalFilesDir(null), "export");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, "对话记录_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument does not affect the output.
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Slices the long image onto A4 pages of 595×842 points with 24-point margins. The image is
     * scaled to the 547-point usable width; a 1080×5000 bitmap scales by about 0.5065, so 2532
     * points of height need ceil(2532/794) = 4 pages.
     */
    private File saveExportPdf(Bitmap source) throws IOException {
        File dir = new File(requireContext().getExternalFilesDir(null), "export");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, "对话记录_" + System.currentTimeMillis() + ".pdf");
        PdfDocument pdf = new PdfDocument();
        try {
            int pageWidth = 595;
            int pageHeight = 842;
            int margin = 24;
            float usableWidth = pageWidth - margin * 2f;
            float scale = usableWidth / source.getWidth();
            // The source height that fills one page's usable height; at scale 0.5065 about 1568
            // source pixels per page.
            float sliceSourceHeight = (pageHeight - margin * 2f) / scale;
            int pageCount = (int) Math.ceil((source.getHeight() * scale) / (pageHeight - margin * 2f));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            for (int i = 0; i < pageCount; i++) {
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create();
                PdfDocument.Page page = pdf.startPage(info);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                float top = i * (pageHeight - margin * 2f) / scale;
                // The last page takes only the remaining rows, so its image is shorter than a full
                // page.
                float bottom = Math.min(source.getHeight() - top, sliceSourceHeight);
                RectF dst = new RectF(margin, margin, margin + usableWidth, margin + bottom * scale);
                Rect src = new Rect(0, (int) top, source.getWidth(), (int) (top + bottom));
                canvas.drawBitmap(source, src, dst, paint);
                pdf.finishPage(page);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                pdf.writeTo(out);
            }
        } finally {
            // Closing in finally releases the document even when writing fails.
            pdf.close();
        }
        return file;
    }

    private void openExportFile(File file, String mime) {
        ReApp.showToast("已导出：" + file.getName(), ToastType.Suc);
        try {
            // The FileProvider authority is the package name plus a fixed suffix and must match
            // the provider the app declares; read permission is granted to the viewer.
            Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".sample.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // If no viewer can open the file, the saved path is shown instead.
            ReApp.showToast("已导出至：" + file.getAbsolutePath(), ToastType.Info);
        }
    }

    private void openFileByPath(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) {
                ReApp.showToast("文件不存在", ToastType.Err);
                return;
            }
            Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".sample.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "*/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            ReApp.showToast("无法打开文件：" + e.getMessage(), ToastType.Err);
        }
    }

    /**
     * Handles three events: status updates refresh the token panel and add document-generation
     * steps, ASR init reveals the voice button, and ASR results are inserted into the input while
     * recording.
     */
    @Override
    public void onEventBusArrived(Object data) {
        if (!(data instanceof BaseEvent)) return;
        BaseEvent event = (BaseEvent) data;

        if (event.getEvent() == EventBusType.AgentStatusEvent) {
            runOnUiThread(this::refreshTokenPanel);
            // The volatile field is read once into a local, so a concurrent clear cannot cause a
            // null between the check and addStep.
            AgentMsg steps = activeDocGenSteps;
            if (steps != null && event.getObj() instanceof String) {
                String stepText = (String) event.getObj();
                if (!stepText.trim().isEmpty()) {
                    addStep(steps, stepText);
                }
            }
            return;
        }

        if (event.getEvent() == EventBusType.InitASRModel) {
            runOnUiThread(() -> {
                if (agentAsrPro != null && agentAsrBt != null) {
                    agentAsrPro.setVisibility(View.GONE);
                    agentAsrBt.setVisibility(View.VISIBLE);
                }
            });
            return;
        }

        if (event.getEvent() == EventBusType.OnASRAgentChatActivity && isAsrRunning) {
            String asresult = (String) event.getObj();
            // The text saved at ACTION_DOWN is split at the saved cursor and the result inserted
            // between the parts; "abcd" with cursor 2 and result "X" becomes "abXcd" with the
            // cursor after "X".
            String[] splitStr = TextHelper.splitStringAtCursor(ReApp.asrKtUtils.getLast_word(), ReApp.asrKtUtils.getCurrent_content_idx());
            String newText = splitStr[0] + asresult;
            runOnUiThread(() -> {
                String finalUiText = splitStr[1].isEmpty() ? newText : (newText + splitStr[1]);
                inputEt.setText(finalUiText);
                inputEt.setSelection(newText.length());
            });
        }
    }

    /**
     * Client 2 and any unknown number are shown as Android.
     */
    private static String getClientNoName(int clientNo) {
        switch (clientNo) {
            case 0:
                return "网页";
            case 1:
                return "微信";
            case 3:
                return "Windows PC";
            case 2:
            default:
                return "安卓";
        }
    }

    /**
     * Unknown client numbers fall back to the Android icon.
     */
    private static int getClientIconRes(int clientNo) {
        switch (clientNo) {
            case 0:
                return R.drawable.ic_client_web;
            case 1:
                return R.drawable.ic_client_wechat;
            case 2:
                return R.drawable.ic_client_android;
            case 3:
                return R.drawable.ic_client_winpc;
            default:
                return R.drawable.ic_client_android;
        }
    }

    @Override
    public void lazyDataLoad() {
    }

    @Override
    public void onVisibleToUser() {
    }

    /**
     * Stops recording if it is active, tells any running worker to stop, and removes every pending
     * handler callback before the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (isAsrRunning && ReApp.asrKtUtils != null) {
            isAsrRunning = false;
            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
        }
        stopRequested = true;
        stopTypewriter();
        stopConsultCountdown();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Throws any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Binds historyDisplayItems: String items become header rows and JSONObject items session rows
     * with summary, client icon, open and delete actions.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.H> {

        final int TYPE_HEADER = 0;
        final int TYPE_SESSION = 1;
        /**
         * The same list instance as historyDisplayItems, so rebuildHistoryDisplay's refill is
         * visible here after notifyDataSetChanged.
         */
        final List<Object> displayItems = historyDisplayItems;

        @Override
        public int getItemViewType(int position) {
            return displayItems.get(position) instanceof JSONObject ? TYPE_SESSION : TYPE_HEADER;
        }

        @Override
        public H onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    viewType == TYPE_SESSION ? R.layout.item_agent_history : R.layout.item_agent_history_header,
                    parent, false);
            return new H(view);
        }

        @Override
        public void onBindViewHolder(H h, int position) {
            Object item = displayItems.get(position);
            if (item instanceof String) {
                String header = (String) item;
                // Group headers are left-aligned; the empty-state lines are centered.
                boolean left = "最近".equals(header) || "更早".equals(header);
                h.headerTv.setText(header);
                h.headerTv.setGravity(left ? Gravity.START : Gravity.CENTER);
                return;
            }

            JSONObject session = (JSONObject) item;
            String summary = session.getString("summary");
            if (summary != null) {
                // Whitespace runs collapse to one space, trailing runs of two or more dots are
                // removed, and the result is cut to 20 characters; "a  b\n c..." shows "a b c".
                summary = summary.replaceAll("\\s+", " ").trim();
                summary = summary.replaceAll("\\.{2,}$", "");
                if (summary.length() > 20) summary = summary.substring(0, 20);
            }
            h.titleTv.setText(summary != null ? summary : "");

            // Sessions without client_no are treated as this client's, number 2.
            int clientNo = session.containsKey("client_no") ? session.getIntValue("client_no") : 2;
            h.clientIv.setImageResource(getClientIconRes(clientNo));
            h.clientIv.setContentDescription(getClientNoName(clientNo) + "端会话");

            h.titleTv.setOnClickListener(v -> {
                drawer.closeDrawer(GravityCompat.START);
                // Sessions from other clients still open, with a toast warning that their special
                // actions may not work here.
                if (clientNo != 2) {
                    ReApp.showToast("该对话来自" + getClientNoName(clientNo)
                            + "端，可继续对话，但该端的特殊操作在本端可能无法打开", ToastType.Info);
                }
                loadSessionHistory(session.getString("session_id"));
            });

            // Deletion asks for confirmation before calling the server.
            h.delBt.setOnClickListener(v -> {
                GEDialog dialog = new GEDialog(4, true, "系统", "确定要删除该对话吗？删除后无法恢复。");
                dialog.setNagativeBt("取消", vv -> dialog.dismiss());
                dialog.setConfirmBt("确认", vv -> {
                    dialog.dismiss();
                    deleteSession(session.getString("session_id"));
                });
            });
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        class H extends RecyclerView.ViewHolder {

            TextView titleTv;
            TextView headerTv;
            TextView delBt;
            ImageView clientIv;

            /**
             * Both layouts share this holder; views absent from a layout are null, and
             * onBindViewHolder only touches the ones its row type has.
             */
            H(View v) {
                super(v);
                titleTv = v.findViewById(R.id.agent_history_title_tv);
                delBt = v.findViewById(R.id.agent_history_del_bt);
                clientIv = v.findViewById(R.id.agent_history_client_iv);
                headerTv = v.findViewById(R.id.agent_history_header_tv);
            }
        }
    }

    /**
     * Lays out a Markdown table once: columns get widths proportional to their widest cell, each
     * at least max(40, 10% of the width), with the rounding remainder given to the last column;
     * cells are wrapped StaticLayouts and rows take their tallest cell plus padding.
     */
    private class ExpTable {
        /**
         * Horizontal padding per cell side; wrap width is the column width minus twice this.
         */
        private static final int CPAD = 14;
        /**
         * Vertical padding above and below each row's tallest cell.
         */
        private static final int RPAD = 10;
        /**
         * Stroke width of the grid lines, also added once to the total height so the bottom line
         * fits.
         */
        private static final int BORDER = 2;

        private final int cols;
        private final int[] colW;
        private final int[] rowTop;
        private final StaticLayout[][] cells;
        final int width;
        final int height;

        ExpTable(String[][] grid, int w) {
            this.width = w;
            int rows = grid.length;
            int cols = 1;
            // The column count is the longest row's length, at least 1.
            for (String[] row : grid) cols = Math.max(cols, row.length);
            this.cols = cols;

            TextPaint headFont = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            headFont.setTextSize(27f);
            headFont.setFakeBoldText(true);
            headFont.setColor(0xFF334155);
            TextPaint bodyFont = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            bodyFont.setTextSize(26f);
            bodyFont.setColor(0xFF1F2937);

            float[] need = new float[cols];
            for (String[] row : grid) {
                for (int c = 0; c < row.length; c++) {
                    // The first row is detected by identity and measured with the bold header
                    // font.
                    TextPaint font = (row == grid[0]) ? headFont : bodyFont;
                    need[c] = Math.max(need[c], font.measureText(row[c]) + CPAD * 2f);
                }
            }
            colW = new int[cols];
            float sum = 0;
            // Columns narrower than 38px still count as 38 so an empty column keeps some share.
            for (int c = 0; c < cols; c++) sum += Math.max(need[c], 38);
            // With the bubble width of 838, the minimum is 83px.
            int minColW = Math.max(40, (int) (w * 0.1f));
            boolean[] isMinified = new boolean[cols];
            int clamped = 0;
            for (int c = 0; c < cols; c++) {
                // For two columns needing 100 and 700 (sum 800) at w 838, widths are 104 and 733,
                // both above the minimum.
                colW[c] = (int) (Math.max(need[c], 38) * w / sum);
                if (colW[c] < minColW) {
                    colW[c] = minColW;
                    isMinified[c] = true;
                }
                clamped += colW[c];
            }
            // When raising narrow columns to the minimum makes the total exceed w, remaining is
            // negative and the free columns shrink by the share instead.
            int remaining = w - clamped;
            int freeCount = 0;
            for (boolean b : isMinified) if (!b) freeCount++;
            if (freeCount > 0) {
                int share = remaining / freeCount;
                for (int c = 0; c < cols; c++) if (!isMinified[c]) colW[c] += share;
                remaining -= share * freeCount;
            }
            // The leftover from integer division goes to the last column, so the widths always add
            // up to w exactly; in the example 104 + 734 = 838.
            colW[cols - 1] += remaining;

            cells = new StaticLayout[rows][cols];
            int[] rowH = new int[rows];
            for (int r = 0; r < rows; r++) {
                int h = 0;
                for (int c = 0; c < cols; c++) {
                    // Rows shorter than the widest row get empty cells so every row has the same
                    // column count.
                    String text = c < grid[r].length ? grid[r][c] : "";
                    TextPaint font = (r == 0) ? headFont : bodyFont;
                    // The wrap width never drops below 20px, even for very narrow columns.
                    cells[r][c] = StaticLayout.Builder.obtain(text, 0, text.length(), font,
                            Math.max(20, colW[c] - CPAD * 2))
                            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                            .setLineSpacing(4f, 1f)
                            .build();
                    h = Math.max(h, cells[r][c].getHeight());
                }
                rowH[r] = h + RPAD * 2;
            }
            rowTop = new int[rows + 1];
            // rowTop holds running row offsets; rowTop[r] is row r's top and rowTop[rows] the
            // total of all rows.
            for (int r = 0; r < rows; r++) rowTop[r + 1] = rowTop[r] + rowH[r];
            height = rowTop[rows] + BORDER;
        }

        void draw(Canvas canvas, int top) {
            int rows = rowTop.length - 1;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFFF1F5F9);
            // Only the header row, from top to rowTop[1], gets the shaded background.
            if (rows > 0) canvas.drawRect(0, top, width, top + rowTop[1], p);
            for (int r = 0; r < rows; r++) {
                int x = 0;
                for (int c = 0; c < cols; c++) {
                    if (cells[r][c] == null) continue;
                    canvas.save();
                    canvas.translate(x + CPAD, top + rowTop[r] + RPAD);
                    cells[r][c].draw(canvas);
                    canvas.restore();
                    x += colW[c];
                }
            }
            Paint rule = new Paint();
            rule.setColor(0xFFCBD5E1);
            rule.setStrokeWidth(BORDER);
            // Outer border first, then horizontal rules between rows and vertical rules between
            // columns at the running column widths.
            canvas.drawLine(0, top, width, top, rule);
            canvas.drawLine(0, top + height, width, top + height, rule);
            canvas.drawLine(0, top, 0, top + height, rule);
            canvas.drawLine(width, top, width, top + height, rule);
            for (int r = 1; r < rows; r++) {
                canvas.drawLine(0, top + rowTop[r], width, top + rowTop[r], rule);
            }
            int x = 0;
            for (int c = 0; c < cols - 1; c++) {
                x += colW[c];
                canvas.drawLine(x, top, x, top + height, rule);
            }
        }
    }

    /** 头部(含 logo) */
    private class ExpHeaderBlock extends ExpBlock {
        /**
         * Header block of fixed 104px height with a 60px logo at x 56, bold title and meta line at
         * x 134, and a blue rule at y + 88.
         */
        private final Context ctx;
        private final String title, meta;

        ExpHeaderBlock(Context ctx, String title, String meta) {
            this.ctx = ctx;
            this.title = title;
            this.meta = meta;
            this.height = 104;
        }

        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // logo：优先用图标资源，失败画蓝色圆角方块 + 白"律"
            Bitmap logo = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.img_logo);
            // The logo occupies x 56–116 and y to y + 60; the fallback letter is centered at x 86
            // and y + 30.
            RectF logoR = new RectF(56, y, 56 + 60, y + 60);
            // decodeResource returns null when the resource cannot be decoded into a bitmap, in
            // which case the drawn fallback is used.
            if (logo != null) {
                canvas.drawBitmap(logo, null, logoR, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            } else {
                p.setColor(0xFF2563EB);
                canvas.drawRoundRect(logoR, 14, 14, p);
                p.setColor(0xFFFFFFFF);
                p.setTextSize(32);
                p.setFakeBoldText(true);
                p.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("律", 86, textCenterBaseline(p, y + 30), p);
            }

            Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
            t.setTextAlign(Paint.Align.LEFT);
            t.setColor(0xFF0F172A);
            t.setTextSize(40);
            t.setFakeBoldText(true);
            // Title baseline at y + 28 and meta baseline at y + 64, both left-aligned at x 134,
            // right of the logo.
            canvas.drawText(title, 134, y + 28, t);

            t.setColor(0xFF64748B);
            t.setTextSize(26);
            t.setFakeBoldText(false);
            canvas.drawText(meta, 134, y + 64, t);

            Paint line = new Paint();
            line.setColor(0xFF2563EB);
            line.setStrokeWidth(4);
            canvas.drawLine(EXP_MARGIN, y + 88, EXP_W - EXP_MARGIN, y + 88, line);
        }
    }

    /** 用户/AI 气泡消息 */
    private class ExpMsgBlock extends ExpBlock {
        /**
         * Bubble padding, a gap value, a 56px avatar diameter and the 18px spacing placed between
         * AI text and table parts.
         */
        private static final int PADX = 28, PADY = 22, GAP = 18, AV = 56, AI_PART_GAP = 18;
        private final boolean isUser;
        private final StaticLayout sl;   // 用户消息的单一布局
        // AI 消息：拆成 [StaticLayout(文字段) | ExpTable(表格段)] 顺序排列
        private final List<Object> aiParts;
        private final int bubbleW, bubbleH;

        /**
         * User text is one layout as wide as its widest line, capped at 838; AI text is split into
         * text and table parts laid out at a fixed 838 width, separated by 18px gaps.
         */
        ExpMsgBlock(Context ctx, boolean isUser, String md) {
            this.isUser = isUser;
            int innerW, innerH;
            if (isUser) {
                TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                tp.setTextSize(30); tp.setColor(0xFFFFFFFF);
                // 取每行真实宽度的最大值作为布局宽度（上限 838）
                float maxLine = 0;
                // Lines are measured separately so a short message gets a narrow bubble; lines
                // wider than the cap wrap inside the layout.
                for (String ln : md.split("\n")) {
                    maxLine = Math.max(maxLine, tp.measureText(ln));
                }
                int w = Math.max(1, (int) Math.ceil(Math.min(maxLine, 838)));
                sl = StaticLayout.Builder.obtain(md, 0, md.length(), tp, w)
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                        .setLineSpacing(8, 1f).setIncludePad(true).build();
                aiParts = null;
                innerW = w; innerH = sl.getHeight();
            } else {
                aiParts = new ArrayList<>();
                int total = 0;
                // Empty text chunks between tables are skipped so they add neither height nor a
                // gap.
                for (Object part : splitMarkdownTables(md)) {
                    if (part instanceof String[][]) {
                        if (aiParts.size() > 0) total += AI_PART_GAP;
                        ExpTable t = new ExpTable((String[][]) part, 838);
                        aiParts.add(t);
                        total += t.height;
                    } else {
                        String ss = ((String) part).trim();
                        if (ss.isEmpty()) continue;
                        if (aiParts.size() > 0) total += AI_PART_GAP;
                        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                        tp.setTextSize(30); tp.setColor(0xFF1F2937);
                        // The same law-link conversion and Markdown rendering as the chat are
                        // applied, so the export shows the same formatting; links appear styled
                        // but are not clickable in the image.
                        CharSequence cs = markwon.toMarkdown(convertLawLinks(ss));
                        StaticLayout s = StaticLayout.Builder.obtain(cs, 0, cs.length(), tp, 838)
                                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                                .setLineSpacing(8, 1f).setIncludePad(true).build();
                        aiParts.add(s);
                        total += s.getHeight();
                    }
                }
                sl = null; innerW = 838; innerH = total;   // AI 气泡固定占满内容宽度
            }
            // The bubble adds padding on all sides, and the block is at least as tall as the
            // avatar.
            bubbleW = innerW + PADX * 2;
            bubbleH = innerH + PADY * 2;
            this.height = Math.max(bubbleH, AV);
        }

        /**
         * A part is either an ExpTable or a StaticLayout; each reports its height differently.
         */
        private int partHeight(Object p) {
            return (p instanceof ExpTable) ? ((ExpTable) p).height : ((StaticLayout) p).getHeight();
        }

        /**
         * Draws the 56px avatar circle at x 56 with its letter centered at x 84, then the bubble
         * at x 130, then the content translated inside the bubble padding.
         */
        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // 头像
            p.setColor(isUser ? 0xFF2563EB : 0xFFE2E8F0);
            canvas.drawOval(56, y, 56 + AV, y + AV, p);
            p.setColor(isUser ? 0xFFFFFFFF : 0xFF334155);
            p.setTextSize(24);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(isUser ? "我" : "律", 84, textCenterBaseline(p, y + AV / 2f), p);

            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            bp.setColor(isUser ? 0xFF2563EB : 0xFFF1F5F9);
            canvas.drawRoundRect(130, y, 130 + bubbleW, y + bubbleH, 20, 20, bp);

            canvas.save();
            canvas.translate(130 + PADX, y + PADY);
            if (isUser) {
                sl.draw(canvas);
            } else {
                int dy = 0;
                for (int i = 0; i < aiParts.size(); i++) {
                    Object part = aiParts.get(i);
                    // Each part after the first starts 18px below the previous one, matching the
                    // heights summed in the constructor.
                    if (i > 0) dy += AI_PART_GAP;
                    if (part instanceof ExpTable) {
                        ((ExpTable) part).draw(canvas, dy);
                    } else {
                        canvas.save();
                        canvas.translate(0, dy);
                        ((StaticLayout) part).draw(canvas);
                        canvas.restore();
                    }
                    dy += partHeight(part);
                }
            }
            canvas.restore();
        }
    }

    /** 相关法条醒目卡片 */
    private class ExpLawCardBlock extends ExpBlock {
        /**
         * Title and body wrap at 908px, which from x 86 ends at x 994, 30px inside the card's
         * right edge at 1024.
         */
        private final StaticLayout titleSl, bodySl;
        ExpLawCardBlock(Context ctx, String title, String content) {
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF92400E); tp.setTextSize(28); tp.setFakeBoldText(true);
            titleSl = StaticLayout.Builder.obtain(title, 0, title.length(), tp, 908).build();
            TextPaint bp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            bp.setColor(0xFF292524); bp.setTextSize(26);
            bodySl = StaticLayout.Builder.obtain(content, 0, content.length(), bp, 908)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(6, 1f).build();
            // Height is title + 14px gap + body + 24px padding above and below; a 36px title with
            // a 200px body gives 298.
            height = titleSl.getHeight() + 14 + bodySl.getHeight() + 24 * 2;
        }
        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The card spans x 56 to 1024, EXP_MARGIN to EXP_W − EXP_MARGIN.
            RectF rect = new RectF(56, y, 1024, y + height);
            p.setColor(0xFFFFFBEB); canvas.drawRoundRect(rect, 16, 16, p);
            // The same paint fills the card first, then switches to stroke style to draw the
            // border over it.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0xFFFDE68A);
            canvas.drawRoundRect(rect, 16, 16, p);
            canvas.save();
            canvas.translate(86, y + 24);
            titleSl.draw(canvas);
            canvas.translate(0, titleSl.getHeight() + 14);
            bodySl.draw(canvas);
            canvas.restore();
        }
    }

    /** 文字卡片（浅底长文） */
    private class ExpCardBlock extends ExpBlock {
        /**
         * Notice card using the same geometry as the law cards: text wrapped at 908px from x 86,
         * padded 24px above and below.
         */
        private final StaticLayout sl;

        ExpCardBlock(Context ctx, String text) {
            TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF92400E); tp.setTextSize(26);
            sl = StaticLayout.Builder.obtain(text, 0, text.length(), tp, 908)
                    .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                    .setLineSpacing(6, 1f).build();
            // Height is the wrapped text height plus 48px of padding.
            height = sl.getHeight() + 24 * 2;
        }

        void draw(Canvas canvas, int y) {
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            RectF rect = new RectF(56, y, 1024, y + height);
            p.setColor(0xFFFFFBEB); canvas.drawRoundRect(rect, 16, 16, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(0xFFFDE68A);
            canvas.drawRoundRect(rect, 16, 16, p);
            canvas.save();
            canvas.translate(86, y + 24);
            sl.draw(canvas);
            canvas.restore();
        }
    }
}
