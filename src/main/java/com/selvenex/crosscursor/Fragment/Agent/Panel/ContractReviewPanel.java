/*
 * Shows a bottom-sheet dialog that reviews a .docx contract with language models and lets the user
 * accept, edit, polish and export the suggested changes. Control runs from show to open, which
 * loads the knowledge assets and then either restores a cached result or extracts paragraphs.
 * After that, showAnalyzeState asks a model for the parties and contract type, and showConfigView
 * collects the review settings. Next, runReviewChunks reviews the paragraph chunks in order and
 * merges their risks, and showResultView renders them as editable cards. Results are kept in
 * static fields shared by every panel instance and mirrored to a disk cache keyed by absolute path
 * and last-modified time. Model calls run on background threads and post UI work through runUi.
 */
package com.selvenex.crosscursor.Fragment.Agent.Panel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Bean.ContractReview.ClassificationResult;
import com.selvenex.crosscursor.Agent.Bean.ContractReview.ContractKnowledgeInfo;
import com.selvenex.crosscursor.Agent.Bean.ContractReview.ReviewSettings;
import com.selvenex.crosscursor.Agent.Bean.ContractReview.RiskItem;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.ContractReview.ContractAnalyzeAgent;
import com.selvenex.crosscursor.Agent.LLM.ContractReview.ContractPolishAgent;
import com.selvenex.crosscursor.Agent.LLM.ContractReview.ContractReviewAgent;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawSearchTools;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.AgentPanelResultCache;
import com.selvenex.crosscursor.Helper.DocxParagraphHelper;
import com.selvenex.crosscursor.Helper.IconHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.service.AiServices;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能合同审查面板。
 *
 * <p>审查结果保存在 {@code static} 字段中，跨多个 panel 实例共享，并同时写入磁盘缓存。
 * 每次打开对话框时，如果当前文件的「绝对路径 + 最后修改时间」与缓存标识匹配，
 * 则直接用缓存（包括原文段落映射）跳过重新分析/审查；否则重新走完整流程。</p>
 */
public class ContractReviewPanel {

    /** 缓存命中标识：「文件绝对路径 + 最后修改时间」双键定位。 */
    private static String cachedReviewFile = null;
    /**
     * Paired with cachedReviewFile. A file saved again after review gets a new lastModified value,
     * so it misses the cache even though its path is unchanged.
     */
    private static long cachedReviewModified = 0L;
    /**
     * Paragraph, body-index and table-id maps captured with the risks. On a hit they are reused
     * instead of re-extracting the document, so risk ids keep pointing at the same paragraph keys.
     */
    private static DocxParagraphHelper.DocxContent cachedContent = null;
    /**
     * The list is copied both when it is saved and when it is restored, so adding or removing
     * items in a panel does not change it. The RiskItem objects inside are still the same
     * instances.
     */
    private static List<RiskItem> cachedRiskItems = null;

    /**
     * Caps how many risks one chunk's model response may contribute. truncateRisks keeps the
     * highest levels first and breaks ties by paragraph id.
     */
    private static final int MAX_RISKS_PER_CHUNK = 10;

    /**
     * Every view, toast target and requireActivity call goes through this fragment. It must be
     * attached when the panel is built and while the UI is updated.
     */
    private final Fragment host;
    private final File file;
    /**
     * Created in the constructor and owned by this panel instance. Dismissing it triggers
     * saveResultCache through the listener registered in open.
     */
    private final Dialog dialog;

    /**
     * Filled either by the load thread or from cachedContent. Every later step reads paragraphs
     * and tableIds from it, so nothing after open may run before it is set.
     */
    private DocxParagraphHelper.DocxContent content;
    /**
     * Filled from assets on each open. It supplies the labels of the type dropdown and the
     * knowledge text matched by exact name when review starts.
     */
    private List<ContractKnowledgeInfo> knowledgeList = new ArrayList<>();
    /**
     * Numbered catalog of knowledge names and scopes built by loadKnowledgeFiles and sent to the
     * analyzer model as its category list.
     */
    private String categories = "";
    /**
     * Replaced with a new list when review starts or a cache entry is restored. It then grows
     * through mergeRisks, and the card buttons change its items in place.
     */
    private List<RiskItem> riskItems = new ArrayList<>();
    /**
     * Selects the visible tab: 0 shows high-risk items, and any other value shows medium-risk
     * items.
     */
    private int currentTab = 0;
    /** 当前面板中是否已产出风险结果（用于判断回写 {@link #cachedRiskItems}）。 */
    private boolean resultValid = false;

    /**
     * Body container that each state screen (analyze, config, review, results) clears and refills.
     */
    private LinearLayout bodyLay;
    /**
     * Stays null until showResultView creates it. renderRiskCards returns early while it is null.
     */
    private LinearLayout riskListLay;
    private ProgressBar progress;
    private TextView statusTv;
    private EditText suggestionEditRef;
    private TextView highTabTv;
    private TextView mediumTabTv;

    /**
     * Private, so instances come only from show. requireActivity throws if the fragment has no
     * activity, which show checks beforehand.
     */
    private ContractReviewPanel(Fragment host, File file) {
        this.host = host;
        this.file = file;
        this.dialog = new Dialog(host.requireActivity());
    }

    // ------------------------------------------------------------------
    // 入口 + 串行执行：解析 → 分析 → 配置 → 分段审查 → 渲染结果
    // ------------------------------------------------------------------

    public static void show(Fragment host, String filePath) {
        // Returns silently when no live activity exists, which protects the constructor's
        // requireActivity call.
        if (host.getActivity() == null || host.getActivity().isFinishing()) return;
        File f = new File(filePath);
        if (!f.exists()) {
            ReApp.showToast("合同文件不存在：" + f.getName(), ToastType.Err);
            return;
        }
        // The extension check is case-insensitive, so a file named "A.DOCX" is accepted.
        if (!f.getName().toLowerCase().endsWith(".docx")) {
            ReApp.showToast("合同审查仅支持 .docx 文件", ToastType.Err);
            return;
        }
        new ContractReviewPanel(host, f).open();
    }

    private void open() {
        Context ctx = host.requireActivity();
        // Screen density used by dp() for every size below. For example, dp(16, 2.0f) gives 32
        // pixels.
        float d = ctx.getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_panel_sheet);

