/*
 * Shows a bottom-sheet dialog that finds sensitive entities in a .docx or .txt file with a
 * language model and exports a copy with the chosen occurrences masked. show checks the file, and
 * open builds the dialog shell and loads on a background thread: first a matching in-memory
 * result, then a disk result, otherwise the raw text and a configuration view of categories.
 * startProcess sends the text in chunks of about 3000 characters to DesensitizationAgent through
 * Desensitizer, turns the found strings into SensitiveGroup counts, and switches to the result
 * view. There, groups, checkedEntities and selectedInstances drive the type tree, the preview and
 * the export, and they are saved to static fields and to disk after processing and on dismissal.
 * All view work goes through runUi, which drops it once the activity is gone or finishing.
 */
package com.selvenex.crosscursor.Fragment.Agent.Panel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Bean.Desensitization.SensitiveGroup;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.Desensitization.DesensitizationAgent;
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文件脱敏面板：识别文件中的敏感实体，并导出脱敏后的文件。
 */
public class DesensitizationPanel {

    /**
     * Every chosen occurrence is replaced by this single mask string, whatever its length or
     * category; checkedReplacements maps each entity name to it.
     */
    private static final String DEFAULT_REPLACEMENT = "█";

    /**
     * Built-in categories in insertion order, which is both the row order in the configuration
     * view and the line order in the prompt's category list. Each value is the description sent to
     * the model and shown under the row. Keys here get no delete link, unlike custom categories.
     */
    private static final LinkedHashMap<String, String> CATEGORIES_MAP = new LinkedHashMap<>();
    static {
        CATEGORIES_MAP.put("姓名", "自然人的真实姓名，不包含先生、女士、经理等称谓，可包含中文姓名、少数民族姓名或英文姓名拼写");
        CATEGORIES_MAP.put("身份证号码", "中国大陆居民身份证号码，一般为18位数字或最后一位为X，包含出生日期和校验位");
        CATEGORIES_MAP.put("电话号码", "个人联系电话，包括11位手机号码或带区号的固定电话（如010-xxxxxxx）");
        CATEGORIES_MAP.put("电子邮箱", "符合标准邮箱格式的信息，如username@domain.com");
        CATEGORIES_MAP.put("地址信息", "具体居住或联系地址，包含省、市、区/县、街道、门牌号、小区名称等详细信息");
        CATEGORIES_MAP.put("企业名称", "依法注册登记的公司或单位全称，不包含简称或代号");
        CATEGORIES_MAP.put("统一社会信用代码", "企业18位统一社会信用代码，由数字和大写字母组成，用于唯一标识企业主体");
        CATEGORIES_MAP.put("企业联系电话", "企业对外公开的联系电话，包括固定电话或客服电话");
        CATEGORIES_MAP.put("企业电子邮箱", "企业或单位对外公开的官方电子邮箱地址");
        CATEGORIES_MAP.put("银行账户信息", "银行账户相关信息，包括银行卡号、开户行名称、账户名等");
        CATEGORIES_MAP.put("财务金额信息", "涉及具体金额的数值信息，如人民币金额、美元金额及其他货币数额");
        CATEGORIES_MAP.put("商品价格", "商品或服务的单价或总价信息，包含币种及金额");
        CATEGORIES_MAP.put("商品数量", "商品或服务的数量信息，如件数、吨数、数量单位等");
        CATEGORIES_MAP.put("合同编号", "合同文本中用于唯一标识合同的编号或编码");
        CATEGORIES_MAP.put("项目编号", "项目管理过程中用于标识特定项目的唯一编号");
        CATEGORIES_MAP.put("文件编号", "政府、企业或机构文件的编号或发文字号");
        CATEGORIES_MAP.put("房产证号", "不动产权证书或房产证上的编号");
        CATEGORIES_MAP.put("专利号", "国家知识产权部门授予专利的专利证书编号");
        CATEGORIES_MAP.put("车牌号", "机动车辆牌照号码，包括省份简称和字母数字组合");
        CATEGORIES_MAP.put("地理位置信息", "具体地理位置描述或经纬度坐标信息，可用于定位到某一具体地点");
        CATEGORIES_MAP.put("医疗健康信息", "涉及个人健康状况的敏感信息，如病历号、诊断结果、检查报告、住院记录等");
        CATEGORIES_MAP.put("具体比例", "百分比、占比或比例数值，如20%、1:3等");
        CATEGORIES_MAP.put("标的物信息", "合同或法律文书中约定的标的物具体描述，如商品名称、型号、规格等");
    }

    // ═══════════════ 静态缓存 ═══════════════

    /**
     * 脱敏结果缓存：同一会话内重新打开同一文件可直接恢复。
     */
    private static String cachedDesensFile;
    /**
     * The snapshot counts only while the file's absolute path and lastModified both match these
     * fields, so editing the file on disk makes both this cache and the disk cache miss.
     */
    private static long cachedDesensModified;
    private static String cachedOriginalText;
    private static List<SensitiveGroup> cachedGroups;
    private static Map<String, Boolean> cachedCheckedEntities;
    /**
     * Per-entity instance selection in the same shape as selectedInstances. The map is copied on
     * save but its sets are shared, which works because every writer replaces a set rather than
     * editing it.
     */
    private static Map<String, Set<Integer>> cachedSelectedInstances;

    /**
     * Sentence ends used when cutting chunks: Chinese and ASCII full stop, exclamation and
     * question marks, plus line feed and carriage return.
     */
    private static final Pattern SENTENCE_BREAK = Pattern.compile("[。！？.!?!\\n\\r]");

    private final Fragment host;
    private final Dialog dialog;
    private final File file;
    /**
     * Decided once from a case-insensitive ".docx" suffix; any other file that passed show is read
     * and exported as plain text.
     */
    private final boolean isDocx;

    /**
     * Full text of the file, read once on load or taken from a cache. Detection, occurrence
     * counting, the preview and the text export all work on this same string.
     */
    private String originalText = "";
    /**
     * Category name to checked flag, with built-ins first and custom ones appended in the order
     * they were added; only checked keys are sent to the model.
     */
    private final LinkedHashMap<String, Boolean> checkedCats = new LinkedHashMap<>();

    // 主体容器
    private LinearLayout bodyLay;

    // 状态与进度
    private ProgressBar progress;
    private TextView statusTv;

    // result 阶段 UI
    private LinearLayout treeLay;
    private TextView previewTv;
    /**
     * Flipped by clicking the preview header; true lifts the three-line limit on the preview.
     */
    private boolean previewExpanded = false;
    /**
     * Set only once groups hold a finished or restored result. saveResultCache refuses to write
     * while it is false, so closing during processing keeps nothing.
     */
    private boolean resultValid = false;

