package com.selvenex.crosscursor.Fragment.Agent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.ASR.VoiceWaveView;
import com.selvenex.crosscursor.Activity.Calculate.CalculationWebViewActivity;
import com.selvenex.crosscursor.Activity.PracticalFunctions.DynamicFormActivity;
import com.selvenex.crosscursor.Adapter.GERecycleListAdapter;
import com.selvenex.crosscursor.Agent.Bean.AgentMsg;
import com.selvenex.crosscursor.Agent.Bean.IntentOption;
import com.selvenex.crosscursor.Agent.Enum.ActionType;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Fragment.Agent.Panel.ContractReviewPanel;
import com.selvenex.crosscursor.Fragment.Agent.Panel.DesensitizationPanel;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.MarkdownDocxExporter;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.Markwon;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.core.CorePlugin;
import io.noties.markwon.core.MarkwonTheme;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class FraAgentChat extends BaseFragment {

    private static final int COMPRESSOR_INPUT_MAX_CHARS = 100000;
    private static final int EXP_MARGIN = 56;
    private static final int EXP_W = 1080;
    private static final String HISTORY_EMPTY_NONE = "暂无历史记录";
    private static final String HISTORY_EMPTY_SEARCH = "未找到匹配的对话";
    private static final String HISTORY_HEADER_EARLIER = "更早";
    private static final String HISTORY_HEADER_RECENT = "最近";
    private static final int MEMORY_MAX_CHARS = 20000;

    // 法条引用匹配
    private static final Pattern LAW_ARTICLE_PATTERN = Pattern.compile("^\u7b2c[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+\u6761(?:\u4e4b[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+)?");
    /**
     * Both patterns are anchored with ^, so they only match at the position where the scan
     * currently stands. Group 1 is the separator with its surrounding whitespace; group 2 is the
     * reference that follows it.
     */
    private static final Pattern FOLLOWING_LAW_ARTICLE_PATTERN = Pattern.compile("^(\\s*(?:\u548c|\u53ca|\u4e0e|\u3001|\uff0c|,|\u4ee5\u53ca)\\s*)(\u7b2c[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+\u6761(?:\u4e4b[0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+)?)");
    /**
     * The text between the brackets must be 2 to 40 characters and must not contain either bracket
     * character.
     */
    private static final Pattern LAW_REF_PATTERN = Pattern.compile("\u300a([^\u300a\u300b]{2,40})\u300b\u7b2c([0-9\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341\u767e\u5343\u96f6\u3007\u4e24]+)\u6761");

    private DrawerLayout drawer;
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
    private LinearLayout filesScrollLay;
    private ViewGroup filesScroll; // 水平滚动容器
    private TextView tokenATv;
    private TextView tokenBTv;
    private TextView tokenCTv;
    private TextView tokenFormulaTv;
    private View memoryUsageFill;
    private TextView memoryUsageTv;
    private View inputUsageFill;
    private TextView inputUsageTv;
    private VoiceWaveView agentAudioView;
    private View agentAsrBt;
    private View agentAsrPro;
    private TextView agentAsrTipTv;
    private boolean isAsrRunning = false;
    private GERecycleListAdapter chatAdapter;

    private Markwon markwon;
    private HistoryAdapter historyAdapter;
    private Thread agentThread;
    /**
     * These are static and volatile: one value is shared by every instance and read across threads
     * without locking.
     */
    public static volatile boolean isAgentRunning = false;
    public static volatile boolean stopRequested = false;

    ///  数据
    private final List<AgentMsg> msgs = new ArrayList<>();
    private final List<JSONObject> sessionList = new ArrayList<>();
    private static final int pageSize = 20;
    private final List<Object> historyDisplayItems = new ArrayList<>(); // 当前展示（带分组标题）
    private String currentSessionId = null;
    private final List<JSONObject> currentSessionHistory = new ArrayList<>();
    private boolean isFirstMessageInSession = true;

    // 文书生成多步状态时间线
    private volatile AgentMsg activeDocGenSteps = null;
    ///  已选文件
    private final List<File> selectedFiles = new ArrayList<>();
    private final List<String> selectedFilePaths = new ArrayList<>();
    ///  用户自主选择的意图
    private volatile IntentOption selectedIntentOption = new IntentOption("自动识别", null);
    ///  Web 搜索
    private boolean webSearchEnabled = false;

    ///  润色回滚
    private String prePolishText = null;
    private String pendingRollbackText = null;

    ///  Token 流水
    private long roundTokenStart = 0;                          // 本轮起始的 Token 累计

    ///  主线程 Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 咨询倒计时 Runnable
    private Runnable consultCountdownRunnable = null;

    // 打字机状态
    private AgentMsg typewriterMsg = null;
    private String typewriterFull = null;

    private Runnable typewriterRunnable = null;

    ///  历史会话分页
    private int currentPage = 1;
    private int totalPages = 1;
    private boolean isLoadingMore = false;

    /**
     * This is a synchronized wrapper. Single calls lock themselves, but iterating over it still
     * requires holding the set's own lock.
     */
    private final Set<String> knownLaws = Collections.synchronizedSet(new HashSet<>());

    ///  压缩结果缓存
    private int lastCompressionInputHash = 0;
    private String lastCompressionOutput = null;

    ///  OCR 状态
    private final HashSet<String> ocrProcessingPaths = new HashSet<>();
    private final HashSet<String> ocrDonePaths = new HashSet<>();

    @Override
    public View setLayoutView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.flay_agent_chat, container, false);
    }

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
                        float density = view.getContext().getResources().getDisplayMetrics().density;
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
        chatAdapter = new GERecycleListAdapter(msgs, "AgentMsg");
        ///  AI Markdown 渲染
        chatAdapter.agentAiTextBinder = (tv, text) -> {
            // The text passes through convertLawLinks before Markdown parsing, so any links it
            // produces become clickable.
            markwon.setMarkdown(tv, convertLawLinks(text));
            //  表格感知的链接点击处理
            tv.setMovementMethod(io.noties.markwon.ext.tables.TableAwareMovementMethod.wrap(
                    android.text.method.LinkMovementMethod.getInstance()));
        };
        ///  空状态欢迎卡片（图标 + 标题 + 副标题 + 浅色背景）
        chatAdapter.agentWelcomeCardFactory = this::createExampleCard;

        chatAdapter.setOnItemClickListener((v, position) -> {
            // The click position can be stale after the list changes, so it is bounds-checked.
            // Only type 0 messages respond, and they open just the first attachment.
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
            // Clicks with null or empty content are ignored for every action type.
            if (data == null || data.content == null || data.content.isEmpty()) return;
            if (data.actionType == ActionType.CONTRACT_REVIEW) {
                ContractReviewPanel.show(this, data.content);
            } else if (data.actionType == ActionType.DESENSITIZATION) {
                DesensitizationPanel.show(this, data.content);
            } else if (data.actionType == ActionType.EBD) {
                try {
                    String title = "要素式文书"; /// 默认标题
                    // A parse failure or a missing doc_name keeps the default title. The raw
                    // content is still passed on as data_structure.
                    try {
                        JSONObject meta = JSON.parseObject(data.content);
                        if (meta != null && meta.getString("doc_name") != null && !meta.getString("doc_name").isEmpty()) {
                            title = meta.getString("doc_name");
                        }
                    } catch (Exception ignore) {
                    }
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
                try {
                    JSONObject meta = JSON.parseObject(data.content);
                    String calcId = meta != null ? meta.getString("calc_id") : null;
                    // calc_id is required. calc_name falls back to a default, and prefill falls
                    // back to an empty string so the extra is never null.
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
                // Export does file I/O, so it runs on a new thread. Opening the result is posted
                // back to the UI thread.
                new Thread(() -> {
                    try {
                        JSONObject obj = JSON.parseObject(data.content);
                        // Both title and content must be present and non-null; otherwise nothing
                        // is written and an info toast is shown.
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

        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        // Stacking from the end anchors items at the bottom, so a short conversation sits near the
        // input.
        lm.setStackFromEnd(true);
        chatRcv.setLayoutManager(lm);
        chatRcv.setAdapter(chatAdapter);
        // With no item animator, in-place updates redraw without change animations.
        chatRcv.setItemAnimator(null);

        historyAdapter = new HistoryAdapter();
        LinearLayoutManager historyLm = new LinearLayoutManager(getContext());
        historyRcv.setLayoutManager(historyLm);
        historyRcv.setAdapter(historyAdapter);
        historySearchEt = view.findViewById(R.id.agent_history_search_et);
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
                // Loading is requested only when the last fully visible row is within three of the
                // end and is a session object rather than a group header. With fewer than three
                // rows, any visible row qualifies.
                int last = historyLm.findLastCompletelyVisibleItemPosition();
                if (last >= 0 && last >= historyAdapter.displayItems.size() - 3
                        && historyAdapter.displayItems.get(last) instanceof JSONObject) {
                    // This can fire on every scroll event while inside that zone, so
                    // loadSessionList must tolerate repeated calls.
                    loadSessionList(false);
                }
            }
        });

        view.findViewById(R.id.agent_menu_fab).setOnClickListener(v -> {
            drawer.openDrawer(GravityCompat.START);
            loadSessionList(true);
        });
        view.findViewById(R.id.agent_new_chat_bt).setOnClickListener(v -> startNewSession());

        sendBt.setOnClickListener(v -> {
            // While a run is active the send button acts as stop. The shared flag is set before
            // the interrupt, so the worker sees stopRequested as soon as it wakes.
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

        inputEt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void onTextChanged(CharSequence s, int a, int b, int c) {
            }

            public void afterTextChanged(Editable e) {
                // While a run is active the button is in its stop role, so text edits leave its
                // state alone. The usage bars still update.
                if (!isAgentRunning) updateSendButtonState();
                updateUsageBars();
            }
        });

        refreshTokenPanel();
        addWelcomePage();

        //  键盘弹出时隐藏欢迎页，收起后恢复
        android.view.View rootView = view;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // The welcome view stays null until the adapter has built it, so early layout passes
            // do nothing.
            android.view.View welcome = ((GERecycleListAdapter) chatAdapter).agentWelcomeCardsView;
            if (welcome == null) return;
            android.graphics.Rect r = new android.graphics.Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            int screenH = rootView.getRootView().getHeight();
            // The keyboard counts as shown when the visible frame ends more than 15% of the root
            // height above the bottom. For example, with a root of 2400 px the threshold is 360
            // px, so r.bottom = 1500 leaves a 900 px gap and the welcome view is hidden.
            boolean keyboardVisible = (screenH - r.bottom) > screenH * 0.15;
            int target = keyboardVisible ? View.GONE : View.VISIBLE;
            // This listener runs on every layout pass, so visibility is only written when it
            // actually differs.
            if (welcome.getVisibility() != target) {
                welcome.setVisibility(target);
            }
        });
    }

    // ==================== 欢迎页 & 案例卡片 ====================

    private void addWelcomePage() {
        // This drops every message, including the current conversation's, and leaves only the
        // welcome item.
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
        android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;

        android.widget.LinearLayout card = new android.widget.LinearLayout(ctx);
        card.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        card.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // Density is truncated when converting dp to pixels. For example, 12 dp at density 2.75
        // gives 33 px.
        int hp = (int) (12 * density), vp = (int) (13 * density);
        card.setPadding(hp, vp, hp, vp);

        // 背景：取主色 8% 透明度
        int argb = Color.parseColor(color);
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        // Keeps the RGB of the theme color and forces alpha to 0x14 (20/255, about 8%). For
        // example, "#2563eb" becomes 0x142563EB. Any alpha given in an #AARRGGBB string is
        // dropped, and an unparsable color string makes Color.parseColor throw.
        bg.setColor((argb & 0x00FFFFFF) | 0x14000000);          // alpha=0x14 (8%)
        bg.setCornerRadius(12 * density);
        card.setBackground(bg);

        // 图标框
        android.widget.ImageView iconTv = new android.widget.ImageView(ctx);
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
        // A long description is cut to one line with an ellipsis, so every card keeps the same
        // height.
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

        card.setOnClickListener(v -> applyExample(title, prompt, filePaths));
        return card;
    }

    /**
     * 欢迎卡片图标
     */
    private int welcomeIconRes(String title) {
        // Unknown titles fall back to the document icon. A null title throws, because a switch on
        // a String dereferences it.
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
        // The prompt must be non-null; the cursor is placed at its end.
        inputEt.setText(prompt);
        inputEt.setSelection(prompt.length());
        // 清空已选文件及 OCR 状态
        selectedFiles.clear();
        selectedFilePaths.clear();
        ocrProcessingPaths.clear();
        ocrDonePaths.clear();
        if (filePaths != null && !filePaths.trim().isEmpty()) {
            // Names are split on '|'. Blank entries are skipped, and files that fail to copy or do
            // not exist are left out silently.
            for (String name : filePaths.split("\\|")) {
                name = name.trim();
                if (name.isEmpty()) continue;
                File f = copyAssetDemoToCache(name);
                if (f != null && f.exists()) {
                    addFileToSelection(f);
                }
            }
        }
        // The chips are rebuilt before OCR starts, so every selected file already has a chip by
        // then.
        refreshFileChips();
        startOcrForFiles();
        updateSendButtonState();
    }

    private static final int ASR_CANCEL_THRESHOLD_DP = 100;
    private float asrStartY;

}