        // 顶部 header
        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(16, d), dp(14, d), dp(8, d), dp(10, d));
        TextView title = text(ctx, "智能合同审查", 16, Color.parseColor("#0f172a"), true);
        title.setCompoundDrawables(IconHelper.icon(ctx, R.drawable.ic_panel_contract, 20), null, null, null);
        title.setCompoundDrawablePadding(dp(8, d));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        title.setLayoutParams(tlp);
        header.addView(title);
        TextView closeBtn = text(ctx, "✕", 15, Color.parseColor("#6b7280"), false);
        closeBtn.setPadding(dp(12, d), dp(6, d), dp(12, d), dp(6, d));
        // Dismissing here fires the dismiss listener, so closing with the cross still saves any
        // valid result.
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        header.addView(closeBtn);
        root.addView(header);

        statusTv = text(ctx, "正在加载合同文件...", 12, Color.parseColor("#6366f1"), false);
        statusTv.setPadding(dp(16, d), 0, dp(16, d), dp(8, d));
        root.addView(statusTv);

        progress = new ProgressBar(ctx);
        progress.setIndeterminate(true);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(dp(26, d), dp(26, d));
        plp.gravity = Gravity.START;
        plp.setMargins(dp(16, d), 0, 0, dp(6, d));
        progress.setLayoutParams(plp);
        progress.getIndeterminateDrawable().mutate()
            .setColorFilter(Color.parseColor("#6366f1"), PorterDuff.Mode.SRC_IN);
        root.addView(progress);

        bodyLay = new LinearLayout(ctx);
        bodyLay.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with weight 1 makes the body fill whatever space the header, status line
        // and spinner leave inside the window.
        root.addView(bodyLay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        dialog.setContentView(root);
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
            // The window takes 92% of the screen height. For example, a 2000-pixel screen gives a
            // 1840-pixel sheet anchored to the bottom.
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT, (int) (screenH * 0.92));
            win.setGravity(Gravity.BOTTOM);
            win.setWindowAnimations(android.R.style.Animation_InputMethod);
        }
        dialog.show();

        // 关闭对话框时把当前面板的风险列表写回静态缓存。
        dialog.setOnDismissListener(d2 -> saveResultCache());

        // 异步执行（避免阻塞 UI）：先判断缓存命中再决定是否重新分析/审查
        new Thread(() -> {
            try {
                // Knowledge is loaded even on a cache hit, because the result view's retry button
                // opens the config view, which needs knowledgeList for the type dropdown.
                loadKnowledgeFiles(ctx);

                // 静态缓存未命中时尝试从磁盘缓存恢复
                if (!isStaticCacheHit()) {
                    // The disk entry fills the static fields only when its stored modified time
                    // matches the file, so the second hit check below makes the final decision.
                    loadDiskCacheToStatic();
                }
                // 缓存命中：直接复用风险结果（界定到当前精确文件）
                if (isStaticCacheHit()) {
                    content = cachedContent;
                    // A copy is taken so merges and removals in this panel do not reach the cached
                    // list until saveResultCache copies it back.
                    riskItems = new ArrayList<>(cachedRiskItems);
                    resultValid = true;
                    runUi(() -> {
                        progress.setVisibility(View.GONE);
                        statusTv.setText("已恢复上次审查结果：" + file.getName()
                            + "（" + riskItems.size() + " 个风险点）");
                        showResultView();
                    });
                    return;
                }

                // Extraction runs on this worker thread. Any exception it throws lands in the
                // catch below and leaves the body empty.
                content = DocxParagraphHelper.extractDocx(file);
                runUi(() -> {
                    progress.setVisibility(View.GONE);
                    statusTv.setText("已加载：" + file.getName() + "（" + content.paragraphs.size() + " 个段落）");
                    showAnalyzeState();
                });
            } catch (Exception e) {
                // This catch also covers a failure while listing the knowledge assets, so a bad
                // asset folder stops the panel before any analysis.
                e.printStackTrace();
                runUi(() -> {
                    progress.setVisibility(View.GONE);
                    statusTv.setText("合同文件加载失败：" + e.getMessage());
                    ReApp.showToast("合同文件加载失败：" + e.getMessage(), ToastType.Err);
                });
            }
        }, "ContractReview-Load").start();
    }

    // ------------------------------------------------------------------
    // 审查结果缓存工具（跨 Panel 实例共享，静态字段）
    // ------------------------------------------------------------------

    /**
     * 关闭面板时把当前 riskItems 写回静态缓存，让下一次打开同一文件能够直接恢复。
     * 只在「分析/审查 已产出结果」时回写，避免用空结果覆盖已有缓存。
     */
    private void saveResultCache() {
        // Called both on dismiss and when a review finishes, so the same data may be written
        // twice. An empty or unfinished result never replaces the cache.
        if (!resultValid || content == null || riskItems.isEmpty()) return;
        // Path and lastModified are read at save time. If the file changes before the next open,
        // the key no longer matches and a full review runs.
        cachedReviewFile = file.getAbsolutePath();
        cachedReviewModified = file.lastModified();
        cachedContent = content;
        cachedRiskItems = new ArrayList<>(riskItems);
        saveResultCacheToDisk();
    }

    /** 当前 file 是否命中静态缓存（绝对路径 + 最后修改时间完全一致）。 */
    private boolean isStaticCacheHit() {
        // A hit needs all five conditions: same path, same modified time, cached content present,
        // and a non-null, non-empty risk list. An empty list counts as a miss.
        return cachedReviewFile != null
            && cachedReviewFile.equals(file.getAbsolutePath())
            && cachedReviewModified == file.lastModified()
            && cachedContent != null
            && cachedRiskItems != null && !cachedRiskItems.isEmpty();
    }

    /**
     * 静态缓存未命中时，尝试从磁盘缓存恢复并回填静态字段。
     * 恢复完成后即可直接进入 showResultView。
     */
    private void loadDiskCacheToStatic() {
        try {
            // Entries are looked up by the "contract_review" namespace plus the absolute path. A
            // null result means nothing has been stored.
            JSONObject cached = AgentPanelResultCache.read("contract_review", file.getAbsolutePath());
            // getLongValue yields 0 for a missing key. An entry whose modified time differs from
            // the file's is ignored and left on disk as it is.
            if (cached == null || cached.getLongValue("modified") != file.lastModified()) return;

            JSONArray arr = cached.getJSONArray("riskItems");
            if (arr == null || arr.isEmpty()) return;

            // 恢复 DocxContent（含段落映射、表格映射等，Markdown 表格格式检测依赖 tableIds）
            DocxParagraphHelper.DocxContent restored = new DocxParagraphHelper.DocxContent();
            JSONObject paraMap = cached.getJSONObject("paragraphs");
            if (paraMap != null) {
                // Keys are sorted as integers before insertion, so the restored map iterates in
                // numeric paragraph order, for example 2 before 10, whatever order the JSON keys
                // come back in.
                List<Integer> keys = new ArrayList<>();
                for (String k : paraMap.keySet()) {
                    // Keys that are not integers are skipped silently rather than failing the
                    // whole restore.
                    try { keys.add(Integer.parseInt(k)); } catch (NumberFormatException ignored) {}
                }
                Collections.sort(keys);
                for (int id : keys) {
                    restored.paragraphs.put(id, paraMap.getString(String.valueOf(id)));
                }
            }
            JSONObject bodyMap = cached.getJSONObject("bodyIndexes");
            if (bodyMap != null) {
                for (String k : bodyMap.keySet()) {
                    try { restored.bodyIndexes.put(Integer.parseInt(k), bodyMap.getInteger(k)); } catch (NumberFormatException ignored) {}
                }
            }
            // Restoring tableIds lets buildChunkJson, isTableRisk and the contrast rules treat
            // table paragraphs the same way as before the restart.
            JSONArray tableArr = cached.getJSONArray("tableIds");
            if (tableArr != null) {
                for (int i = 0; i < tableArr.size(); i++) restored.tableIds.add(tableArr.getInteger(i));
            }

            List<RiskItem> restoredRisks = new ArrayList<>();
            for (int i = 0; i < arr.size(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                if (obj == null) continue;
                RiskItem r = new RiskItem();
                // Only the persisted fields are read. Flags such as editing and contrastMode are
                // not stored, so restored items start with their defaults. A missing id reads as
                // 0.
                r.id = obj.getIntValue("id");
                r.riskLevel = obj.getString("riskLevel");
                r.riskDescription = obj.getString("riskDescription");
                r.suggestion = obj.getString("suggestion");
                r.suggestionTip = obj.getString("suggestionTip");
                r.matchText = obj.getString("matchText");
                r.replaced = obj.getBooleanValue("replaced");
                r.actionType = obj.getString("actionType");
                restoredRisks.add(r);
            }
            // The static fields change only when both the paragraphs and the risks are non-empty.
            // Otherwise the later hit check misses and a fresh extraction runs.
            if (!restored.paragraphs.isEmpty() && !restoredRisks.isEmpty()) {
                cachedReviewFile = file.getAbsolutePath();
                cachedReviewModified = file.lastModified();
                cachedContent = restored;
                cachedRiskItems = restoredRisks;
            }
        } catch (Exception e) {
            // Any JSON or type error is only printed, and open falls through to extracting the
            // document again.
            e.printStackTrace();
        }
    }

    /** 异步把风险缓存持久化到磁盘，重启后仍可复用分析结果。 */
    private void saveResultCacheToDisk() {
        // Values are captured on the calling thread before the worker starts. The risk list is
        // copied so later merges cannot change what is written, while the content object itself is
        // shared.
        final String path = file.getAbsolutePath();
        final long modified = file.lastModified();
        final DocxParagraphHelper.DocxContent docSnapshot = content;
        final List<RiskItem> riskSnapshot = new ArrayList<>(riskItems);
        new Thread(() -> {
            try {
                // In fastjson, passing true makes an ordered JSONObject, so keys are written in
                // insertion order.
                JSONObject cached = new JSONObject(true);
                JSONObject paraMap = new JSONObject(true);
                for (Map.Entry<Integer, String> entry : docSnapshot.paragraphs.entrySet()) {
                    paraMap.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                JSONObject bodyMap = new JSONObject(true);
                for (Map.Entry<Integer, Integer> entry : docSnapshot.bodyIndexes.entrySet()) {
                    bodyMap.put(String.valueOf(entry.getKey()), entry.getValue());
                }
                JSONArray tableArr = new JSONArray();
                tableArr.addAll(docSnapshot.tableIds);
                JSONArray arr = new JSONArray();
                for (RiskItem r : riskSnapshot) {
                    JSONObject o = new JSONObject(true);
                    o.put("id", r.id);
                    o.put("riskLevel", r.riskLevel);
                    o.put("riskDescription", r.riskDescription);
                    o.put("suggestion", r.suggestion);
                    o.put("suggestionTip", r.suggestionTip);
                    o.put("matchText", r.matchText);
                    o.put("replaced", r.replaced);
                    o.put("actionType", r.actionType);
                    arr.add(o);
                }
                cached.put("path", path);
                cached.put("modified", modified);
                cached.put("paragraphs", paraMap);
                cached.put("bodyIndexes", bodyMap);
                cached.put("tableIds", tableArr);
                cached.put("riskItems", arr);
                // A failing write is only printed. The static cache already holds the same result
                // for the current process.
                AgentPanelResultCache.write("contract_review", path, cached);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "ContractReview-CacheSave").start();
    }

    // ------------------------------------------------------------------
    // 主体 / 类型分析（简化为：仅识别签订主体 + 合同类型）
    // ------------------------------------------------------------------

    private void showAnalyzeState() {
        // Runs on the UI thread and shows a waiting message. The model call runs on its own thread
        // and always ends in showConfigView, with or without a result.
        Activity activity = host.requireActivity();
        bodyLay.removeAllViews();
        statusTv.setText("正在分析合同主体与类型...");
        progress.setVisibility(View.VISIBLE);

        TextView wait = text(activity, "请稍候，AI正在识别签订主体与合同类型...", 13, Color.parseColor("#9ca3af"), false);
        wait.setGravity(Gravity.CENTER);
        wait.setPadding(dp(16, d()), 0, dp(16, d()), 0);
        bodyLay.addView(wait, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        new Thread(() -> {
            List<String> parties = new ArrayList<>();
            // This default label is what the config view receives when the model fails, returns an
            // empty type, or returns "OTHER".
            String contractType = "其他";
            try {
                // A new service is built on each call using the BASIC model tier, with no tools
                // attached.
                ContractAnalyzeAgent analyzer = AiServices.builder(ContractAnalyzeAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                    .build();
                // Only the first 3000 characters of the joined paragraph text are sent for party
                // and type detection.
                String analyzeInput = limit(fullText(), 3000);
                String result = analyzer.analyze(categories, analyzeInput);
                // parseAnalyzeResult turns unparsable output into an empty object. Then "parties"
                // is null and the type stays at its default, without an exception.
                JSONObject obj = parseAnalyzeResult(result);
                JSONArray arr = obj.getJSONArray("parties");
                if (arr != null) {
                    for (int i = 0; i < arr.size(); i++) {
                        String p = arr.getString(i);
                        if (p != null && !p.trim().isEmpty()) parties.add(p.trim());
                    }
                }
                String ct = obj.getString("contractType");
                // "OTHER" is matched case-insensitively. A type that is not a dropdown label is
                // later replaced with "其他" by showConfigView.
                if (ct != null && !ct.trim().isEmpty() && !"OTHER".equalsIgnoreCase(ct)) contractType = ct.trim();
            } catch (Exception e) {
                e.printStackTrace();
                ReApp.debug("合同主体/类型分析失败: " + e.getMessage());
                // After a failure the flow still continues to the config view with an empty party
                // list, so the user can set everything by hand.
                ReApp.showToast("合同主体/类型自动分析失败，请在下方手动选择", ToastType.Err);
            }
            final List<String> finalParties = parties;
            final String finalType = contractType;
            runUi(() -> showConfigView(finalParties, finalType));
        }, "ContractReview-Analyze").start();
    }

    /**
     * Joins every paragraph value in map order, each followed by a newline, including blank
     * paragraphs. The analyzer and the preview both cut this text with limit.
     */
    private String fullText() {
        StringBuilder sb = new StringBuilder();
        for (String v : content.paragraphs.values()) sb.append(v).append("\n");
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // 配置页：原文预览（展开式）+ 主体 + 审查态度 + 审查注意要点 + 合同类型（下拉可调整，默认值为 AI 自动匹配结果）
    // ------------------------------------------------------------------

    private void showConfigView(List<String> parties, String contractTypeName) {
        // Reached from the analyzer with detected values, and from the result view's retry button
        // with an empty party list and "其他".
        Activity activity = host.requireActivity();
        float d = d();
        progress.setVisibility(View.GONE);
        statusTv.setText("已完成主体识别，请确认审查配置");
        bodyLay.removeAllViews();

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout inner = new LinearLayout(activity);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(14, d), dp(8, d), dp(14, d), dp(14, d));
        scrollView.addView(inner);
        bodyLay.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ---------- 原文预览（折叠式，点击展开/收起）----------
        LinearLayout previewCard = card(activity, inner);
        final TextView previewHint = text(activity, "原文预览 ▸", 13, Color.parseColor("#374151"), true);
        previewCard.addView(previewHint);
        // The preview shows at most 6000 characters and starts hidden. The header text toggles it.
        final TextView previewBodyTv = text(activity, limit(fullText(), 6000), 12, Color.parseColor("#4b5563"), false);
        previewBodyTv.setBackgroundColor(Color.parseColor("#f8fafc"));
        previewBodyTv.setPadding(dp(10, d), dp(8, d), dp(10, d), dp(8, d));
        previewBodyTv.setVisibility(View.GONE);
        previewCard.addView(previewBodyTv);
        // State that lambdas change is held in one-element arrays, because captured locals must be
        // effectively final.
        final boolean[] previewExpanded = {false};
        previewHint.setOnClickListener(v -> {
            previewExpanded[0] = !previewExpanded[0];
            previewBodyTv.setVisibility(previewExpanded[0] ? View.VISIBLE : View.GONE);
            previewHint.setText(previewExpanded[0] ? "原文预览 ▾" : "原文预览 ▸");
        });

        // ---------- 审查立场（自动填入，可自由编辑）----------
        LinearLayout partyCard = card(activity, inner);
        partyCard.addView(text(activity, "识别到的签订主体（点击选择审查立场）：", 13, Color.parseColor("#0f172a"), true));
        LinearLayout partyRow = new LinearLayout(activity);
        partyRow.setOrientation(LinearLayout.VERTICAL);
        partyCard.addView(partyRow);
        if (parties == null || parties.isEmpty()) {
            partyRow.addView(text(activity, "未识别到主体，可在下方手动填写审查立场", 12, Color.parseColor("#94a3b8"), false));
        }
        partyCard.addView(sectionLabel(activity, "审查立场说明："));
        final EditText perspectiveEdit = input(activity, "请输入审查立场（如：站在甲方立场进行审查，维护甲方利益）");
        // 默认填入第一方主体的立场文本
        String defaultPerspective = (parties != null && !parties.isEmpty())
            ? "站在" + parties.get(0) + "立场进行审查，维护其利益"
            : "站在甲方立场进行审查，维护甲方利益";
        perspectiveEdit.setText(defaultPerspective);
        partyCard.addView(perspectiveEdit);
        partyCard.addView(hint(activity, "说明：点击主体标签会自动填入对应审查立场；留空则表示不限制立场，由AI自主判断"));
        // Each party chip overwrites the stance field with that party's stance text instead of
        // appending to it.
        for (String p : (parties != null ? parties : new ArrayList<String>())) {
            TextView chip = pill(activity, p, "#E0F0FF", "#87CEEB", Color.parseColor("#1e6091"));
            final String fp = p;
            chip.setOnClickListener(v -> perspectiveEdit.setText("站在" + fp + "立场进行审查，维护其利益"));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.setMargins(0, dp(4, d), 0, 0);
            partyRow.addView(chip, clp);
        }

        // ---------- 审查态度 ----------
        LinearLayout attitudeCard = card(activity, inner);
        attitudeCard.addView(sectionLabel(activity, "审查态度："));
        // Starts at the option that the loop below leaves in the selected style. The Start button
        // reads this value.
        final String[] selectedAttitude = {"均势"};
        LinearLayout attitudeRow = new LinearLayout(activity);
        attitudeRow.setOrientation(LinearLayout.HORIZONTAL);
        attitudeCard.addView(attitudeRow);
        final TextView[] attitudeChips = new TextView[3];
        String[] attitudeOptions = {"强势", "均势", "弱势"};
        for (int i = 0; i < attitudeOptions.length; i++) {
            final int idx = i;
            // Every chip starts in the selected style, and the loop restyles every option except
            // the default as unselected.
            TextView chip = pill(activity, attitudeOptions[i], "#6366f1", "#6366f1", Color.WHITE);
            if (!attitudeOptions[i].equals(selectedAttitude[0])) {
                // 默认选中"均势"，其他两个设为未选中样式
                chip.setTextColor(Color.parseColor("#4b5563"));
                chip.setBackgroundResource(R.drawable.bg_panel_pill_unselected);
            }
            // A click restyles all three chips. attitudeChips is fully filled before any click can
            // happen, because the loop finishes while the view is built.
            chip.setOnClickListener(v -> {
                selectedAttitude[0] = attitudeOptions[idx];
                for (int j = 0; j < attitudeOptions.length; j++) {
                    if (attitudeOptions[j].equals(selectedAttitude[0])) {
                        attitudeChips[j].setTextColor(Color.WHITE);
                        attitudeChips[j].setBackgroundResource(R.drawable.bg_panel_pill_selected);
                    } else {
                        attitudeChips[j].setTextColor(Color.parseColor("#4b5563"));
                        attitudeChips[j].setBackgroundResource(R.drawable.bg_panel_pill_unselected);
                    }
                }
            });
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            clp.setMargins(0, 0, dp(8, d), 0);
            attitudeRow.addView(chip, clp);
            attitudeChips[i] = chip;
        }
        attitudeCard.addView(hint(activity, "说明：强势代表少让利，均势代表公平，弱势代表多让利"));

        // ---------- 审查注意要点 ----------
        LinearLayout notesCard = card(activity, inner);
        notesCard.addView(sectionLabel(activity, "审查注意要点："));
        final EditText notesEdit = input(activity, "请输入需要特别注意的事项（选填）");
        // The default non-empty text means buildReviewPrompt always includes a key-points line
        // unless the user clears the field.
        notesEdit.setText("无");
        notesCard.addView(notesEdit);

        // ---------- 合同类型：AI 分析出的候选根据模型返回匹配到下拉选项（默认选中），可手动调整 ----------
        LinearLayout typeCard = card(activity, inner);
        typeCard.addView(sectionLabel(activity, "选择合同类型："));

        // 构建下拉选项（仍保留「其他」，即按通用审查）
        List<String> typeLabels = new ArrayList<>();
        // "其他" is at index 0, so falling back to position 0 means a generic review. Knowledge
        // names follow in sorted file order.
        typeLabels.add("其他");
        for (ContractKnowledgeInfo ki : knowledgeList) typeLabels.add(ki.name);

        // 搜索框：方便用户快速过滤下拉选项，挑到匹配的直接点选即可
        EditText searchEdit = input(activity, "输入关键字快速过滤合同类型（如：租赁、劳动）");
        searchEdit.setMinLines(1);
        searchEdit.setMaxLines(1);
        searchEdit.setGravity(Gravity.CENTER_VERTICAL);
        typeCard.addView(searchEdit);

        // 可过滤的下拉：用一份过滤后的 label 列表作为适配器数据源
        final List<String> filteredLabels = new ArrayList<>(typeLabels);
        Spinner spinner = new Spinner(activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity,
            android.R.layout.simple_spinner_item, filteredLabels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Seeded with the detected type only when it is one of the labels, so a type the model
        // invents becomes "其他".
        final String[] selectedType = {typeLabels.contains(contractTypeName) ? contractTypeName : "其他"};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The bounds check guards against a position from before the list was filtered
                // down.
                if (position >= 0 && position < filteredLabels.size()) {
                    selectedType[0] = filteredLabels.get(position);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // 默认选中 AI 分析命中的类型
        int idx = typeLabels.indexOf(contractTypeName);
        spinner.setSelection(idx < 0 ? 0 : idx);
        typeCard.addView(spinner);

        // 关键字过滤：输入即时匹配；当前已选类型若在结果中，下拉会自动定位到它
        searchEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // Matching is a case-insensitive substring test. An empty keyword restores every
                // label.
                String keyword = s.toString().trim().toLowerCase();
                filteredLabels.clear();
                for (String t : typeLabels) {
                    if (keyword.isEmpty() || t.toLowerCase().contains(keyword)) filteredLabels.add(t);
                }
                adapter.notifyDataSetChanged();
                // After filtering, the spinner points at the current type if it is still visible,
                // and otherwise at position 0, whose entry becomes the type. The listener does not
                // fire when the position stays 0, so the type is set here as well.
                int s2 = filteredLabels.indexOf(selectedType[0]);
                // When no label matches, filteredLabels is empty, the dropdown shows nothing, and
                // selectedType keeps its previous value.
                spinner.setSelection(Math.max(0, s2));
                if (s2 < 0 && !filteredLabels.isEmpty()) selectedType[0] = filteredLabels.get(0);
            }
        });
        typeCard.addView(hint(activity, "说明：已根据合同内容自动识别类型，可在检索框输入关键字快速定位，也可在下拉框手动调整；选\"其他\"则按通用审查（不使用知识库）"));

        // ---------- 操作按钮 ----------
        Button startBtn = primaryButton(activity, "确认并开始审查");
        startBtn.setOnClickListener(v -> {
            // An empty stance or empty notes are passed as they are, and buildReviewPrompt then
            // leaves that line out.
            String perspective = perspectiveEdit.getText().toString().trim();
            String keyNotes = notesEdit.getText().toString().trim();
            String typeLabel = selectedType[0];
            if (typeLabel == null || typeLabel.isEmpty()) typeLabel = "其他";
            // 找知识库内容
            String kbContent = "";
            // Knowledge text is matched by exact name. "其他" matches no entry, so kbContent stays
            // empty and the prompt asks for general expertise.
            for (ContractKnowledgeInfo ki : knowledgeList) {
                if (ki.name.equals(typeLabel)) { kbContent = ki.content; break; }
            }
            ReviewSettings settings = new ReviewSettings(perspective, selectedAttitude[0], keyNotes, typeLabel);
            runReviewChunks(new ClassificationResult(typeLabel, kbContent), settings);
        });
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(44, d));
        blp.setMargins(dp(14, d), dp(4, d), dp(14, d), dp(14, d));
        // The button is added to bodyLay below the scroll view, so it stays visible however long
        // the form is.
        bodyLay.addView(startBtn, blp);
    }

    /**
     * Starts on the UI thread by clearing the cache and showing a loading view. A worker then
     * reviews each chunk in order and merges its risks into riskItems before showing the results.
     */
    private void runReviewChunks(ClassificationResult chosen, ReviewSettings settings) {
        Activity activity = host.requireActivity();
        bodyLay.removeAllViews();
        progress.setVisibility(View.VISIBLE);
        // A new list receives the merges of every chunk in turn. The old cards' RiskItem objects
        // are not carried over.
        riskItems = new ArrayList<>();

        // 用新的风险数据替换当前面板结果，旧缓存先清掉，避免被错误命中。
        // 新分析完成后会在 saveResultCache() 中重新写入静态缓存。
        cachedReviewFile = null;
        cachedContent = null;
        cachedRiskItems = null;
        // With resultValid false, dismissing the dialog mid-review saves nothing until the worker
        // marks the result complete.
        resultValid = false;

        LinearLayout loadBox = new LinearLayout(activity);
        loadBox.setOrientation(LinearLayout.VERTICAL);
        loadBox.setGravity(Gravity.CENTER);
        ImageView botIcon = new ImageView(activity);
        botIcon.setImageResource(R.drawable.ic_review_loading_robot);
        LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(dp(44, d()), dp(44, d()));
        ilp.gravity = Gravity.CENTER_HORIZONTAL;
        botIcon.setLayoutParams(ilp);
        loadBox.addView(botIcon);
        TextView wait = text(activity, "分段审查中，请稍候...", 14, Color.parseColor("#4b5563"), true);
        wait.setGravity(Gravity.CENTER);
        wait.setPadding(0, dp(8, d()), 0, 0);
        loadBox.addView(wait);
        bodyLay.addView(loadBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        new Thread(() -> {
            try {
                // Each chunk is budgeted at 3000 estimated characters of prompt JSON. An empty
                // paragraph map gives no chunks and a finished review with 0 risks.
                List<LinkedHashMap<Integer, String>> chunks = splitParagraphMappingToChunks(content.paragraphs, 3000);
                for (int i = 0; i < chunks.size(); i++) {
                    final int idx = i;
                    final int total = chunks.size();
                    runUi(() -> statusTv.setText("正在审查合同（" + chosen.typeName + "） 第"
                        + (idx + 1) + "/" + total + "段 ..."));

                    String paragraphListStr = buildChunkJson(chunks.get(i));
                    // The first chunk gets no earlier findings. Each later chunk receives every
                    // risk merged so far, capped by formatRisksForPrompt.
                    String risksContext = (i == 0) ? null : formatRisksForPrompt(riskItems);
                    String prompt = buildReviewPrompt(paragraphListStr, chosen.matchedKnowledge, chosen.typeName, settings, risksContext);
                    List<RiskItem> chunkRisks = new ArrayList<>();
                    // Up to three attempts, where attempts 2 and 3 append strict JSON-format
                    // reminders. A call or parse exception triggers a retry.
                    for (int attempt = 0; attempt <= 2; attempt++) {
                        try {
                            String callPrompt = (attempt > 0)
                                ? prompt + "\n\n【重要提醒 - 重新输出】\n"
                                + "你上一次的输出无法被解析为合法 JSON。请严格按以下要求重新输出：\n"
                                + "1) 必须且只能输出一个标准 JSON 数组（以 [ 开头，以 ] 结尾），不要包含任何额外文字、解释或 Markdown 代码块标记；\n"
                                + "2) 数组中每个对象之间必须用英文逗号分隔；\n"
                                + "3) 数组末尾最后一个对象后面不能有逗号；\n"
                                + "4) 字符串值中如需引用双引号必须使用 \\\" 转义，禁止直接写原始双引号；\n"
                                + "5) 字符串值中如需换行必须用 \\n 转义；\n"
                                + "6) 所有键名必须用双引号包围。"
                                : prompt;
                            String response = callReviewAgent(callPrompt);
                            chunkRisks = parseReviewResult(response);
                            break;
                        } catch (Exception e) {
                            // After the third failure chunkRisks stays empty, so the chunk adds
                            // nothing and the loop moves to the next chunk.
                            if (attempt >= 2) {
                                ReApp.showToast("第" + (idx + 1) + "段审查结果解析失败", ToastType.Err);
                            }
                        }
                    }

                    // 去重合并：以 id+suggestionTip 为去重键；
                    // 未 replaced 的项用新结果更新，已 replaced 的项保持不变；matchText 为空时才用新值补上
                    mergeRisks(riskItems, chunkRisks);
                }

                runUi(() -> {
                    progress.setVisibility(View.GONE);
                    statusTv.setText("审查完成，发现 " + riskItems.size() + " 个风险点");
                    // Set on the UI thread before saving. If no risks were found, saveResultCache
                    // still skips the write because the list is empty.
                    resultValid = true;
                    // 已经有完整结果 → 立刻回写静态缓存，下次点开同一文件直接命中
                    saveResultCache();
                    showResultView();
                });
            } catch (Exception e) {
                e.printStackTrace();
                runUi(() -> {
                    progress.setVisibility(View.GONE);
                    statusTv.setText("审查失败: " + e.getMessage());
                    ReApp.showToast("审查失败：" + e.getMessage(), ToastType.Err);
                    showResultView();
                });
            }
        }, "ContractReview-Run").start();
    }

    /**
     * 将段落 id→text 按字符上限切成若干块（跳过空白段落）。
     */
    private List<LinkedHashMap<Integer, String>> splitParagraphMappingToChunks(LinkedHashMap<Integer, String> paragraphs, int maxChars) {
        // Fills a chunk until the next entry's estimate would exceed maxChars. A paragraph longer
        // than the budget still goes into a chunk of its own and is never split.
        List<LinkedHashMap<Integer, String>> result = new ArrayList<>();
        LinkedHashMap<Integer, String> current = new LinkedHashMap<>();
        int currentLen = 0;
        for (Map.Entry<Integer, String> entry : paragraphs.entrySet()) {
            String line = entry.getValue() == null ? "" : entry.getValue();
            if (DocxParagraphHelper.isBlankParagraph(line)) continue;
            // 每条目预估长度 = 段落文本 + id 的字符数 + JSON 包裹开销 ~ 10
            int entryLen = line.length() + String.valueOf(entry.getKey()).length() + 10;
            if (currentLen + entryLen > maxChars && !current.isEmpty()) {
                // A copy is added because current is cleared and reused for the next chunk.
                result.add(new LinkedHashMap<>(current));
                current.clear();
                currentLen = 0;
            }
            current.put(entry.getKey(), line);
            currentLen += entryLen;
        }
        if (!current.isEmpty()) result.add(current);
        return result;
    }

    /**
     * 将一个 chunk（id→text 映射）序列化为逐行的 JSON 对象字符串。
     * 表格段落（id 在 tableIds 中）额外附带 "type":"table"，供 AI 按表格规则审查。
     */
    private String buildChunkJson(LinkedHashMap<Integer, String> chunk) {
        // Emits one JSON object per line rather than a JSON array, matching the line format that
        // buildReviewPrompt describes to the model.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Integer, String> entry : chunk.entrySet()) {
            String raw = entry.getValue();
            if (raw == null || DocxParagraphHelper.isBlankParagraph(raw)) continue;
            // Table text is only escaped, so its Markdown rows survive as \n sequences. Other
            // paragraphs are first flattened to one line.
            if (content.tableIds.contains(entry.getKey())) {
                // 表格段落：保留 Markdown ，标记 type:table
                sb.append("{\"id\": ").append(entry.getKey()).append(", \"type\": \"table\", \"content\": \"")
                    .append(escapeJson(raw)).append("\"}\n");
            } else {
                String text = normalizeForPromptLine(raw);
                if (text.isEmpty()) continue;
                sb.append("{\"id\": ").append(entry.getKey()).append(", \"content\": \"")
                    .append(escapeJson(text)).append("\"}\n");
            }
        }
        // Trimming removes the trailing newline after the last object. An all-blank chunk yields
        // an empty string.
        return sb.toString().trim();
    }

    /** JSON 字符串值转义（反斜杠、双引号、换行、回车、制表符）。 */
    private String escapeJson(String text) {
        if (text == null) return "";
        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled. For example, a"b becomes a\"b. Other control characters pass through unchanged.
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    /** 把段落压成单行文本（换行/制表符转空格，竖线转全角，合并连续空白），供 prompt 使用。 */
    private String normalizeForPromptLine(String text) {
        if (text == null) return "";
        // Example: "A\n|  B" becomes "A |  B", then "A ｜  B", and finally "A ｜ B" after runs of
        // whitespace collapse.
        String s = text.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        if (s.isEmpty()) return "";
        s = s.replace("|", "｜");
        s = s.replaceAll("\\s{2,}", " ");
        return s;
    }

    /**
     * Builds the prompt in a fixed order: settings, reviewer role, knowledge, id rules with the
     * paragraph list, earlier findings, then the JSON-only instruction. Each setting line is left
     * out when it is null or empty.
     */
    private String buildReviewPrompt(String paragraphListStr, String kbContent, String typeName, ReviewSettings s, String previousRisks) {
        StringBuilder sb = new StringBuilder();
        // 合同审查附加上下文
        if (s.perspective != null && !s.perspective.isEmpty()) {
            sb.append("审查立场：").append(s.perspective).append("\n");
        }
        if (s.attitude != null && !s.attitude.isEmpty()) {
            sb.append("审查态度：").append(s.attitude).append("（强势代表少让利，均势代表公平，弱势代表多让利）\n");
        }
        if (s.keyPoints != null && !s.keyPoints.isEmpty()) {
            sb.append("审查注意要点：").append(s.keyPoints).append("\n");
        }
        // Both an empty type and "其他" get the generic reviewer role.
        if (typeName != null && !typeName.isEmpty() && !"其他".equals(typeName)) {
            sb.append("你是一个专业的").append(typeName).append("审查律师，请仔细审查以下合同文本，识别潜在的法律风险点。\n\n");
        } else {
            sb.append("你是一个专业的合同审查律师，请仔细审查以下合同文本，识别潜在的法律风险点。\n\n");
        }
        if (kbContent != null && !kbContent.isEmpty()) {
            sb.append("参考知识库（该知识内容也可能与待审查内容无关）：\n").append(kbContent).append("\n\n");
        } else {
            sb.append("注意：未匹配到相关知识库，请使用你的专业知识进行审查。\n\n");
        }
        sb.append("【重要】段落列表按原文顺序排列（id 从小到大即为原文顺序），请根据此顺序进行审查。\n")
            .append("【关键】下面每一条形如 {\"id\": <数字>, \"content\": \"...\"}：\n")
            .append("  - id 是**标识符**，仅用于在结果 JSON 中回填，绝非段落的章节编号、条款编号，**严禁**与 content 中出现的数字拼接。\n")
            .append("  - content 是该段落的完整原文，content 内部可能已经存在「第X条」「1、」等自带编号，\n")
            .append("    那是原文里的真实编号，与 id 没有任何关系。\n")
            .append("  - 部分条目带 \"type\": \"table\"，表示该条目是合同表格，content 为 Markdown 表格格式，\n")
            .append("    针对表格段落请遵守系统提示词中的「表格段落审查规则」（actionType 仅限替换/删除，suggestion 为完整 Markdown 表格）。\n")
            .append("段落列表：\n")
            .append(paragraphListStr)
            .append("\n\n");
        // previousRisks is null for the first chunk, and empty when no earlier risk has a
        // description, so the block is left out in both cases.
        if (previousRisks != null && !previousRisks.isEmpty()) {
            sb.append("以下是之前的审查结果（格式：序号.风险内容；请在继续审查时考虑这些已发现的风险，确保整体一致性和完整性）：\n")
                .append(previousRisks).append("\n\n");
        }
        sb.append("请只返回JSON数组，不要包含其他内容。");
        return sb.toString();
    }

    /**
     * 把已生成的风险列表（序号.风险内容）拼成字符串，提供给后续分块 prompt 作为参考上下文。
     * 总长度上限 10240 个字符。
     */
    private String formatRisksForPrompt(List<RiskItem> risks) {
        // Numbering counts only the lines that are kept, so items with empty descriptions leave no
        // gaps in the numbers.
        StringBuilder sb = new StringBuilder();
        int totalLen = 0;
        int idx = 1;
        for (RiskItem r : risks) {
            if (r == null) continue;
            String text = normalizeForPromptLine(r.riskDescription);
            if (text.isEmpty()) continue;
            String line = idx + "." + text + "\n";
            // The loop stops at the first line that would pass 10 × 1024 = 10240 characters, so
            // shorter lines after it are dropped too.
            if (totalLen + line.length() > 10 * 1024) break;
            sb.append(line);
            totalLen += line.length();
            idx++;
        }
        return sb.toString().trim();
    }

    /**
     * One run of characters from computeCharDiff, tagged as common, only in the original, or only
     * in the suggestion.
     */
    private static class DiffSegment {
        final int type; // 0=common, 1=deleted, 2=added
        final String text;
        DiffSegment(int type, String text) { this.type = type; this.text = text; }
    }

    /**
     * A new service with the ADVANCED model tier is built for every chunk attempt, with
     * LawSearchTools registered so the model can call its methods during review.
     */
    private String callReviewAgent(String userText) {
        // 高级模型审查，挂载 LawSearchTools 法条检索工具
        ContractReviewAgent agent = AiServices.builder(ContractReviewAgent.class)
            .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.ADVANCED))
            .tools(new LawSearchTools())
            .build();
        return agent.review(userText);
    }

    // ------------------------------------------------------------------
    // 审查结果解析、截断与合并
    // ------------------------------------------------------------------

    private List<RiskItem> parseReviewResult(String text) throws Exception {
        // Parses the model's array into RiskItems linked to paragraphs by id, then trims the list
        // to the per-chunk cap.
        List<RiskItem> list = new ArrayList<>();
        String trimmed = (text == null) ? "" : text.trim();
        String jsonStr = TextHelper.extractJsonFromResponse(trimmed);
        // Anything that is not an array throws, which sends runReviewChunks into its next retry.
        if (jsonStr == null || !jsonStr.startsWith("[")) {
            throw new RuntimeException("提取的JSON不是数组格式");
        }
        JSONArray array = JSONArray.parseArray(jsonStr);
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            RiskItem r = new RiskItem();
            // A missing id reads as 0. matchText is the paragraph text for that id, or null when
            // no paragraph has it.
            r.id = obj.getIntValue("id");
            r.riskLevel = obj.getString("riskLevel");
            r.riskDescription = obj.getString("riskDescription");
            r.actionType = obj.getString("actionType");
            r.suggestion = obj.getString("suggestion");
            r.suggestionTip = obj.getString("suggestionTip");
            // New findings always start as not accepted. mergeRisks keeps the flag of a matching
            // item that was already accepted.
            r.replaced = false;
            r.matchText = content.paragraphs.get(r.id);
            list.add(r);
        }
        return truncateRisks(list, MAX_RISKS_PER_CHUNK);
    }

    /**
     * A list at or under the cap is returned as the same instance. Otherwise a sorted copy keeps
     * the first max items.
     */
    private List<RiskItem> truncateRisks(List<RiskItem> risks, int max) {
        if (risks == null || risks.size() <= max) {
            return risks;
        }
        List<RiskItem> sorted = new ArrayList<>(risks);
        // Sorts by level rank and then ascending id. Example: with 12 items, every high item comes
        // first, then medium items by id, until 10 are kept.
        sorted.sort((a, b) -> {
            int ra = getRiskLevelValue(a != null ? a.riskLevel : null);
            int rb = getRiskLevelValue(b != null ? b.riskLevel : null);
            if (ra != rb) return Integer.compare(ra, rb);
            return Integer.compare(a != null ? a.id : Integer.MAX_VALUE, b != null ? b.id : Integer.MAX_VALUE);
        });
        return new ArrayList<>(sorted.subList(0, max));
    }

    /**
     * Maps 高, 中 and 低 to 0, 1 and 2. Any other or null level ranks 3, so it is dropped first when
     * truncating.
     */
    private int getRiskLevelValue(String riskLevel) {
        if ("高".equals(riskLevel)) return 0;
        if ("中".equals(riskLevel)) return 1;
        if ("低".equals(riskLevel)) return 2;
        return 3;
    }

    /**
     * Rebuilds target through an insertion-ordered map, so existing items keep their positions and
     * new keys are appended. Existing objects are updated in place, so their card state survives.
     */
    private void mergeRisks(List<RiskItem> target, List<RiskItem> incoming) {
        if (target == null || incoming == null || incoming.isEmpty()) {
            return;
        }
        Map<String, RiskItem> map = new LinkedHashMap<>();
        for (RiskItem r : target) {
            if (r == null) continue;
            String key = buildRiskKey(r);
            map.put(key, r);
        }
        for (RiskItem r : incoming) {
            if (r == null) continue;
            String key = buildRiskKey(r);
            RiskItem existing = map.get(key);
            if (existing == null) {
                map.put(key, r);
                continue;
            }
            // 合并逻辑：
            // 已 replaced 的项保留用户接受/已修改的内容，不再被覆盖；
            // 未处理的项（未 replaced）用新结果更新审查结论（风险等级/描述/建议/actionType）。
            // matchText 仅在旧值为空时用新值补上。
            if (!existing.replaced) {
                // Only items not yet accepted take the newer review conclusions.
                existing.riskLevel = r.riskLevel;
                existing.riskDescription = r.riskDescription;
                existing.actionType = r.actionType;
                existing.suggestion = r.suggestion;
                existing.suggestionTip = r.suggestionTip;
            }
            if (existing.matchText == null || existing.matchText.isEmpty()) {
                existing.matchText = r.matchText;
            }
        }
        // Duplicate keys already in target collapse to the last such item, kept at the first one's
        // position.
        target.clear();
        target.addAll(map.values());
    }

    /**
     * Example: id 5 with tip " 明确  期限 " gives the key "5|明确 期限". Different tips for the same
     * paragraph remain separate risks.
     */
    private String buildRiskKey(RiskItem r) {
        String tip = r.suggestionTip == null ? "" : r.suggestionTip.trim();
        tip = tip.replaceAll("\\s+", " ");
        return r.id + "|" + tip;
    }

    /**
     * Rebuilds the result screen with the two tabs, the retry action, the scrolling card list and
     * the export button. Items whose level is neither 高 nor 中 appear in neither tab.
     */
    private void showResultView() {
        Activity activity = host.requireActivity();
        float d = d();
        bodyLay.removeAllViews();

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(dp(14, d), dp(6, d), dp(14, d), dp(4, d));
        highTabTv = tabTv(activity, "高风险", 0);
        mediumTabTv = tabTv(activity, "中风险", 1);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        hlp.rightMargin = dp(8, d);
        tabs.addView(highTabTv, hlp);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        mlp.rightMargin = dp(8, d);
        tabs.addView(mediumTabTv, mlp);
        TextView retryBtn = text(activity, "重新审查", 13, Color.parseColor("#6366f1"), true);
        retryBtn.setPadding(dp(10, d), dp(8, d), dp(2, d), dp(8, d));
        // Retry keeps the current risks on screen state until Start is pressed. The parties are
        // not detected again.
        retryBtn.setOnClickListener(v -> showConfigView(java.util.Collections.emptyList(), "其他"));
        tabs.addView(retryBtn);
        bodyLay.addView(tabs);

        ScrollView sv = new ScrollView(activity);
        sv.setVerticalScrollBarEnabled(false);
        riskListLay = new LinearLayout(activity);
        riskListLay.setOrientation(LinearLayout.VERTICAL);
        riskListLay.setPadding(dp(14, d), dp(4, d), dp(14, d), dp(8, d));
        sv.addView(riskListLay);
        bodyLay.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        Button exportBtn = primaryButton(activity, "导出审查Word");
        exportBtn.setOnClickListener(v -> exportDocx());
        LinearLayout.LayoutParams explp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44, d));
        explp.setMargins(dp(14, d), dp(4, d), dp(14, d), dp(14, d));
        bodyLay.addView(exportBtn, explp);

        renderRiskCards();
    }

    /**
     * The label starts at (0). renderRiskCards writes the real counts and tab colors right after
     * the tabs are built.
     */
    private TextView tabTv(Context ctx, String label, int idx) {
        TextView tv = text(ctx, label + " (0)", 13, Color.parseColor("#4b5563"), true);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(8, d()), dp(8, d()), dp(8, d()), dp(8, d()));
        tv.setOnClickListener(v -> {
            currentTab = idx;
            renderRiskCards();
        });
        return tv;
    }

    /**
     * Rebuilds every card from a snapshot of riskItems. Card buttons change the RiskItem fields
     * and then call this method, so the card views hold no state of their own.
     */
    private void renderRiskCards() {
        if (riskListLay == null) return;
        Activity activity = host.requireActivity();
        float d = d();

        List<RiskItem> snapshot = new ArrayList<>(riskItems);
        List<RiskItem> high = new ArrayList<>();
        List<RiskItem> medium = new ArrayList<>();
        for (RiskItem r : snapshot) {
            if ("高".equals(r.riskLevel)) high.add(r);
            else if ("中".equals(r.riskLevel)) medium.add(r);
        }
        highTabTv.setText("高风险 (" + high.size() + ")");
        mediumTabTv.setText("中风险 (" + medium.size() + ")");

        // Only the active tab gets its colored style. The other tab is reset to the unselected
        // look on every render.
        if (currentTab == 0) {
            highTabTv.setTextColor(Color.parseColor("#ef4444"));
            highTabTv.setBackgroundResource(R.drawable.bg_panel_tab_high);
            mediumTabTv.setTextColor(Color.parseColor("#4b5563"));
            mediumTabTv.setBackgroundResource(R.drawable.bg_panel_tab_unselected);
        } else {
            mediumTabTv.setTextColor(Color.parseColor("#f59e0b"));
            mediumTabTv.setBackgroundResource(R.drawable.bg_panel_tab_medium);
            highTabTv.setTextColor(Color.parseColor("#4b5563"));
            highTabTv.setBackgroundResource(R.drawable.bg_panel_tab_unselected);
        }

        riskListLay.removeAllViews();
        List<RiskItem> list = currentTab == 0 ? high : medium;
        if (list.isEmpty()) {
            TextView empty = text(activity, "未发现风险点", 13, Color.parseColor("#9ca3af"), false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(40, d), 0, dp(40, d));
            riskListLay.addView(empty);
            return;
        }

        // Display numbers restart at 1 in each tab and do not match the paragraph ids.
        int seq = 1;
        for (RiskItem r : list) {
            View card = buildRiskCard(activity, d, r, seq++);
            riskListLay.addView(card);
        }
    }

    /**
     * The card's look follows the RiskItem flags replaced, editing and contrastMode. Each button
     * flips one of them and redraws the whole list.
     */
    private View buildRiskCard(Context ctx, float d, RiskItem r, int displaySeq) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_panel_card);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6, d), 0, dp(6, d));
        card.setPadding(dp(12, d), dp(10, d), dp(12, d), dp(12, d));
        card.setLayoutParams(lp);

        // A null action type is treated as empty, which shows "-" and uses the default pill
        // colors.
        String at = r.actionType == null ? "" : r.actionType;

        // 状态头部：序号、风险等级、操作类型、类型切换按钮、"已接受"标识
        LinearLayout statusRow = new LinearLayout(ctx);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(statusRow);

        // 序号（灰色）
        statusRow.addView(pill(ctx, String.valueOf(displaySeq), "#f1f3f4", "#f1f3f4", Color.parseColor("#607080")));
        statusRow.addView(space(d, 8));

        // Every level other than 高, including null, gets the amber styling.
        boolean highRisk = "高".equals(r.riskLevel);
        statusRow.addView(pill(ctx, r.riskLevel == null ? "?" : r.riskLevel,
            highRisk ? "#fee2e2" : "#fef3c7",
            highRisk ? "#fecaca" : "#fde68a",
            Color.parseColor(highRisk ? "#dc2626" : "#d97706")));
        statusRow.addView(space(d, 8));

        String pillFill;
        switch (at) {
            case "替换": pillFill = "#dde7f0"; break;
            case "删除": pillFill = "#f5dad8"; break;
            case "增加": pillFill = "#ebdcef"; break;
            default: pillFill = "#f1f3f4"; break;
        }
        int pillText = 0;
        switch (at) {
            case "替换": pillText = Color.parseColor("#5b7fa6"); break;
            case "删除": pillText = Color.parseColor("#b85a5a"); break;
            case "增加": pillText = Color.parseColor("#8a6da8"); break;
            default: pillText = Color.parseColor("#607080"); break;
        }
        statusRow.addView(pill(ctx, at.isEmpty() ? "-" : at, pillFill, pillFill, pillText));
        statusRow.addView(space(d, 6));

        // 翻转按钮（⇄）：替换 → 增加 → 删除 → 替换 循环切换
        TextView flipBtn = text(ctx, "⇄", 13, Color.parseColor("#6b7280"), true);
        flipBtn.setBackgroundResource(R.drawable.bg_panel_pill_unselected);
        flipBtn.setPadding(dp(8, d), dp(3, d), dp(8, d), dp(3, d));
        // Changing the action type clears acceptance and the contrast view. An unknown or empty
        // type counts as index 0, so the next one is "增加". For example, "替换" goes to "增加" and "删除"
        // goes to "替换".
        flipBtn.setOnClickListener(v -> {
            if (r.replaced) {
                r.replaced = false;
            }
            r.contrastMode = false;
            // 循环切换：替换 → 增加 → 删除 → 替换
            String[] actions = {"替换", "增加", "删除"};
            int cur = 0;
            for (int i = 0; i < actions.length; i++) {
                if (actions[i].equals(r.actionType)) { cur = i; break; }
            }
            cur = (cur + 1) % actions.length;
            r.actionType = actions[cur];
            renderRiskCards();
        });
        statusRow.addView(flipBtn);
        statusRow.addView(space(d, 6));

        // 已接受标识（绿色小标签）
        if (r.replaced) {
            statusRow.addView(pill(ctx, "已接受", "#dcfce7", "#bbf7d0", Color.parseColor("#16a34a")));
        }

        // ===== 相关原文（替换/增加操作的原文展示） =====
        View origin = buildOriginalBlock(ctx, d, r);
        if (origin != null) {
            card.addView(origin, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // 风险描述
        card.addView(sectionLabel(ctx, "风险描述"));
        card.addView(textBlock(ctx, r.riskDescription == null ? "" : r.riskDescription, Color.parseColor("#1f2937")));

        // 修改目的
        card.addView(sectionLabel(ctx, "修改目的"));
        card.addView(textBlock(ctx, r.suggestionTip == null ? "" : r.suggestionTip, Color.parseColor("#4b5563")));

        // ===== 修改后（可编辑）/ 差异对比视图 =====
        boolean canContrast = "替换".equals(at)
            && !isTableRisk(r)
            && r.matchText != null && !r.matchText.isEmpty()
            && r.suggestion != null && !r.suggestion.isEmpty();
        // Clearing the flag keeps a stale true from showing a diff if the card later becomes
        // eligible again.
        if (!canContrast) r.contrastMode = false;

        LinearLayout.LayoutParams modLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        modLp.setMargins(0, dp(6, d), 0, 0);

        if (r.contrastMode && canContrast) {
            // 绿色描边 + 浅绿底色 + 删除线/红色标注差异
            View diffBlock = buildDiffBlock(ctx, d, r);
            card.addView(diffBlock, modLp);
        } else {
            // 修改后内容框
            View modBlock = buildModifiedBlock(ctx, d, r);
            card.addView(modBlock, modLp);
        }

        // The editor is visible only while editing. Each keystroke writes to r.suggestion, but the
        // modified box above changes only at the next render, such as after pressing 完成.
        EditText suggestionEdit = new EditText(ctx);
        suggestionEdit.setText(r.suggestion == null ? "" : r.suggestion);
        suggestionEdit.setTextSize(12);
        suggestionEdit.setTextColor(Color.parseColor("#0f172a"));
        suggestionEdit.setGravity(Gravity.TOP);
        suggestionEdit.setMinLines(2);
        suggestionEdit.setMaxLines(10);
        suggestionEdit.setPadding(dp(10, d), dp(8, d), dp(10, d), dp(8, d));
        suggestionEdit.setBackgroundResource(R.drawable.bg_panel_input);
        suggestionEdit.setVisibility(r.editing ? View.VISIBLE : View.GONE);
        suggestionEdit.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                r.suggestion = s.toString();
            }
        });
        card.addView(suggestionEdit, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 底部按钮行（右对齐）
        LinearLayout btnRow = new LinearLayout(ctx);
        btnRow.setOrientation(LinearLayout.HORIZONTAL);
        btnRow.setGravity(Gravity.END);
        LinearLayout.LayoutParams brlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        brlp.setMargins(0, dp(8, d), 0, 0);
        btnRow.setLayoutParams(brlp);

        // 对比按钮
        boolean inContrast = r.contrastMode && canContrast;
        TextView contrastBtn = actionBtn(ctx, "对比",
            inContrast ? "#4d8b96" : "#eef6f7",
            inContrast ? Color.WHITE : Color.parseColor("#4d8b96"));
        // The greyed-out button is disabled, and its click handler also checks canContrast.
        if (!canContrast) {
            contrastBtn.setEnabled(false);
            contrastBtn.getBackground().mutate().setTint(Color.parseColor("#f8f9fa"));
            contrastBtn.setTextColor(Color.parseColor("#adb5bd"));
        }
        contrastBtn.setOnClickListener(v -> {
            if (!canContrast) return;
            r.contrastMode = !r.contrastMode;
            renderRiskCards();
        });
        btnRow.addView(contrastBtn);
        btnRow.addView(space(d, 6));

        // AI 润色按钮（紫色）
        TextView polishBtn = actionBtn(ctx, "AI润色", "#eef2ff", Color.parseColor("#5b5bd6"));
        polishBtn.setOnClickListener(v -> polishRisk(r, polishBtn));
        btnRow.addView(polishBtn);
        btnRow.addView(space(d, 6));

        // 修改按钮（蓝色）
        TextView modBtn = actionBtn(ctx, r.editing ? "完成" : "修改", "#eff6ff", Color.parseColor("#4a82c4"));
        // Starting an edit clears acceptance, so edited text has to be accepted again before
        // export includes it.
        modBtn.setOnClickListener(v -> {
            if (r.editing) {
                r.editing = false;
            } else {
                if (r.replaced) r.replaced = false;
                r.editing = true;
            }
            renderRiskCards();
        });
        btnRow.addView(modBtn);
        btnRow.addView(space(d, 6));

        // Accepted items show an undo button instead of accept. Only accepted items are passed to
        // exportDocx.
        if (!r.replaced) {
            TextView acceptBtn = actionBtn(ctx, "接受", "#dcfce7", Color.parseColor("#16a34a"));
            acceptBtn.setOnClickListener(v -> {
                r.replaced = true;
                r.editing = false;
                renderRiskCards();
            });
            btnRow.addView(acceptBtn);
        } else {
            TextView cancelBtn = actionBtn(ctx, "撤销", "#f3f4f6", Color.parseColor("#6b7280"));
            cancelBtn.setOnClickListener(v -> {
                r.replaced = false;
                renderRiskCards();
            });
            btnRow.addView(cancelBtn);
        }

        card.addView(btnRow);
        return card;
    }

    // ===== 相关原文（替换/增加有原文展示；删除不展示） =====

    /** 「原文」/「追加位置（原文）」框：替换→红色系、增加→黄色系。 */
    private View buildOriginalBlock(Context ctx, float d, RiskItem r) {
        // Returns null for delete and any other action, and when there is no original text, so the
        // card simply omits the box.
        String at = r.actionType == null ? "" : r.actionType;
        if (!"替换".equals(at) && !"增加".equals(at)) return null; // 删除不展示
        if (r.matchText == null || r.matchText.isEmpty()) return null;

        boolean isReplace = "替换".equals(at);
        String stroke = isReplace ? "#f5dad8" : "#f7eaa3";
        String bg = isReplace ? "#fbe9e7" : "#fdf3d0";
        String textColor = isReplace ? "#b85a5a" : "#c98a3a";
        String label = isReplace ? "原文" : "追加位置（原文）";

        // Child 0 of a tinted block is the padded inner column that tintedBlock creates.
        LinearLayout block = tintedBlock(ctx, d, stroke, bg);
        LinearLayout firstCol = (LinearLayout) block.getChildAt(0);
        TextView title = text(ctx, label, 12, Color.parseColor(textColor), true);
        firstCol.addView(title);
        LinearLayout node = new LinearLayout(ctx);
        node.setOrientation(LinearLayout.VERTICAL);
        node.setPadding(0, dp(3, d), 0, 0);
        node.addView(buildRiskContentNode(ctx, d, r.matchText));
        firstCol.addView(node);
        return block;
    }

    /** 「修改后（新内容）」框：删除→红色系（展示原文），替换/增加→紫色系（展示建议内容）。 */
    private View buildModifiedBlock(Context ctx, float d, RiskItem r) {
        // Delete shows the original text that will go. Every other type, including empty or
        // unknown, shows the suggestion under "修改后".
        String at = r.actionType == null ? "" : r.actionType;
        boolean isDelete = "删除".equals(at);
        boolean isAdd = "增加".equals(at);

        String stroke = isDelete ? "#f5dad8" : (isAdd ? "#d6b8d6" : "#d6b8d6");
        String bg = isDelete ? "#fbe9e7" : (isAdd ? "#f3eaf3" : "#f3eaf3");
        String textColor = isDelete ? "#b85a5a" : (isAdd ? "#8a6da8" : "#8a6da8");
        String label = isDelete ? (r.replaced ? "已删除" : "将删除此段落") : (isAdd ? "新增内容" : "修改后");

        LinearLayout block = tintedBlock(ctx, d, stroke, bg);
        LinearLayout firstCol = (LinearLayout) block.getChildAt(0);
        TextView title = text(ctx, label, 12, Color.parseColor(textColor), true);
        firstCol.addView(title);
        String content = isDelete
            ? (r.matchText == null ? "" : r.matchText)
            : (r.suggestion == null ? "" : r.suggestion);
        LinearLayout node = new LinearLayout(ctx);
        node.setOrientation(LinearLayout.VERTICAL);
        node.setPadding(0, dp(3, d), 0, 0);
        node.addView(buildRiskContentNode(ctx, d, content));
        firstCol.addView(node);
        return block;
    }

    /** 创建带描边+底色的盒子，返回外层容器（1px 边框）。 */
    private LinearLayout tintedBlock(Context ctx, float d, String strokeColor, String bgColor) {
        // The 1-pixel padding lets the outer background show around the inner column as a thin
        // border.
        LinearLayout outer = new LinearLayout(ctx);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(Color.parseColor(strokeColor));
        outer.setPadding(1, 1, 1, 1);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setBackgroundColor(Color.parseColor(bgColor));
        inner.setPadding(dp(8, d), dp(8, d), dp(8, d), dp(8, d));
        outer.addView(inner, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return outer;
    }

    /** 判断此风险是否对应合同表格段落。 */
    private boolean isTableRisk(RiskItem r) {
        // True only when the risk's id is one of the document's table paragraph ids.
        return r != null && content != null && content.tableIds.contains(r.id);
    }

    /**
     * 构建风险条目内容节点：若内容是 Markdown 表格格式，则渲染为原生 {@link TableLayout}；
     * 否则直接返回普通多行文本节点。
     */
    private View buildRiskContentNode(Context ctx, float d, String text) {
        // Text with any bar-prefixed line is drawn as a table, and anything else is drawn as plain
        // text.
        String value = text == null ? "" : text;
        List<List<String>> rows = parseMarkdownTable(value);
        if (rows == null || rows.isEmpty()) {
            return textBlock(ctx, value, Color.parseColor("#333333"));
        }
        return buildTableNode(ctx, d, rows);
    }

    /** 解析 Markdown 表格为二维单元格数组；非表格格式返回 null。 */
    private static List<List<String>> parseMarkdownTable(String text) {
        // Lines that do not start with a bar are dropped, and so are separator lines such as
        // "|---|:-:|". For example, "| a | b |" becomes ["a", "b"]. Splitting with -1 keeps empty
        // cells.
        if (text == null || text.trim().isEmpty()) return null;
        String[] lines = text.split("\n");
        List<List<String>> rows = new ArrayList<>();
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.isEmpty() || !line.startsWith("|") || line.matches("^[|\\s:\\-]+$")) continue;
            if (line.startsWith("|")) line = line.substring(1);
            if (line.endsWith("|")) line = line.substring(0, line.length() - 1);
            String[] cells = line.split("\\|", -1);
            List<String> cellRow = new ArrayList<>();
            for (String cell : cells) cellRow.add(cell.replace("\\|", "|").trim());
            rows.add(cellRow);
        }
        return rows.isEmpty() ? null : rows;
    }

    /** 将二维单元格渲染为原生 {@link TableLayout}：首行表头加粗底色，列伸展。 */
    private View buildTableNode(Context ctx, float d, List<List<String>> rows) {
        // Every row is padded to the widest row's column count with blank cells. Gaps of 1 pixel
        // over the grey table background form the grid lines.
        int colCount = 0;
        for (List<String> row : rows) colCount = Math.max(colCount, row.size());
        if (colCount == 0 || rows.isEmpty()) return textBlock(ctx, "", Color.parseColor("#333333"));

        TableLayout table = new TableLayout(ctx);
        table.setStretchAllColumns(true);
        table.setBackgroundColor(Color.parseColor("#bbbbbb"));
        table.setPadding(1, 1, 1, 1);

        int lastRowIdx = rows.size() - 1;
        for (int r = 0; r < rows.size(); r++) {
            boolean isHeader = (r == 0);
            List<String> cells = rows.get(r);
            TableRow row = new TableRow(ctx);
            for (int col = 0; col < colCount; col++) {
                String cellText = (col < cells.size() && cells.get(col) != null) ? cells.get(col) : "";
                TextView cell = new TextView(ctx);
                cell.setText(cellText);
                cell.setTextSize(12);
                cell.setTextColor(Color.parseColor("#333333"));
                cell.setPadding(dp(6, d), dp(4, d), dp(6, d), dp(4, d));
                if (isHeader) {
                    cell.setTypeface(null, Typeface.BOLD);
                    cell.setBackgroundColor(Color.parseColor("#f5f5f5"));
                } else {
                    cell.setBackgroundColor(Color.WHITE);
                }
                TableRow.LayoutParams cellLp = new TableRow.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The last column gets no right gap, and the last row no bottom gap, so the outer
                // border stays exactly 1 pixel.
                int rightGap = (col == colCount - 1) ? 0 : 1;
                cellLp.setMargins(0, 0, rightGap, 0);
                row.addView(cell, cellLp);
            }
            TableLayout.LayoutParams rowLp = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int bottomGap = (r == lastRowIdx) ? 0 : 1;
            rowLp.setMargins(0, 0, 0, bottomGap);
            table.addView(row, rowLp);
        }
        return table;
    }

    /**
     * 两个字符串的字符级 diff（LCS 最长公共子序列）。
     * 返回片段列表：type 0=公共, 1=原文独有, 2=新文独有。
     */
    private static List<DiffSegment> computeCharDiff(String matchText, String suggestion) {
        // Builds an LCS table of size (m+1)×(n+1). If either text is over 2000 characters, it
        // skips the table and returns the whole original as deleted and the whole suggestion as
        // added.
        if (matchText == null) matchText = "";
        if (suggestion == null) suggestion = "";
        int m = matchText.length(), n = suggestion.length();
        if (m == 0) {
            return n == 0 ? java.util.Collections.emptyList()
                : java.util.Collections.singletonList(new DiffSegment(2, suggestion));
        }
        if (n == 0) {
            return java.util.Collections.singletonList(new DiffSegment(1, matchText));
        }
        if (m > 2000 || n > 2000) {
            List<DiffSegment> list = new ArrayList<>();
            list.add(new DiffSegment(1, matchText));
            list.add(new DiffSegment(2, suggestion));
            return list;
        }
        int[][] dp = new int[m + 1][n + 1];
        for (int i = 1; i <= m; i++) {
            for (int j = 1; j <= n; j++) {
                if (matchText.charAt(i - 1) == suggestion.charAt(j - 1)) {
                    dp[i][j] = dp[i - 1][j - 1] + 1;
                } else {
                    dp[i][j] = Math.max(dp[i - 1][j], dp[i][j - 1]);
                }
            }
        }
        // 回溯求操作序列（type: 0=公共, 1=删除, 2=新增）
        List<int[]> ops = new ArrayList<>();
        // Example: "abc" against "axc" traces back to common "a", deleted "b", added "x", common
        // "c".
        int i = m, j = n;
        while (i > 0 || j > 0) {
            if (i > 0 && j > 0 && matchText.charAt(i - 1) == suggestion.charAt(j - 1)) {
                ops.add(new int[]{0, i - 1});
                i--; j--;
            } else if (j > 0 && (i == 0 || dp[i][j - 1] >= dp[i - 1][j])) {
                ops.add(new int[]{2, j - 1});
                j--;
            } else {
                ops.add(new int[]{1, i - 1});
                i--;
            }
        }
        java.util.Collections.reverse(ops);
        // 合并为分段，相邻同类操作拼成一段
        List<DiffSegment> segments = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int curType = -1;
        // Adjacent ops of the same type merge into one segment, so the rendered text has one span
        // per run rather than per character.
        for (int[] op : ops) {
            int type = op[0];
            char ch = (type == 2) ? suggestion.charAt(op[1]) : matchText.charAt(op[1]);
            if (type != curType) {
                if (cur.length() > 0) {
                    segments.add(new DiffSegment(curType, cur.toString()));
                    cur.setLength(0);
                }
                curType = type;
            }
            cur.append(ch);
        }
        if (cur.length() > 0) {
            segments.add(new DiffSegment(curType, cur.toString()));
        }
        return segments;
    }

    /** 差异对比视图：绿色框 + 浅绿底，原文标红删除线，新增标紫色粗体，顶部含图例说明。 */
    private View buildDiffBlock(Context ctx, float d, RiskItem r) {
        // 绿色描边 + 浅绿底色
        LinearLayout outer = new LinearLayout(ctx);
        outer.setOrientation(LinearLayout.VERTICAL);
        outer.setBackgroundColor(Color.parseColor("#c5d9c2"));
        outer.setPadding(1, 1, 1, 1);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setBackgroundColor(Color.parseColor("#f1f3ee"));
        inner.setPadding(dp(8, d), dp(8, d), dp(8, d), dp(8, d));
        outer.addView(inner, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 图例标题
        TextView legend = text(ctx, "对比视图（红色删除线=删除，紫色粗体=新增）", 12, Color.parseColor("#5a7a4e"), true);
        inner.addView(legend);

        // 字符级 diff 文本
        TextView diffView = new TextView(ctx);
        diffView.setTextSize(12);
        diffView.setTextColor(Color.parseColor("#555555"));
        diffView.setLineSpacing(dp(2, d), 1f);

        // Spans cover exactly each appended segment. Exclusive bounds keep one segment's style
        // from spreading to the next.
        List<DiffSegment> segments = computeCharDiff(r.matchText, r.suggestion);
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        for (DiffSegment seg : segments) {
            int s = ssb.length();
            ssb.append(seg.text);
            int e = ssb.length();
            if (e == s) continue;
            switch (seg.type) {
                case 1: // 删除：红色 + 删除线
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#b85a5a")), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new StrikethroughSpan(), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                case 2: // 新增：紫色 + 粗体
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#8a6da8")), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new StyleSpan(Typeface.BOLD), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                default: // 公共：默认色
                    ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#555555")), s, e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
            }
        }
        diffView.setText(ssb);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlp.setMargins(0, dp(3, d), 0, 0);
        inner.addView(diffView, dlp);

        return outer;
    }

    /**
     * AI 润色风险修改建议。
     * 将当前风险的上下文发送给 LLM，生成新的修改方案，替换到 suggestion 中。
     */
    private void polishRisk(RiskItem r, TextView polishBtn) {
        // The button is disabled until the result arrives, so this card cannot start a second
        // polish request meanwhile.
        polishBtn.setText("润色中...");
        polishBtn.setEnabled(false);

        new Thread(() -> {
            // 构建 AI 润色提示词
            StringBuilder sb = new StringBuilder();
            sb.append("你是一个专业的合同审查AI助手。\n\n");
            sb.append("当前任务：为一个合同风险点生成更优质的修改建议。\n\n");
            sb.append("【风险信息】\n");
            sb.append("- 风险等级：").append(r.riskLevel != null ? r.riskLevel : "未知").append("\n");
            sb.append("- 修改目的：").append(r.suggestionTip != null ? r.suggestionTip : "未知").append("\n");
            sb.append("- 风险描述：").append(r.riskDescription != null ? r.riskDescription : "未知").append("\n");
            sb.append("- 操作类型：").append(r.actionType != null ? r.actionType : "未知").append("\n");
            sb.append("- 原文内容：").append(r.matchText != null ? r.matchText : "未知").append("\n\n");
            sb.append("【修改要求】\n");
            sb.append("1. 修改建议必须与风险描述中的问题一一对应\n");
            sb.append("2. 建议（替换）必须保留原文的编号与格式\n");
            sb.append("3. 如果是替换类型，需要直接给出替换后的完整段落内容\n");
            sb.append("4. 如果是增加类型，需要给出新增的完整内容\n");
            sb.append("5. 如果是删除类型，说明删除原因即可\n\n");
            sb.append("请直接返回修改后的建议内容，不要返回其他内容：");

            // Null marks failure, both for an exception and for an empty or blank reply.
            String polished = null;
            try {
                ContractPolishAgent polishAgent = AiServices.builder(ContractPolishAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                    .build();
                polished = polishAgent.polish(sb.toString());
                if (polished != null && !polished.trim().isEmpty()) {
                    polished = polished.trim();
                } else {
                    polished = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ReApp.debug("AI润色失败: " + e.getMessage());
            }

            final String resultText = polished;
            runUi(() -> {
                polishBtn.setText("AI润色");
                polishBtn.setEnabled(true);

                if (resultText != null) {
                    // Only the suggestion is replaced. The accepted flag and action type stay as
                    // they were.
                    r.suggestion = resultText;
                    renderRiskCards();
                    ReApp.showToast("润色完成", ToastType.Suc);
                } else {
                    ReApp.showToast("AI润色失败，请重试", ToastType.Err);
                }
            });
        }, "ContractReview-Polish").start();
    }

    // ------------------------------------------------------------------
    // 导出
    // ------------------------------------------------------------------

    private void exportDocx() {
        // Only accepted items are handed to the helper, together with the original file and its
        // paragraph mapping. With none accepted the export still runs.
        List<RiskItem> accepted = new ArrayList<>();
        for (RiskItem r : riskItems) if (r.replaced) accepted.add(r);

        try {
            File downloadDir = new File(android.os.Environment
                .getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath());
            if (!downloadDir.exists()) downloadDir.mkdirs();

            // The output goes to the public Downloads folder under the source file's name with a
            // prefix.
            File outputFile = new File(downloadDir, "审查后_" + file.getName());
            DocxParagraphHelper.exportReviewedDocx(file, outputFile, accepted, content);

            ReApp.showToast("导出成功: " + outputFile.getName(), ToastType.Suc);
            Encapsulation.openWpsDocument(host.requireActivity(), outputFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            ReApp.showToast("导出失败: " + e.getMessage(), ToastType.Err);
        }
    }

    // ------------------------------------------------------------------
    // 知识库加载
    // ------------------------------------------------------------------

    private void loadKnowledgeFiles(Context ctx) throws Exception {
        // Reads the .txt assets in sorted name order. A first line that does not start with "风险名称"
        // is taken as the scope, and the remaining lines become the content.
        knowledgeList.clear();
        String[] files = ctx.getAssets().list("knowledge/contract_review");
        if (files == null) return;
        List<String> txtFiles = new ArrayList<>();
        java.util.Collections.addAll(txtFiles, files);
        java.util.Collections.sort(txtFiles);
        for (String fn : txtFiles) {
            if (!fn.endsWith(".txt")) continue;
            try (InputStream fis = ctx.getAssets().open("knowledge/contract_review/" + fn)) {
                byte[] buf = new byte[fis.available()];
                int len = fis.read(buf);
                String fc = new String(buf, 0, Math.max(0, len), StandardCharsets.UTF_8);
                // The name is the file name with ".txt" removed. This name is both the dropdown
                // label and the lookup key at review start.
                String fileName = fn.replace(".txt", "");
                String[] lines = fc.split("\n");
                String scope = "";
                String content = fc;
                if (lines.length > 0) {
                    String firstLine = lines[0].trim();
                    // Example: a file whose first line is "X", followed by two lines of rules,
                    // gets scope "X" and only those two lines as content.
                    if (!firstLine.startsWith("风险名称")) {
                        // 首行不是「风险名称」开头时视为适用范围，正文为其余各行
                        scope = firstLine;
                        if (lines.length > 1) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 1; i < lines.length; i++) {
                                sb.append(lines[i]);
                                if (i < lines.length - 1) sb.append("\n");
                            }
                            content = sb.toString();
                        }
                    }
                }
                knowledgeList.add(new ContractKnowledgeInfo(fileName, scope, content));
            }
        }
        // 构建「类别目录」字符串
        StringBuilder sb = new StringBuilder();
        // Produces lines such as "1. name - scope", and "1. name" when the scope is empty.
        for (int i = 0; i < knowledgeList.size(); i++) {
            ContractKnowledgeInfo ki = knowledgeList.get(i);
            String scopeTag = ki.scope.isEmpty() ? "" : (" - " + ki.scope);
            sb.append(i + 1).append(". ").append(ki.name).append(scopeTag).append("\n");
        }
        categories = sb.toString();
    }

    // ------------------------------------------------------------------
    // 解析分析结果
    // ------------------------------------------------------------------

    private JSONObject parseAnalyzeResult(String result) {
        // Unparsable JSON yields an empty object, so callers read null fields instead of handling
        // an exception.
        String json = (result == null) ? "" : TextHelper.extractJsonFromResponse(result).trim();
        try {
            return JSONObject.parseObject(json);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Cuts by UTF-16 char count. For example, an input of 7000 characters with max 6000 keeps the
     * first 6000.
     */
    public static String limit(String text, int max) {
        if (text == null) return "";
        return text.length() > max ? text.substring(0, max) : text;
    }

    // ------------------------------------------------------------------
    // 通用工具
    // ------------------------------------------------------------------

    private void runUi(Runnable r) {
        // The runnable is dropped when the activity is gone or finishing, so background threads
        // can finish without touching views.
        if (host.getActivity() == null || host.getActivity().isFinishing()) return;
        host.requireActivity().runOnUiThread(r);
    }

    private float d() {
        return host.requireActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * The new card is already added to parent with vertical margins when it is returned.
     */
    private LinearLayout card(Context ctx, LinearLayout parent) {
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_panel_card);
        card.setPadding(dp(12, d()), dp(10, d()), dp(12, d()), dp(12, d()));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, dp(6, d()), 0, dp(6, d()));
        parent.addView(card, lp);
        return card;
    }

    private TextView sectionLabel(Context ctx, String text) {
        TextView tv = text(ctx, text, 12, Color.parseColor("#374151"), true);
        tv.setPadding(0, dp(8, d()), 0, dp(4, d()));
        return tv;
    }

    private TextView hint(Context ctx, String text) {
        TextView tv = text(ctx, text, 11, Color.parseColor("#9ca3af"), false);
        tv.setPadding(0, dp(3, d()), 0, 0);
        return tv;
    }

    private TextView textBlock(Context ctx, String text, int color) {
        TextView tv = text(ctx, text, 12, color, false);
        tv.setPadding(dp(8, d()), dp(6, d()), dp(8, d()), dp(6, d()));
        return tv;
    }

    private EditText input(Context ctx, String hintText) {
        EditText et = new EditText(ctx);
        et.setHint(hintText);
        et.setTextSize(13);
        et.setTextColor(Color.parseColor("#0f172a"));
        et.setHintTextColor(Color.parseColor("#9ca3af"));
        et.setBackgroundResource(R.drawable.bg_panel_input);
        et.setMinLines(2);
        et.setMaxLines(6);
        et.setGravity(Gravity.TOP);
        et.setPadding(dp(10, d()), dp(8, d()), dp(10, d()), dp(8, d()));
        return et;
    }

    private TextView text(Context ctx, String text, int sizeSp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(sizeSp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        // 额外行间距 2dp
        tv.setLineSpacing(dp(2, d()), 1f);
        return tv;
    }

    /**
     * mutate() gives this pill its own drawable state, so tinting one pill does not recolor others
     * that share the resource.
     */
    private TextView pill(Context ctx, String text, String bgHex, String border, int textColor) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(11);
        tv.setTextColor(textColor);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setBackgroundResource(R.drawable.bg_panel_pill_selected);
        tv.getBackground().mutate().setTint(Color.parseColor(bgHex));
        tv.setPadding(dp(8, d()), dp(3, d()), dp(8, d()), dp(3, d()));
        return tv;
    }

    private TextView actionBtn(Context ctx, String text, String bgHex, int textColor) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(12);
        tv.setTextColor(textColor);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setBackgroundResource(R.drawable.bg_panel_pill_selected);
        tv.getBackground().mutate().setTint(Color.parseColor(bgHex));
        tv.setPadding(dp(14, d()), dp(6, d()), dp(14, d()), dp(6, d()));
        return tv;
    }

    private Button primaryButton(Context ctx, String text) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setTextColor(Color.WHITE);
        b.setTextSize(14);
        b.setTypeface(null, Typeface.BOLD);
        b.setBackgroundResource(R.drawable.bg_panel_btn_primary);
        b.setAllCaps(false);
        b.setStateListAnimator(null);
        return b;
    }

    /** 创建水平间距占位 View（width × 1px）。 */
    private View space(float d, int width) {
        // Width is in dp and height is 1 pixel, which is enough to space items in a horizontal
        // row.
        View v = new View(host.requireActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(width, d), 1);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 × 2.625 = 7.875,
     * which becomes 8.
     */
    private static int dp(int value, float density) {
        return (int) ((value * density) + 0.5f);
    }
}