    // 数据
    private final List<SensitiveGroup> groups = new ArrayList<>();
    /**
     * Entity name to whether it is masked. Names are unique among groups because Desensitizer keys
     * them by the found string, so every map here uses the name as its key.
     */
    private final Map<String, Boolean> checkedEntities = new HashMap<>();
    /**
     * Entity name to chosen occurrence indexes, counted from 0 in text order: null means every
     * occurrence, an empty set means none, and any other set means exactly those. The preview and
     * export helpers receive this map together with the replacements.
     */
    private final Map<String, Set<Integer>> selectedInstances = new HashMap<>();
    /**
     * UI state only: which multi-occurrence entities show their instance grid; it is cleared on a
     * new run and never cached.
     */
    private final Map<String, Boolean> expandedEntities = new HashMap<>();
    /**
     * Descriptions typed for custom categories, keyed by category name; a missing entry falls back
     * to the generic label in the row and to the bare name in the prompt.
     */
    private final Map<String, String> customDescMap = new HashMap<>();

    /**
     * Private so that panels come only from show, which has already checked the activity, the
     * file's existence and its suffix.
     */
    private DesensitizationPanel(Fragment host, File file) {
        this.host = host;
        this.file = file;
        this.isDocx = file.getName().toLowerCase().endsWith(".docx");
        this.dialog = new Dialog(host.requireActivity());
    }

    // ═══════════════ 入口 ═══════════════

    public static void show(Fragment host, String filePath) {
        // Returns silently when the fragment is detached or its activity is finishing, since the
        // dialog needs a live activity.
        if (host.getActivity() == null || host.getActivity().isFinishing()) return;
        File f = new File(filePath);
        if (!f.exists()) { ReApp.showToast("文件不存在：" + f.getName(), ToastType.Err); return; }
        String lower = f.getName().toLowerCase();
        // The suffix test is case-insensitive, so "A.DOCX" passes and is later treated as docx.
        if (!lower.endsWith(".docx") && !lower.endsWith(".txt")) {
            ReApp.showToast("文件脱敏仅支持 .docx / .txt 文件", ToastType.Err);
            return;
        }
        new DesensitizationPanel(host, f).open();
    }

    // ═══════════════ Dialog 搭建 ═══════════════

    private void open() {
        Context ctx = host.requireActivity();
        float d = density();

        // The root stacks header, status line, spinner and a body that takes the remaining height;
        // bodyLay is swapped between configuration, loading and result content while the rest
        // stays in place.
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_panel_sheet);

        // Header
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(android.view.Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16, d), dp(14, d), dp(8, d), dp(10, d));
        TextView title = text(ctx, "文件脱敏", 16, Color.parseColor("#0f172a"), true);
        title.setCompoundDrawables(IconHelper.icon(ctx, R.drawable.ic_panel_shield, 20), null, null, null);
        title.setCompoundDrawablePadding(dp(8, d));
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(title);
        TextView close = text(ctx, "✕", 15, Color.parseColor("#6b7280"), false);
        close.setPadding(dp(12, d), dp(6, d), dp(12, d), dp(6, d));
        // Dismissing also fires the dismiss listener set below, which saves the result cache.
        close.setOnClickListener(v -> dialog.dismiss());
        head.addView(close);
        root.addView(head);

        // Status
        statusTv = text(ctx, "正在加载文件...", 12, Color.parseColor("#6366f1"), false);
        statusTv.setPadding(dp(16, d), 0, dp(16, d), dp(8, d));
        root.addView(statusTv);

        // Progress
        progress = new ProgressBar(ctx);
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(dp(26, d), dp(26, d));
        pLp.gravity = android.view.Gravity.START;
        pLp.setMargins(dp(16, d), 0, 0, dp(6, d));
        progress.setLayoutParams(pLp);
        // mutate gives this spinner its own drawable state, so the color filter does not tint
        // other progress bars sharing the same drawable.
        progress.getIndeterminateDrawable().mutate().setColorFilter(
                Color.parseColor("#6366f1"), PorterDuff.Mode.SRC_IN);
        root.addView(progress);

        // Body（可滚动区）
        bodyLay = new LinearLayout(ctx);
        bodyLay.setOrientation(LinearLayout.VERTICAL);
        root.addView(bodyLay, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        dialog.setContentView(root);
        Window win = dialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // The sheet height is 92% of the screen height in pixels, e.g. 2400 px gives 2208 px,
            // and the sheet is anchored to the bottom edge.
            int h = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.92);
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, h);
            win.setGravity(Gravity.BOTTOM);
        }
        dialog.show();

        // 关闭时保存结果到静态缓存
        dialog.setOnDismissListener(di -> saveResultCache());

        // File reading and cache parsing happen off the main thread; all view work is posted back
        // through runUi.
        new Thread(() -> {
            try {
                // 1) 尝试静态缓存
                if (isStaticCacheHit()) {
                    // Restores the snapshot from the static fields. Every built-in category is
                    // marked checked again; custom categories and their descriptions are not part
                    // of the cache.
                    originalText = cachedOriginalText;
                    for (String k : CATEGORIES_MAP.keySet()) checkedCats.put(k, true);

                    groups.clear();
                    groups.addAll(cachedGroups);
                    checkedEntities.clear();
                    checkedEntities.putAll(cachedCheckedEntities);
                    selectedInstances.clear();
                    selectedInstances.putAll(cachedSelectedInstances);
                    // Marks the restored result as savable, so a later dismissal writes it back.
                    resultValid = true;

                    runUi(() -> {
                        progress.setVisibility(View.GONE);
                        statusTv.setText("已恢复上次脱敏结果：" + file.getName()
                                + "（" + groups.size() + " 个敏感实体）");
                        showResultView();  // 直接进入结果视图，跳过配置
                    });
                    return;
                }

                // 2) 尝试磁盘缓存
                loadDiskCacheToStatic();
                // Same restore steps as the static-cache branch, now fed by the fields just loaded
                // from disk.
                if (isStaticCacheHit()) {
                    originalText = cachedOriginalText;
                    for (String k : CATEGORIES_MAP.keySet()) checkedCats.put(k, true);

                    groups.clear();
                    groups.addAll(cachedGroups);
                    checkedEntities.clear();
                    checkedEntities.putAll(cachedCheckedEntities);
                    selectedInstances.clear();
                    selectedInstances.putAll(cachedSelectedInstances);
                    resultValid = true;

                    runUi(() -> {
                        progress.setVisibility(View.GONE);
                        statusTv.setText("已恢复上次脱敏结果：" + file.getName()
                                + "（" + groups.size() + " 个敏感实体）");
                        showResultView();
                    });
                    return;
                }

                // 3) 无缓存 → 加载文件 + 默认配置
                originalText = isDocx
                        ? DocxParagraphHelper.readDocxText(file)
                        : DocxParagraphHelper.readTxtText(file);

                // A fresh load starts with every built-in category checked.
                for (String k : CATEGORIES_MAP.keySet()) checkedCats.put(k, true);

                runUi(() -> {
                    progress.setVisibility(View.GONE);
                    // The status line shows the length of the extracted text in Java chars.
                    statusTv.setText("已加载：" + file.getName() + "（" + originalText.length() + " 字）");
                    showConfigView();
                });
            } catch (Exception e) {
                // Any failure in cache loading or file reading lands here and leaves the body
                // empty, showing only the error text.
                e.printStackTrace();
                runUi(() -> {
                    progress.setVisibility(View.GONE);
                    statusTv.setText("文件加载失败：" + e.getMessage());
                    ReApp.showToast("文件加载失败：" + e.getMessage(), ToastType.Err);
                });
            }
        }, "Desens-Load").start();
    }

    // ═══════════════ 静态缓存工具 ═══════════════

    /** 在关闭弹窗时保存当前结果到静态缓存。 */
    private void saveResultCache() {
        // Nothing is cached for an unfinished run, for empty text, or for a result with no
        // entities; an empty detection therefore writes nothing to disk.
        if (!resultValid || originalText == null || originalText.isEmpty() || groups.isEmpty()) {
            return;
        }
        // Stamps the snapshot with the file's current path and modification time, which
        // isStaticCacheHit and the disk reader compare against.
        cachedDesensFile = file.getAbsolutePath();
        cachedDesensModified = file.lastModified();
        cachedOriginalText = originalText;
        // Copies the list and maps, so the clears in a later startProcess do not empty the
        // snapshot.
        cachedGroups = new ArrayList<>(groups);
        cachedCheckedEntities = new HashMap<>(checkedEntities);
        cachedSelectedInstances = new HashMap<>(selectedInstances);
        saveResultCacheToDisk();
    }

    /**
     * A hit needs the same absolute path, an unchanged lastModified and at least one group; a
     * cleared cache with a null path never hits.
     */
    private boolean isStaticCacheHit() {
        return cachedDesensFile != null
                && cachedDesensFile.equals(file.getAbsolutePath())
                && cachedDesensModified == file.lastModified()
                && cachedGroups != null && !cachedGroups.isEmpty();
    }

    /** 从磁盘缓存加载最近一次脱敏结果（需文件修改时间一致）。 */
    private void loadDiskCacheToStatic() {
        try {
            // The cache is looked up by the "desensitization" namespace and the absolute path; a
            // null result or a different modified time counts as a miss.
            JSONObject cache = AgentPanelResultCache.read("desensitization", file.getAbsolutePath());
            if (cache == null || cache.getLongValue("modified") != file.lastModified()) {
                return;
            }

            String cachedText = cache.getString("originalText");
            JSONArray groupsArr = cache.getJSONArray("groups");
            // An entry without text or groups is ignored, leaving the static fields as they were.
            if (cachedText == null || cachedText.isEmpty() || groupsArr == null || groupsArr.isEmpty()) {
                return;
            }

            List<SensitiveGroup> groupsList = new ArrayList<>();
            for (int i = 0; i < groupsArr.size(); i++) {
                JSONObject gobj = groupsArr.getJSONObject(i);
                // Null entries in the array are skipped; if none remain, the method returns
                // without touching the static cache.
                if (gobj == null) continue;
                groupsList.add(new SensitiveGroup(
                        gobj.getString("name"), gobj.getString("type"),
                        gobj.getIntValue("occurrences")));
            }
            if (groupsList.isEmpty()) return;

            // If the checkedEntities object is missing, this map stays empty, so every restored
            // entity reads as unchecked and nothing is masked until the user ticks it.
            Map<String, Boolean> checked = new HashMap<>();
            JSONObject chkObj = cache.getJSONObject("checkedEntities");
            if (chkObj != null) {
                for (String k : chkObj.keySet()) {
                    checked.put(k, chkObj.getBooleanValue(k));
                }
            }

            Map<String, Set<Integer>> selInst = new HashMap<>();
            JSONObject selObj = cache.getJSONObject("selectedInstances");
            if (selObj != null) {
                for (String k : selObj.keySet()) {
                    JSONArray arr = selObj.getJSONArray(k);
                    // A null array gives its entity no entry, and isInstanceChecked reads a
                    // missing entry like null, meaning all occurrences.
                    if (arr == null) continue;
                    Set<Integer> idsSet = new HashSet<>();
                    for (int i = 0; i < arr.size(); i++) {
                        Integer v = arr.getInteger(i);
                        // Null elements are dropped rather than stored as indexes.
                        if (v != null) idsSet.add(v);
                    }
                    selInst.put(k, idsSet);
                }
            }

            // 写入静态缓存
            cachedDesensFile = file.getAbsolutePath();
            cachedDesensModified = file.lastModified();
            cachedOriginalText = cachedText;
            cachedGroups = groupsList;
            cachedCheckedEntities = checked;
            cachedSelectedInstances = selInst;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 异步写入磁盘缓存。 */
    private void saveResultCacheToDisk() {
        // Everything the writer needs is captured on the calling thread before the thread starts,
        // so later edits to the panel's maps cannot change what gets written.
        final String path = file.getAbsolutePath();
        final long modified = file.lastModified();
        final String text = originalText;
        final List<SensitiveGroup> gs = new ArrayList<>(groups);
        final Map<String, Boolean> checked = new HashMap<>(checkedEntities);
        final Map<String, Set<Integer>> sel = new HashMap<>();
        for (Map.Entry<String, Set<Integer>> e : selectedInstances.entrySet()) {
            // Null selections, meaning all occurrences, are left out; on reload a missing key is
            // read the same way, as all occurrences.
            if (e.getValue() != null) sel.put(e.getKey(), new HashSet<>(e.getValue()));
        }

        new Thread(() -> {
            try {
                JSONArray groupsArr = new JSONArray();
                for (SensitiveGroup g : gs) {
                    // JSONObject(true) keeps keys in insertion order, so the groups keep their
                    // sorted order in the stored JSON.
                    JSONObject gobj = new JSONObject(true);
                    gobj.put("name", g.name);
                    gobj.put("type", g.type);
                    gobj.put("occurrences", g.occurrences);
                    groupsArr.add(gobj);
                }

                JSONObject chkObj = new JSONObject(true);
                for (Map.Entry<String, Boolean> e : checked.entrySet()) {
                    chkObj.put(e.getKey(), e.getValue());
                }

                JSONObject selObj = new JSONObject(true);
                for (Map.Entry<String, Set<Integer>> e : sel.entrySet()) {
                    JSONArray arr = new JSONArray();
                    arr.addAll(e.getValue());
                    selObj.put(e.getKey(), arr);
                }

                JSONObject cache = new JSONObject(true);
                cache.put("path", path);
                cache.put("modified", modified);
                cache.put("originalText", text);
                cache.put("groups", groupsArr);
                cache.put("checkedEntities", chkObj);
                cache.put("selectedInstances", selObj);

                // Written under the same namespace and path that loadDiskCacheToStatic reads;
                // failures are only logged.
                AgentPanelResultCache.write("desensitization", path, cache);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "Desens-CacheSave").start();
    }

    // ═══════════════ 视图 1：配置 ═══════════════

    private void showConfigView() {
        Context ctx = host.requireActivity();
        float d = density();
        // Clearing the body first lets this serve both after loading and from the result view's
        // retry link. checkedCats and customDescMap carry over, so earlier choices and custom
        // categories remain.
        bodyLay.removeAllViews();

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(14, d), dp(8, d), dp(14, d), dp(6, d));
        sv.addView(inner);
        bodyLay.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // One-element holder for the list container; its value is copied to finalCatBox so the add
        // button's listener can re-render that same container.
        final LinearLayout[] catBox = {null};

        catBox[0] = new LinearLayout(ctx);
        catBox[0].setOrientation(LinearLayout.VERTICAL);
        inner.addView(catBox[0]);
        LinearLayout finalCatBox = catBox[0];

        // No after-refresh callback is needed for these rows.
        renderCategoryRows(ctx, catBox[0], null);

        // 自定义类别
        LinearLayout customCard = new LinearLayout(ctx);
        customCard.setOrientation(LinearLayout.VERTICAL);
        customCard.setBackgroundResource(R.drawable.bg_panel_card);
        customCard.setPadding(dp(10, d), dp(8, d), dp(10, d), dp(8, d));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, as in the other layout params below.
        LinearLayout.LayoutParams ccLp = new LinearLayout.LayoutParams(-1, -2);
        ccLp.setMargins(0, dp(8, d), 0, dp(8, d));
        customCard.setLayoutParams(ccLp);

        EditText nameEt = new EditText(ctx);
        nameEt.setHint("自定义类别名称");
        nameEt.setTextSize(12); nameEt.setTextColor(Color.parseColor("#0f172a"));
        nameEt.setHintTextColor(Color.parseColor("#9ca3af"));
        nameEt.setBackgroundResource(R.drawable.bg_panel_input);
        nameEt.setPadding(dp(8, d), 0, dp(8, d), 0);
        nameEt.setGravity(Gravity.CENTER_VERTICAL); nameEt.setMaxLines(1);
        customCard.addView(nameEt, new LinearLayout.LayoutParams(-1, dp(38, d)));

        LinearLayout row2 = new LinearLayout(ctx);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams r2Lp = new LinearLayout.LayoutParams(-1, -2);
        r2Lp.topMargin = dp(8, d); row2.setLayoutParams(r2Lp);

        EditText descEt = new EditText(ctx);
        descEt.setHint("类别描述说明（选填）");
        descEt.setTextSize(12); descEt.setTextColor(Color.parseColor("#0f172a"));
        descEt.setHintTextColor(Color.parseColor("#9ca3af"));
        descEt.setBackgroundResource(R.drawable.bg_panel_input);
        descEt.setPadding(dp(8, d), 0, dp(8, d), 0);
        descEt.setGravity(Gravity.CENTER_VERTICAL);
        row2.addView(descEt, new LinearLayout.LayoutParams(0, dp(38, d), 1f));

        TextView addBtn = pill(ctx, "添加", "#6366f1", "#6366f1", Color.WHITE);
        addBtn.setGravity(Gravity.CENTER);
        addBtn.setOnClickListener(v -> {
            // The name is trimmed. A blank name, or one already present as a built-in or custom
            // category, is rejected with a toast and nothing changes.
            String n = nameEt.getText().toString().trim();
            if (n.isEmpty()) { ReApp.showToast("请输入自定义类别名称", ToastType.Err); return; }
            if (checkedCats.containsKey(n)) { ReApp.showToast("该类别已存在", ToastType.Err); return; }
            // New categories start checked and go to the end of checkedCats, so they appear last
            // in the list and in the prompt.
            checkedCats.put(n, true);
            String desc = descEt.getText().toString().trim();
            // An empty description is not stored, so the row shows the generic label and the
            // prompt lists only the name.
            if (!desc.isEmpty()) customDescMap.put(n, desc);
            nameEt.setText(""); descEt.setText("");
            renderCategoryRows(ctx, finalCatBox, null);
        });
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(-2, dp(38, d));
        addLp.leftMargin = dp(6, d);
        row2.addView(addBtn, addLp);
        customCard.addView(row2);
        inner.addView(customCard);

        // 开始按钮
        Button start = primaryButton(ctx, "开始脱敏");
        start.setOnClickListener(v -> startProcess());
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(-1, dp(44, d));
        btnLp.setMargins(dp(14, d), dp(4, d), dp(14, d), dp(14, d));
        // Added to bodyLay below the scroll view rather than inside it, so the button stays
        // visible however long the list grows.
        bodyLay.addView(start, btnLp);
    }

    /**
     * Rebuilds every row from checkedCats, so the list order always follows the map's insertion
     * order. afterRefresh runs after a checkbox toggle, not after a delete.
     */
    private void renderCategoryRows(Context ctx, LinearLayout list, Runnable afterRefresh) {
        float d = density();
        list.removeAllViews();
        for (Map.Entry<String, Boolean> entry : checkedCats.entrySet()) {
            String key = entry.getKey(); boolean checked = entry.getValue();
            // Description lookup: built-in text first, then the user's description, otherwise the
            // generic "自定义类别" label.
            String desc = CATEGORIES_MAP.containsKey(key)
                    ? CATEGORIES_MAP.get(key)
                    : customDescMap.getOrDefault(key, "自定义类别");

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.bg_panel_card);
            row.setPadding(dp(10, d), dp(8, d), dp(10, d), dp(8, d));
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.setMargins(0, dp(4, d), 0, 0);
            row.setLayoutParams(rowLp);

            View cb = checkboxView(ctx, checked);
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            textCol.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            textCol.setPadding(dp(8, d), 0, dp(4, d), 0);
            textCol.addView(text(ctx, key, 13, Color.parseColor("#0f172a"), true));
            textCol.addView(text(ctx, desc, 11, Color.parseColor("#9ca3af"), false));

            row.addView(cb); row.addView(textCol);

            // A toggle only swaps this row's checkbox instead of rebuilding the list.
            row.setOnClickListener(v -> {
                checkedCats.put(key, !checkedCats.get(key));
                refreshCheckbox(cb, checkedCats.get(key));
                if (afterRefresh != null) afterRefresh.run();
            });

            // Only custom categories get a delete link; removing one also drops its description
            // and re-renders the whole list.
            if (!CATEGORIES_MAP.containsKey(key)) {
                TextView del = text(ctx, "删除", 12, Color.parseColor("#ef4444"), true);
                del.setPadding(dp(8, d), dp(4, d), dp(4, d), dp(4, d));
                del.setOnClickListener(v -> {
                    checkedCats.remove(key); customDescMap.remove(key);
                    renderCategoryRows(ctx, list, afterRefresh);
                });
                row.addView(del);
            }
            list.addView(row);
        }
    }

    // ═══════════════ 视图 2：结果 ═══════════════

    /**
     * 触发脱敏处理：从 bodyLay（配置视图）进入等待动画，完成后跳转结果视图。
     */
    private void startProcess() {
        // Collects checked categories in display order; if there are none, only a toast is shown
        // and the configuration view stays.
        List<String> selectedCats = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : checkedCats.entrySet()) {
            if (e.getValue()) selectedCats.add(e.getKey());
        }
        if (selectedCats.isEmpty()) { ReApp.showToast("请至少勾选一个敏感类别", ToastType.Err); return; }

        Context ctx = host.requireActivity();

        // ── 进入等待动画（替换 configView，dialog 保持打开） ──
        bodyLay.removeAllViews();
        progress.setVisibility(View.VISIBLE);

        // 重置旧状态
        cachedDesensFile = null; cachedGroups = null; cachedCheckedEntities = null; cachedSelectedInstances = null;
        resultValid = false;

        LinearLayout loadingWrap = new LinearLayout(ctx);
        loadingWrap.setOrientation(LinearLayout.VERTICAL);
        loadingWrap.setGravity(Gravity.CENTER);
        TextView loadingText = text(ctx, "正在识别敏感信息，请稍候...", 14, Color.parseColor("#4b5563"), true);
        loadingText.setGravity(Gravity.CENTER);
        loadingWrap.addView(loadingText);
        bodyLay.addView(loadingWrap, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ── 后台处理 ──
        new Thread(() -> {
            List<SensitiveGroup> result;
            try {
                // Runs every chunk through the model on this thread; null means no progress is
                // reported.
                result = new Desensitizer().process(originalText, selectedCats, null);
            } catch (Exception e) {
                // A failure yields an empty result, which the result view shows as no sensitive
                // information found.
                e.printStackTrace(); result = new ArrayList<>();
                ReApp.showToast("敏感信息识别失败：" + e.getMessage(), ToastType.Err);
            }

            groups.clear(); groups.addAll(result);
            checkedEntities.clear(); selectedInstances.clear(); expandedEntities.clear();
            // Every found entity starts checked with a null selection, so all of its occurrences
            // are masked.
            for (SensitiveGroup g : groups) {
                checkedEntities.put(g.name, true);
                selectedInstances.put(g.name, null);
            }

            // resultValid is set on the UI thread just before saving, so the saved snapshot
            // reflects this run.
            runUi(() -> {
                progress.setVisibility(View.GONE);

                statusTv.setText("识别完成，共 " + groups.size() + " 个敏感实体");
                resultValid = true;
                // 异步写入磁盘缓存 + 更新静态缓存
                saveResultCache();

                // 切换到结果视图
                showResultView();
            });
        }, "Desens-Process").start();
    }

    /**
     * Builds a collapsible preview, the type tree and a footer with cancel and export. The tree
     * and preview are filled by renderTree and updatePreview, which later edits call again.
     */
    private void showResultView() {
        Context ctx = host.requireActivity();
        float d = density();
        bodyLay.removeAllViews();

        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(dp(14, d), dp(8, d), dp(14, d), dp(6, d));
        sv.addView(inner);
        bodyLay.addView(sv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // ── 脱敏预览 ──
        LinearLayout previewBox = new LinearLayout(ctx);
        previewBox.setOrientation(LinearLayout.VERTICAL);
        previewBox.setBackgroundResource(R.drawable.bg_panel_card);
        previewBox.setPadding(dp(12, d), dp(10, d), dp(12, d), dp(12, d));
        inner.addView(previewBox, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout ph = new LinearLayout(ctx);
        ph.setOrientation(LinearLayout.HORIZONTAL);
        ph.setGravity(Gravity.CENTER_VERTICAL);
        TextView pt = text(ctx, "脱敏预览", 13, Color.parseColor("#0f172a"), true);
        pt.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        ph.addView(pt);
        TextView toggle = text(ctx, "展开", 12, Color.parseColor("#6366f1"), true);
        ph.addView(toggle);
        TextView retry = text(ctx, "重新脱敏", 12, Color.parseColor("#6366f1"), true);
        retry.setPadding(dp(12, d), 0, 0, 0);
        // Retry returns to the configuration view; detection runs again only when the start button
        // is pressed there.
        retry.setOnClickListener(v -> showConfigView());
        ph.addView(retry);
        previewBox.addView(ph);

        previewTv = text(ctx, "", 12, Color.parseColor("#4b5563"), false);
        previewTv.setBackgroundColor(Color.parseColor("#f8fafc"));
        previewTv.setPadding(dp(10, d), dp(8, d), dp(10, d), dp(8, d));
        // The collapsed preview shows three lines; the header click switches between that and no
        // limit.
        previewTv.setMaxLines(3);
        previewBox.addView(previewTv);
        LinearLayout.LayoutParams ptLp = new LinearLayout.LayoutParams(-1, -2);
        ptLp.setMargins(0, dp(6, d), 0, 0);
        previewTv.setLayoutParams(ptLp);

        ph.setOnClickListener(v -> {
            previewExpanded = !previewExpanded;
            previewTv.setMaxLines(previewExpanded ? Integer.MAX_VALUE : 3);
            toggle.setText(previewExpanded ? "收起" : "展开");
        });

        // ── 类型树 ──
        treeLay = new LinearLayout(ctx);
        treeLay.setOrientation(LinearLayout.VERTICAL);
        inner.addView(treeLay, new LinearLayout.LayoutParams(-1, -2));

        // ── 底部按钮 ──
        LinearLayout footer = new LinearLayout(ctx);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams fLp = new LinearLayout.LayoutParams(-1, dp(44, d));
        fLp.setMargins(dp(14, d), dp(8, d), dp(14, d), dp(14, d));
        footer.setLayoutParams(fLp);

        TextView closeBtn = pill(ctx, "取消", "#f3f4f6", "#e5e7eb", Color.parseColor("#4b5563"));
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setOnClickListener(v -> dialog.dismiss());
        footer.addView(closeBtn, new LinearLayout.LayoutParams(0, -1, 1f));

        View sp = new View(ctx);
        sp.setLayoutParams(new LinearLayout.LayoutParams(dp(10, d), 1));
        footer.addView(sp);

        TextView approveBtn = pill(ctx, "导出脱敏文件", "#4a82c4", "#4a82c4", Color.WHITE);
        approveBtn.setGravity(Gravity.CENTER);
        approveBtn.setTypeface(null, Typeface.BOLD);
        approveBtn.setOnClickListener(v -> exportDesensitized());
        // Weights 1 and 2 make the export button twice the width of cancel, with a 10 dp gap
        // between them.
        footer.addView(approveBtn, new LinearLayout.LayoutParams(0, -1, 2f));

        // The footer sits outside the scroll view, so the buttons stay pinned below the list.
        bodyLay.addView(footer);

        renderTree();
        updatePreview();
    }

    // ═══════════════ 类型树 ═══════════════

    private void renderTree() {
        // Does nothing until the result view has created treeLay.
        if (treeLay == null) return;
        Context ctx = host.requireActivity();
        float d = density();
        treeLay.removeAllViews();
        // An empty result shows a single placeholder instead of the tree.
        if (groups.isEmpty()) {
            TextView empty = text(ctx, "未发现敏感信息", 13, Color.parseColor("#9ca3af"), false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(40, d), 0, dp(40, d));
            treeLay.addView(empty);
            return;
        }

        // Groups are bucketed by type in the order each type first appears. Desensitizer sorts by
        // type, so each type forms one block.
        LinkedHashMap<String, List<SensitiveGroup>> grouped = new LinkedHashMap<>();
        for (SensitiveGroup g : groups)
            grouped.computeIfAbsent(g.type, k -> new ArrayList<>()).add(g);

        for (Map.Entry<String, List<SensitiveGroup>> e : grouped.entrySet()) {
            String type = e.getKey(); List<SensitiveGroup> entities = e.getValue();
            LinearLayout typeRow = new LinearLayout(ctx);
            typeRow.setOrientation(LinearLayout.HORIZONTAL);
            typeRow.setGravity(Gravity.CENTER_VERTICAL);
            typeRow.setBackgroundResource(R.drawable.bg_panel_pill_unselected);
            typeRow.setPadding(dp(10, d), dp(8, d), dp(10, d), dp(8, d));
            LinearLayout.LayoutParams trLp = new LinearLayout.LayoutParams(-1, -2);
            trLp.setMargins(0, dp(8, d), 0, dp(2, d));
            typeRow.setLayoutParams(trLp);

            // A type counts as checked only when every entity in it is checked, and a missing
            // entry counts as unchecked. Example: with two of three names checked the box is
            // empty, and one click checks all three.
            boolean allChecked = entities.stream()
                    .allMatch(g -> Boolean.TRUE.equals(checkedEntities.get(g.name)));
            View typeCb = checkboxView(ctx, allChecked);
            typeRow.addView(typeCb);
            TextView label = text(ctx, type, 13, Color.parseColor("#0f172a"), true);
            label.setPadding(dp(8, d), 0, 0, 0);
            label.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
            typeRow.addView(label);
            typeRow.addView(text(ctx, String.valueOf(entities.size()), 12, Color.parseColor("#6366f1"), true));

            typeRow.setOnClickListener(v -> {
                // Flips the whole type based on the state captured at render time. Checking resets
                // each selection to null (all occurrences); unchecking stores an empty set (none).
                // The tree is rebuilt so the type box shows the change.
                boolean to = !allChecked;
                for (SensitiveGroup g : entities) {
                    checkedEntities.put(g.name, to);
                    selectedInstances.put(g.name, to ? null : new HashSet<>());
                }
                renderTree(); updatePreview();
            });
            treeLay.addView(typeRow);

            // Entity rows follow their type row in the same order.
            for (SensitiveGroup g : entities)
                treeLay.addView(buildEntityRow(ctx, d, g));
        }
    }

    /**
     * Card for one entity: a checkbox and the name, plus, for entities found more than once, an
     * occurrence count, an expand arrow and, when expanded, one chip per occurrence.
     */
    private View buildEntityRow(Context ctx, float d, SensitiveGroup g) {
        LinearLayout er = new LinearLayout(ctx);
        er.setOrientation(LinearLayout.VERTICAL);
        er.setBackgroundResource(R.drawable.bg_panel_card);
        LinearLayout.LayoutParams erLp = new LinearLayout.LayoutParams(-1, -2);
        erLp.setMargins(dp(6, d), dp(4, d), 0, 0);
        er.setLayoutParams(erLp);
        er.setPadding(dp(10, d), dp(8, d), dp(10, d), dp(8, d));

        LinearLayout headRow = new LinearLayout(ctx);
        headRow.setOrientation(LinearLayout.HORIZONTAL);
        headRow.setGravity(Gravity.CENTER_VERTICAL);
        er.addView(headRow);

        boolean checked = Boolean.TRUE.equals(checkedEntities.get(g.name));
        View cb = checkboxView(ctx, checked);
        headRow.addView(cb);
        TextView nt = text(ctx, g.name, 13, Color.parseColor("#0f172a"), false);
        nt.setPadding(dp(8, d), 0, dp(4, d), 0);
        nt.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1f));
        headRow.addView(nt);

        // A single occurrence gets no count, arrow or grid; the row checkbox alone controls it.
        if (g.occurrences > 1) {
            headRow.addView(pill(ctx,
                    g.occurrences + "次", "#eef2ff", "#e0e7ff", Color.parseColor("#5b5bd6")));
            boolean expanded = Boolean.TRUE.equals(expandedEntities.get(g.name));
            TextView ex = text(ctx, expanded ? "▾" : "▸", 13, Color.parseColor("#6b7280"), false);
            ex.setPadding(dp(10, d), 0, dp(2, d), 0);
            ex.setOnClickListener(v -> {
                // Flips expansion for this name and rebuilds the tree; selection state is
                // untouched.
                expandedEntities.put(g.name, !expanded); renderTree();
            });
            headRow.addView(ex);
        }

        // Toggling the whole entity resets its instance choice: on means all occurrences (null),
        // off means none (an empty set). Only this checkbox and the preview are refreshed, not the
        // whole tree.
        headRow.setOnClickListener(v -> {
            boolean to = !Boolean.TRUE.equals(checkedEntities.get(g.name));
            checkedEntities.put(g.name, to);
            selectedInstances.put(g.name, to ? null : new HashSet<>());
            refreshCheckbox(cb, to); updatePreview();
        });

        if (g.occurrences > 1 && Boolean.TRUE.equals(expandedEntities.get(g.name))) {
            LinearLayout row = null;
            LinearLayout igrid = new LinearLayout(ctx);
            igrid.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams igLp = new LinearLayout.LayoutParams(-1, -2);
            igLp.setMargins(dp(24, d), dp(6, d), 0, 0);
            igrid.setLayoutParams(igLp);
            // Chips are laid out four per row, with a new row whenever i % 4 is 0, so 6
            // occurrences give #1–#4 and then #5–#6. Labels are one-based; stored indexes are
            // zero-based.
            for (int i = 0; i < g.occurrences; i++) {
                if (i % 4 == 0) {
                    row = new LinearLayout(ctx);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    igrid.addView(row);
                }
                boolean c = isInstanceChecked(g.name, i);
                TextView ic = text(ctx, "#" + (i+1), 11,
                        c ? Color.WHITE : Color.parseColor("#4b5563"), true);
                ic.setBackgroundResource(c ? R.drawable.bg_panel_pill_selected : R.drawable.bg_panel_pill_unselected);
                // mutate keeps the tint on this chip's drawable only.
                if (c) ic.getBackground().mutate().setTint(Color.parseColor("#6366f1"));
                ic.setPadding(dp(8, d), dp(3, d), dp(8, d), dp(3, d));
                LinearLayout.LayoutParams iclp = new LinearLayout.LayoutParams(-2, -2);
                iclp.setMargins(0, 0, dp(6, d), dp(4, d)); ic.setLayoutParams(iclp);
                final int idx = i;
                ic.setOnClickListener(v -> toggleInstance(g, idx));
                row.addView(ic);
            }
            er.addView(igrid);
        }
        return er;
    }

    /**
     * A null or absent selection means every occurrence is chosen; otherwise only the listed
     * indexes are.
     */
    private boolean isInstanceChecked(String name, int idx) {
        Set<Integer> s = selectedInstances.get(name);
        if (s == null) return true;
        return s.contains(idx);
    }

    /**
     * From the null (all) state, the first toggle builds a set of every index except the clicked
     * one: with 3 occurrences, clicking #2 (idx 1) gives {0, 2}. Later toggles copy the set and
     * flip one index, so the map always gets a new set and cached snapshots sharing old sets stay
     * unchanged. checkedEntities is untouched; clearing every chip leaves the entity checked with
     * an empty set, which checkedReplacements skips.
     */
    private void toggleInstance(SensitiveGroup g, int idx) {
        Set<Integer> s = selectedInstances.get(g.name);
        if (s == null) {
            s = new HashSet<>();
            for (int i = 0; i < g.occurrences; i++) { if (i != idx) s.add(i); }
            selectedInstances.put(g.name, s);
        } else {
            s = new HashSet<>(s);
            if (s.contains(idx)) s.remove(idx); else s.add(idx);
            selectedInstances.put(g.name, s);
        }
        renderTree(); updatePreview();
    }

    // ═══════════════ 核心：实体替换逻辑 ═══════════════

    private LinkedHashMap<String, String> checkedReplacements() {
        // Maps each entity to mask to the mask string, keeping groups order. An entity qualifies
        // when it is checked and its selection is null or non-empty, so one with no chosen
        // occurrences never reaches the replacement helpers.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        for (SensitiveGroup g : groups) {
            if (!Boolean.TRUE.equals(checkedEntities.get(g.name))) continue;
            Set<Integer> selected = selectedInstances.get(g.name);
            if (selected != null && selected.isEmpty()) continue;
            result.put(g.name, DEFAULT_REPLACEMENT);
        }
        return result;
    }

    private void updatePreview() {
        // Skipped until the result view has created previewTv.
        if (previewTv == null) return;
        LinkedHashMap<String, String> replacements = checkedReplacements();
        // Uses the same call and arguments as the .txt export, with the per-instance choices
        // included.
        String preview = DocxParagraphHelper.applyReplacementsToText(
                originalText, replacements, selectedInstances);
        // Shows at most 400 characters through ContractReviewPanel.limit, and appends an ellipsis
        // only when the full preview is longer.
        previewTv.setText(ContractReviewPanel.limit(preview, 400)
                + (preview.length() > 400 ? "..." : ""));
    }

    // ═══════════════ 导出脱敏文件 ═══════════════

    private void exportDesensitized() {
        // An empty map means no entity has any chosen occurrence, so export stops with a toast.
        LinkedHashMap<String, String> replacements = checkedReplacements();
        if (replacements.isEmpty()) { ReApp.showToast("请先勾选需要脱敏的实体", ToastType.Err); return; }

        try {
            // Output goes to the shared public Downloads directory, which is created if missing.
            File outDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            if (!outDir.exists()) outDir.mkdirs();
            // Strips only the last extension: "report.v2.docx" becomes "report.v2", giving
            // "脱敏后_report.v2.docx".
            String baseName = file.getName().replaceAll("\\.[^.]+$", "");

            if (isDocx) {
                File out = new File(outDir, "脱敏后_" + baseName + ".docx");
                // The docx export works from the source file with the same replacement map and
                // instance choices; the result is then passed to Encapsulation for opening.
                DocxParagraphHelper.exportDesensitizedDocx(file, out, replacements, selectedInstances);
                ReApp.showToast("导出成功: " + out.getName(), ToastType.Suc);
                Encapsulation.openWpsDocument(host.requireActivity(), out.getAbsolutePath());
            } else {
                File out = new File(outDir, "脱敏后_" + baseName + ".txt");
                String desensitized = DocxParagraphHelper.applyReplacementsToText(
                        originalText, replacements, selectedInstances);
                // Files.write without options creates or truncates, so an earlier export with the
                // same name is overwritten. The text is written as UTF-8.
                Files.write(out.toPath(), desensitized.getBytes(StandardCharsets.UTF_8));
                ReApp.showToast("导出成功: " + out.getName(), ToastType.Suc);
            }
        } catch (Exception e) {
            // Any failure is logged and reported by toast; the dialog stays open.
            e.printStackTrace();
            ReApp.showToast("导出失败: " + e.getMessage(), ToastType.Err);
        }
    }

    // ═══════════════ 脱敏处理器 ═══════════════

    private class Desensitizer {
        /**
         * Splits the text into chunks, asks the model for each chunk's entities in the selected
         * categories, keeps only strings literally present, then counts each distinct string in
         * the whole text. It is an inner class because custom descriptions come from the panel's
         * customDescMap.
         */
        List<SensitiveGroup> process(String text, List<String> selectedCatKeys,
                                     Consumer<Double> progressCallback) {
            // A new agent is built for each run on the BASIC tier model.
            DesensitizationAgent agent = AiServices.builder(DesensitizationAgent.class)
                    .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC)).build();
            // Each element is {original, type}. Arrays compare by identity in a HashSet, so
            // duplicates are filtered by the explicit loop below rather than by the set.
            Set<String[]> seenEntities = new HashSet<>();

            // Builds the category list passed as the dimensions argument, one "- name:
            // description" line per category; a custom category without a stored description
            // contributes just "- name".
            StringBuilder dim = new StringBuilder();
            for (String k : selectedCatKeys) {
                if (CATEGORIES_MAP.containsKey(k)) {
                    dim.append("- ").append(k).append(": ").append(CATEGORIES_MAP.get(k)).append("\n");
                } else if (k.startsWith("自定义: ")) {
                    dim.append("- ").append(k).append("\n");
                } else {
                    dim.append("- ").append(k);
                    String cd = customDescMap.get(k);
                    if (cd != null) dim.append(": ").append(cd);
                    dim.append("\n");
                }
            }
            String dimensions = dim.toString();
            List<String> chunks = splitTextSmartly(text, 3000);
            int total = chunks.size();
            int failed = 0;

            for (int idx = 0; idx < total; idx++) {
                String chunk = chunks.get(idx);
                StringBuilder knownCtx = new StringBuilder();
                // From the second chunk on, known entities are appended to the prompt so the model
                // can recognise repeats. The c++ > 50 test stops after 51 listed entries and
                // appends "...等".
                if (!seenEntities.isEmpty()) {
                    knownCtx.append("\n\n### 已知实体参考（请关注这些实体是否再次出现，并补充新发现的实体）\n");
                    int c = 0;
                    for (String[] ent : seenEntities) {
                        if (c++ > 50) { knownCtx.append("...等"); break; }
                        knownCtx.append("- ").append(ent[0]).append(" (").append(ent[1]).append(")\n");
                    }
                }

                // The prompt is a header with the chunk position, e.g. "【文本片段 2/5】", followed by
                // the chunk and then the known-entity context.
                String prompt = "【文本片段 " + (idx + 1) + "/" + total + "】\n" + chunk + knownCtx;
                try {
                    String result = agent.analyze(prompt, dimensions);
                    // The reply is expected to yield JSON with an "items" array of objects holding
                    // "original" and "type".
                    String cleanJson = TextHelper.extractJsonFromResponse(result);
                    // 空响应时跳过本片段（不回报进度）
                    if (cleanJson == null || cleanJson.isEmpty()) continue;
                    // Parse errors fall into the catch below and count as a failed chunk.
                    JSONObject resultObj = JSONObject.parseObject(cleanJson);
                    JSONArray items = resultObj.getJSONArray("items");
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            String original = item.getString("original"),
                                    type = item.getString("type");
                            if (original != null && !original.isEmpty()) {
                                // Items whose text does not occur verbatim in this chunk are
                                // dropped, so every kept string can later be located by exact
                                // search.
                                if (!chunk.contains(original)) continue;
                                boolean exists = false;
                                // The same string with a different type is kept as a separate pair
                                // here; pairs are collapsed per string after the loop.
                                for (String[] e : seenEntities) {
                                    if (e[0].equals(original) && e[1].equals(type)) {
                                        exists = true; break;
                                    }
                                }
                                if (!exists) seenEntities.add(new String[]{original, type});
                            }
                        }
                    }
                } catch (Exception e) { e.printStackTrace(); failed++; }
                // Reports the fraction of chunks done, e.g. chunk 2 of 4 reports 0.5.
                if (progressCallback != null) progressCallback.accept((double) (idx + 1) / total);
            }

            // Failures are reported once, after all chunks.
            if (failed > 0) {
                ReApp.showToast("有 " + failed + " 个文本片段识别失败，结果可能不完整", ToastType.Err);
            }
            List<SensitiveGroup> result = new ArrayList<>();
            Map<String, String> typeMap = new HashMap<>();
            // One type per string: when a string was reported with several types, whichever pair
            // the set iteration yields first wins.
            for (String[] ent : seenEntities) typeMap.putIfAbsent(ent[0], ent[1]);
            for (Map.Entry<String, String> e : typeMap.entrySet()) {
                String orig = e.getKey(), type = e.getValue();
                int occurrences = 0, pos = 0;
                // Counts non-overlapping matches in the full text by jumping past each match. Kept
                // strings are non-empty, so the loop always advances; "aaaa" searched for "aa"
                // counts 2.
                while ((pos = text.indexOf(orig, pos)) != -1) {
                    occurrences++; pos += orig.length();
                }
                // Strings found zero times are skipped.
                if (occurrences > 0) result.add(new SensitiveGroup(orig, type, occurrences));
            }
            // Sorting by type keeps each type's entities together for renderTree; the order within
            // a type follows the map's iteration.
            result.sort(Comparator.comparing(g -> g.type));
            return result;
        }

        /**
         * Cuts the text into pieces of at most chunkSize characters, preferring to end at a break
         * within the last 200 characters of each window. The pieces concatenate back to the
         * original text.
         */
        private List<String> splitTextSmartly(String text, int chunkSize) {
            List<String> chunks = new ArrayList<>();
            int start = 0, len = text.length();
            while (start < len) {
                int end = Math.min(start + chunkSize, len), actualEnd = end;
                // The final chunk takes the rest as it is.
                if (end < len) {
                    String subSeg = text.substring(Math.max(start, end - 200), end);
                    int breakIndex = -1;
                    Matcher m = SENTENCE_BREAK.matcher(subSeg);
                    while (m.find()) breakIndex = Math.max(breakIndex, m.end());
                    if (breakIndex != -1) actualEnd = Math.max(start, end - 200) + breakIndex;
                    else {
                        // Without a sentence break, falls back to the later of the last space or
                        // Chinese comma, again keeping that character in this chunk.
                        breakIndex = Math.max(subSeg.lastIndexOf(" "), subSeg.lastIndexOf("，"));
                        if (breakIndex != -1) actualEnd = Math.max(start, end - 200) + breakIndex + 1;
                    }
                }
                // If a cut would land at or before start, the hard limit is used instead, so start
                // always moves forward.
                if (actualEnd <= start) actualEnd = Math.min(start + chunkSize, len);
                chunks.add(text.substring(start, actualEnd));
                start = actualEnd;
            }
            return chunks;
        }
    }

    // ═══════════════ UI 辅助 ═══════════════

    private void runUi(Runnable action) {
        // Posts nothing once the fragment is detached or its activity is finishing, so late
        // background results are dropped.
        if (host.getActivity() == null || host.getActivity().isFinishing()) return;
        host.requireActivity().runOnUiThread(action);
    }

    /**
     * Screen density that every dp call uses.
     */
    private float density() {
        return host.requireActivity().getResources().getDisplayMetrics().density;
    }

    /**
     * The checkbox is a bold 18 dp TextView: a check mark on the tinted selected pill, or empty
     * text on the unselected pill.
     */
    private View checkboxView(Context ctx, boolean checked) {
        TextView tv = new TextView(ctx);
        tv.setText(checked ? "✓" : ""); tv.setTextSize(11);
        tv.setTextColor(Color.WHITE); tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setBackgroundResource(checked
                ? R.drawable.bg_panel_pill_selected : R.drawable.bg_panel_pill_unselected);
        if (checked) tv.getBackground().mutate().setTint(Color.parseColor("#6366f1"));
        tv.setLayoutParams(new LinearLayout.LayoutParams(dp(18, density()), dp(18, density())));
        return tv;
    }

    /**
     * Updates a view made by checkboxView in place; views of other types are ignored.
     */
    private void refreshCheckbox(View cb, boolean checked) {
        if (cb instanceof TextView) {
            TextView tv = (TextView) cb;
            tv.setText(checked ? "✓" : "");
            tv.setBackgroundResource(checked
                    ? R.drawable.bg_panel_pill_selected
                    : R.drawable.bg_panel_pill_unselected);
            if (checked) tv.getBackground().mutate().setTint(Color.parseColor("#6366f1"));
        }
    }

    /**
     * A rounded label on the selected pill drawable tinted with bgColor; mutate keeps the tint
     * local to this view.
     */
    private TextView pill(Context ctx, String text, String bgColor,
                          String borderColor, int textColor) {
        TextView pill = new TextView(ctx);
        pill.setText(text); pill.setTextSize(12); pill.setTextColor(textColor);
        pill.setBackgroundResource(R.drawable.bg_panel_pill_selected);
        pill.getBackground().mutate().setTint(Color.parseColor(bgColor));
        pill.setPadding(dp(14, density()), dp(7, density()), dp(14, density()), dp(7, density()));
        return pill;
    }

    private TextView text(Context ctx, String text, int sp, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(text); tv.setTextSize(sp); tv.setTextColor(color);
        if (bold) tv.setTypeface(null, Typeface.BOLD);
        return tv;
    }

    /**
     * Keeps the label's case as given and drops the default press elevation animation.
     */
    private Button primaryButton(Context ctx, String text) {
        Button b = new Button(ctx); b.setText(text);
        b.setTextColor(Color.WHITE); b.setTextSize(14);
        b.setTypeface(null, Typeface.BOLD);
        b.setBackgroundResource(R.drawable.bg_panel_btn_primary);
        b.setAllCaps(false); b.setStateListAnimator(null);
        return b;
    }

    /**
     * Converts dp to pixels rounded to the nearest: 14 dp at density 2.75 is 38.5 + 0.5 = 39 px.
     */
    private static int dp(int v, float d) { return (int) (v * d + 0.5f); }
}
