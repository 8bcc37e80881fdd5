/*
 * Shows a bottom-sheet dialog that asks an LLM agent to pull key points (k/v pairs) out of a
 * document prompt, lets the user edit, add or delete them, and hands the result as a JSON string
 * {"keyPoints":[...]} to a callback on a background thread. The static entry resolves the current
 * activity and builds the panel on the main thread; open() builds the views and then calls
 * doExtract(), which runs the agent on a worker thread and posts results back before starting a
 * 10-second countdown. Row text watchers write edits straight into shared KeyPointItem objects, so
 * keyPointItems is the state confirm() serializes. confirm() is guarded by the confirmed flag and
 * is reached by the confirm button, countdown expiry or dialog dismissal.
 */
package com.selvenex.crosscursor.Fragment.Agent.Panel;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Core.AgentBase;
import com.selvenex.crosscursor.Agent.LLM.DocGen.KeyPointExtractorAgent;
import com.selvenex.crosscursor.Agent.Tools.FileTools;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Enum.ModelTier;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Helper.IconHelper;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;

import dev.langchain4j.service.AiServices;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * 要点确认面板
 *
 * <p>在文档生成流程中，根据 basePrompt 自动提取要点，展示给用户确认，
 * 用户可编辑或追加要点后确认，10秒无操作自动确认继续。</p>
 *
 * <ul>
 *   <li>标题 + 说明</li>
 *   <li>要点列表（卡片式，可编辑 key + value）</li>
 *   <li>底部输入框 + 重新提取按钮</li>
 *   <li>底部添加 + 确认按钮</li>
 * </ul>
 */
public class KeyPointConfirmPanel {

    /** 自动确认倒计时：10 秒 */
    private static final int COUNTDOWN_MILLIS = 10_000;
    /**
     * Countdown step: each tick subtracts this from remainingMs, so a full 10_000 ms countdown
     * takes 100 ticks.
     */
    private static final int TICK_MS = 100;

    /**
     * The Activity given by the static entry; used to build every view and the Dialog.
     */
    private final Context ctx;
    private final Dialog dialog;
    private final String basePrompt;
    /**
     * Handed to FileTools when the agent is built, so the model's tools work over these files.
     */
    private final Map<String, File> fileObjectsMap;

    /** 确认回调，参数为最终要点列表 JSON 字符串 */
    private final Consumer<String> onConfirmCallback;

    /**
     * Direct child of the ScrollView built in open(); addKeyPointRow casts its parent to
     * ScrollView, so that nesting must stay.
     */
    private LinearLayout itemListContainer;
    /**
     * Spinner area shown only while an extraction runs; doExtract toggles it against itemsLay.
     */
    private LinearLayout extractingBox;
    private TextView extractingHint;
    private EditText reextractInputField;
    private TextView reextractButton;
    private TextView addButton;
    private TextView pauseButton;
    private TextView confirmButton;
    private ProgressBar countdownBar;
    private TextView countdownText;
    /**
     * Holds the row views; it is emptied and refilled from keyPointItems by rebuildItemViews.
     */
    private LinearLayout itemsLay;

    /**
     * Model list read by confirm(); rows keep references to these items and edit them in place. It
     * is touched only from main-thread code.
     */
    private final List<KeyPointItem> keyPointItems = new ArrayList<>();
    /**
     * Row views in the order they were added; used to find the last row for scrolling and kept in
     * step with deletions.
     */
    private final List<View> itemViews = new ArrayList<>();

    /**
     * Countdown ticks and extraction results are posted here so every view and field update runs
     * on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable countdownRunnable;
    /**
     * True while the user has paused; startCountdown refuses to schedule ticks while set.
     */
    private boolean countdownPaused = false;
    /**
     * Milliseconds left; kept across pause/resume so resuming continues from the same point, and
     * reset to the full value by each extraction.
     */
    private int remainingMs = COUNTDOWN_MILLIS;
    /**
     * Makes confirm() one-shot and stops any further countdown ticks once set.
     */
    private boolean confirmed = false;
    /** 最近一次用到的重新提取提示词 */
    private String lastUsedHint = "";

    /**
     * Only created by the static entry, on the main thread, with a usable Activity; the Dialog is
     * bound to that Activity.
     */
    private KeyPointConfirmPanel(
            Context ctx,
            String basePrompt,
            Map<String, File> fileObjectsMap,
            Consumer<String> onConfirmCallback
    ) {
        this.ctx = ctx;
        this.basePrompt = basePrompt;
        this.fileObjectsMap = fileObjectsMap;
        this.onConfirmCallback = onConfirmCallback;
        this.dialog = new Dialog(ctx);
    }

    // 静态入口
    public static void showKeyPointConfirmPanel(
            String basePrompt,
            Map<String, File> fileObjectsMap,
            Consumer<String> onConfirmCallback
    ) {
        // With no usable activity the panel cannot be shown, so the callback still gets
        // {"keyPoints":[]} on a new thread, matching the off-main-thread delivery of confirm().
        Activity act = ActivityManager.getInstance().getCurrentActivity();
        if (act == null || act.isFinishing() || act.isDestroyed()) {
            if (onConfirmCallback != null) {
                // buildKeyPointsJson on an empty list yields {"keyPoints":[]}.
                new Thread(() -> onConfirmCallback.accept(buildKeyPointsJson(new ArrayList<>())))
                        .start();
            }
            return;
        }

        // Views and the Dialog must be created on the main looper; the activity's state is checked
        // again inside because it can finish before the posted task runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (act.isFinishing() || act.isDestroyed()) {
                    if (onConfirmCallback != null) {
                        new Thread(() -> onConfirmCallback.accept(buildKeyPointsJson(new ArrayList<>())))
                                .start();
                    }
                    return;
                }
                KeyPointConfirmPanel panel = new KeyPointConfirmPanel(act, basePrompt, fileObjectsMap, onConfirmCallback);
                panel.open();
            } catch (Exception e) {
                e.printStackTrace();
                if (onConfirmCallback != null) {
                    new Thread(() -> onConfirmCallback.accept(buildKeyPointsJson(new ArrayList<>())))
                            .start();
                }
            }
        });
    }

    /**
     * Builds the whole view tree in code and assigns the view fields; doExtract reads those
     * fields, so it is called only after the tree and dialog exist.
     */
    private void open() {
        // Scale factor fed to dp() for every size in this panel.
        float density = ctx.getResources().getDisplayMetrics().density;

        // 根容器
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_panel_sheet);
        root.setPadding(dp(16, density), dp(14, density), dp(16, density), dp(14, density));

        // 标题
        TextView title = text(ctx, "要点确认", 16, Color.parseColor("#343a40"), true);
        title.setCompoundDrawables(IconHelper.icon(ctx, R.drawable.ic_step_analyze, 18), null, null, null);
        title.setCompoundDrawablePadding(dp(8, density));
        root.addView(title);

        // 说明文字
        TextView hint = text(ctx, "请检查以下要点是否正确，可编辑或添加/删除", 13, Color.parseColor("#6c757d"), false);
        hint.setPadding(0, dp(4, density), 0, 0);
        root.addView(hint);

        // 要点列表容器（可滚动）
        itemListContainer = new LinearLayout(ctx);
        itemListContainer.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(itemListContainer, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Zero height with weight 1 lets the list take whatever height is left in the fixed-height
        // dialog, keeping the controls below it on screen.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        scrollLp.topMargin = dp(10, density);
        root.addView(scroll, scrollLp);

        // 提取中状态区域（提取时显示）
        extractingBox = new LinearLayout(ctx);
        extractingBox.setOrientation(LinearLayout.VERTICAL);
        extractingBox.setGravity(Gravity.CENTER);
        extractingBox.setVisibility(View.GONE);
        extractingBox.setPadding(0, dp(24, density), 0, dp(24, density));
        ProgressBar spinner = new ProgressBar(ctx);
        LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(dp(28, density), dp(28, density));
        spinnerLp.gravity = Gravity.CENTER;
        spinner.setLayoutParams(spinnerLp);
        // mutate() gives this spinner its own drawable state, so the blue tint does not spread to
        // other spinners sharing the drawable.
        spinner.getIndeterminateDrawable().mutate()
                .setColorFilter(Color.parseColor("#2196f3"), PorterDuff.Mode.SRC_IN);
        extractingBox.addView(spinner);
        extractingHint = text(ctx, "正在提取要点...", 14, Color.parseColor("#2196f3"), true);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(10, density);
        extractingHint.setLayoutParams(hintLp);
        extractingBox.addView(extractingHint);
        // Spinner and item rows share the scrolled container; only one of the two is visible at a
        // time.
        itemListContainer.addView(extractingBox);

        // 要点列表内容容器（提取完成后填充）
        itemsLay = new LinearLayout(ctx);
        itemsLay.setOrientation(LinearLayout.VERTICAL);
        itemListContainer.addView(itemsLay);

        // 倒计时进度条
        countdownBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams countdownLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(6, density));
        countdownLp.topMargin = dp(8, density);
        countdownBar.setLayoutParams(countdownLp);
        // Progress is counted in milliseconds: max 10000, starts full and drains 100 per tick.
        countdownBar.setMax(COUNTDOWN_MILLIS);
        countdownBar.setProgress(COUNTDOWN_MILLIS);
        // If tinting the progress drawable fails, the bar still works with its default colours.
        try {
            countdownBar.getProgressDrawable().setColorFilter(
                    Color.parseColor("#2196f3"), PorterDuff.Mode.SRC_IN);
        } catch (Exception ignored) {
        }
        root.addView(countdownBar);

        // Initial text for a full 10 s; updateCountdownText rewrites it on each tick.
        countdownText = text(ctx, "将在 10 秒后自动确认继续", 11, Color.parseColor("#6c757d"), false);
        countdownText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams countdownTextLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countdownTextLp.topMargin = dp(4, density);
        countdownText.setLayoutParams(countdownTextLp);
        root.addView(countdownText);

        // 重新提取区域
        TextView reextractHint = text(ctx, "补充信息重新提取", 13, Color.parseColor("#343a40"), true);
        LinearLayout.LayoutParams reextractHintLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reextractHintLp.topMargin = dp(10, density);
        reextractHint.setLayoutParams(reextractHintLp);
        root.addView(reextractHint);

        reextractInputField = new EditText(ctx);
        reextractInputField.setHint("输入补充提示信息帮助AI更准确提取要点（可选）...");
        reextractInputField.setTextSize(12);
        reextractInputField.setMaxLines(1);
        reextractInputField.setBackground(roundedBg("#f5f6f7", "#cfd3d7", dp(8, density)));
        int pad = dp(10, density);
        reextractInputField.setPadding(pad, dp(9, density), pad, dp(9, density));
        LinearLayout.LayoutParams reextractInputLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reextractInputLp.topMargin = dp(6, density);
        reextractInputField.setLayoutParams(reextractInputLp);
        root.addView(reextractInputField);

        reextractButton = actionButton(ctx, "重新提取", "#2196f3", density);
        LinearLayout.LayoutParams reextractBtnLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        reextractBtnLp.topMargin = dp(8, density);
        reextractButton.setLayoutParams(reextractBtnLp);
        // The hint is read and trimmed at click time; clicking with an empty field clears any
        // earlier hint, so that extraction uses basePrompt alone.
        reextractButton.setOnClickListener(v -> {
            lastUsedHint = reextractInputField.getText() != null
                    ? reextractInputField.getText().toString().trim() : "";
            doExtract();
        });
        root.addView(reextractButton);

        // 底部操作按钮行：[暂停] [添加]  ...  [确认]
        LinearLayout actionRow = new LinearLayout(ctx);
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionRowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionRowLp.topMargin = dp(10, density);
        actionRow.setLayoutParams(actionRowLp);

        pauseButton = outlineButton(ctx, "暂停", "#6c757d", density);
        // One button toggles between pause and resume depending on countdownPaused.
        pauseButton.setOnClickListener(v -> {
            if (countdownPaused) {
                resumeCountdown();
            } else {
                pauseCountdown();
            }
        });
        actionRow.addView(pauseButton);

        addButton = actionButton(ctx, "添加", "#6c757d", density);
        LinearLayout.LayoutParams addLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addLp.leftMargin = dp(8, density);
        addButton.setLayoutParams(addLp);
        // Appends a blank item; addKeyPointRow already adds it to keyPointItems, scrolls and
        // pauses, so the later pauseCountdown returns early. A blank key is dropped at confirm
        // unless the user types a name.
        addButton.setOnClickListener(v -> {
            KeyPointItem newKp = new KeyPointItem("", "");
            addKeyPointRow(newKp);
            if (!itemViews.isEmpty()) {
                View lastChild = itemViews.get(itemViews.size() - 1);
                // Posted so the scroll runs after layout has given the new row its bottom
                // coordinate.
                scroll.post(() -> scroll.smoothScrollTo(0, lastChild.getBottom()));
            }
            pauseCountdown();
        });
        actionRow.addView(addButton);

        TextView spacer = new TextView(ctx);
        // Zero width with weight 1 soaks up the spare width and pushes the confirm button to the
        // right edge.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
        actionRow.addView(spacer);

        confirmButton = actionButton(ctx, "确认继续", "#4CAF50", density);
        // A button confirm uses the delayed callback path (2 s).
        confirmButton.setOnClickListener(v -> confirm(false));
        actionRow.addView(confirmButton);

        root.addView(actionRow);

        dialog.setContentView(root);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Height is 75% of the screen's pixel height, e.g. a 2400 px screen gives 1800 px;
            // gravity BOTTOM makes it a bottom sheet.
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.75));
            w.setGravity(Gravity.BOTTOM);
        }
        // Closing the dialog any other way (back, touch outside) still confirms the current items,
        // with no delay. confirm() itself calls dismiss, and this listener then sees confirmed set
        // and does nothing.
        dialog.setOnDismissListener(d -> {
            if (!confirmed) {
                confirm(true);
            }
        });
        dialog.show();

        // 初始执行首次提取
        doExtract();
    }

    /**
     * 执行要点提取（初始和手动重新提取通用）。
     * 显示提取中状态，在后台线程调用 AI，完成后填充列表并开始倒计时。
     */
    private void doExtract() {
        // 停止旧倒计时，重置状态
        stopCountdown();
        // Resets the countdown so a re-extract started while counting or paused gives a fresh 10 s
        // once results arrive.
        countdownPaused = false;
        remainingMs = COUNTDOWN_MILLIS;
        countdownBar.setProgress(COUNTDOWN_MILLIS);
        updateCountdownText();
        setPauseButtonState(false);

        // 显示提取中，隐藏要点列表区
        itemsLay.setVisibility(View.GONE);
        // Switches to the spinner view and hides the countdown while the agent runs.
        extractingBox.setVisibility(View.VISIBLE);
        countdownBar.setVisibility(View.GONE);
        countdownText.setVisibility(View.GONE);
        // 禁用按钮
        reextractButton.setEnabled(false);
        // Controls stay disabled during extraction so the list cannot be edited or confirmed while
        // it is being replaced.
        reextractButton.setText("正在提取...");
        addButton.setEnabled(false);
        addButton.setAlpha(0.5f);
        confirmButton.setEnabled(false);
        confirmButton.setAlpha(0.5f);
        pauseButton.setEnabled(false);
        pauseButton.setAlpha(0.5f);
        reextractInputField.setEnabled(false);

        // 清空旧要点
        keyPointItems.clear();
        // With keyPointItems just cleared, this removes every row.
        rebuildItemViews();

        // agent.handle returns only when the model has answered, so the call runs on its own
        // thread and reports back through mainHandler.
        new Thread(() -> {
            JSONArray extracted = null;
            Exception extractError = null;
            try {
                // Example: basePrompt "P" with hint "Q" becomes "P\n\n补充提示：Q"; an empty hint
                // leaves basePrompt unchanged.
                String effectivePrompt = basePrompt;
                if (lastUsedHint != null && !lastUsedHint.isEmpty()) {
                    effectivePrompt = basePrompt + "\n\n补充提示：" + lastUsedHint;
                }
                extracted = extractKeyPoints(effectivePrompt);
            } catch (Exception e) {
                extractError = e;
                e.printStackTrace();
            }
            // Final copies so the posted lambda can capture them.
            final JSONArray finalExtracted = extracted;
            final Exception finalError = extractError;
            mainHandler.post(() -> {
                // If the dialog was already dismissed (and so confirmed), the result is discarded
                // and no views are touched.
                if (!dialog.isShowing()) return;
                // On failure a toast is shown, yet loading still runs with null, which yields the
                // placeholder item.
                if (finalError != null) {
                    ReApp.showToast("提取要点失败: " + finalError.getMessage(), ToastType.Err);
                }
                loadKeyPoints(finalExtracted);
                rebuildItemViews();

                // 切换回要点列表视图
                extractingBox.setVisibility(View.GONE);
                itemsLay.setVisibility(View.VISIBLE);
                countdownBar.setVisibility(View.VISIBLE);
                countdownText.setVisibility(View.VISIBLE);
                // 清空输入框
                reextractInputField.setText("");
                // 启用按钮
                reextractButton.setEnabled(true);
                reextractButton.setText("重新提取");
                addButton.setEnabled(true);
                addButton.setAlpha(1f);
                confirmButton.setEnabled(true);
                confirmButton.setAlpha(1f);
                pauseButton.setEnabled(true);
                pauseButton.setAlpha(1f);
                reextractInputField.setEnabled(true);

                // 开始10秒倒计时
                countdownPaused = false;
                remainingMs = COUNTDOWN_MILLIS;
                setPauseButtonState(false);
                // Countdown restarts from 10 s; the first tick fires 100 ms later.
                startCountdown();
            });
        }, "KeyPointExtractThread").start();
    }

    /**
     * 使用 KeyPointExtractorAgent 根据 prompt 提取要点。
     *
     * @param prompt 文档生成提示词（可包含补充信息）
     * @return 提取到的要点列表（keyPoints 数组），解析失败时返回 null
     */
    private JSONArray extractKeyPoints(String prompt) {
        // A new agent is built on each extraction, using the BASIC model tier and file tools over
        // fileObjectsMap.
        KeyPointExtractorAgent agent = AiServices.builder(KeyPointExtractorAgent.class)
                .chatLanguageModel(AgentBase.getAgentLlm(ModelTier.BASIC))
                .tools(new FileTools(fileObjectsMap))
                .build();
        // Exceptions from the agent propagate to doExtract's catch.
        String result = agent.handle(prompt);
        result = TextHelper.extractJsonFromResponse(result);

        JSONArray keyPoints = null;
        // A parse failure is only logged; keyPoints stays null and the single-object fallback
        // below gets a chance.
        try {
            keyPoints = JSONArray.parseArray(result);
        } catch (Exception e) {
            ReApp.debug("解析keyPoints失败: " + e.getMessage());
        }
        // Fallback: one object carrying "k", e.g. {"k":"主题","v":"…"}, is wrapped into a
        // one-element array. An object without "k", such as {"keyPoints":[…]}, leaves the result
        // null.
        if (keyPoints == null && result != null && result.startsWith("{")) {
            try {
                JSONObject first = JSONObject.parseObject(result);
                if (first != null && first.containsKey("k")) {
                    // 单个对象 → 包装为数组
                    keyPoints = new JSONArray();
                    try {
                        keyPoints.add(first);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
        }

        return keyPoints;
    }

    /**
     * Rebuilds the model from parsed JSON: entries that are not objects are skipped, as are keys
     * that are null or blank; keys are trimmed, values kept as given with null turned into "".
     * Example: [{"k":" 目标 ","v":null},"x",{"k":""}] loads one item ("目标", "").
     */
    private void loadKeyPoints(JSONArray keyPoints) {
        keyPointItems.clear();
        int loaded = 0;
        if (keyPoints != null && !keyPoints.isEmpty()) {
            for (int i = 0; i < keyPoints.size(); i++) {
                if (!(keyPoints.get(i) instanceof Map)) continue;
                JSONObject kp = keyPoints.getJSONObject(i);
                if (kp == null) continue;
                String k = kp.getString("k");
                String v = kp.getString("v");
                if (k == null || k.trim().isEmpty()) continue;
                keyPointItems.add(new KeyPointItem(k.trim(), v == null ? "" : v));
                loaded++;
            }
        }

        // With nothing usable, a placeholder is added; its key starts with a full-width "（", which
        // buildKeyPointsJson drops, so it never reaches the callback.
        if (loaded == 0) {
            keyPointItems.add(new KeyPointItem(
                    "（未提取到要点）",
                    "请补充信息后点击「重新提取」，或手动点击「添加」按钮新增要点"));
        }
    }

    /** 添加要点行（点击添加按钮时调用），滚动到新行并暂停倒计时 */
    private void addKeyPointRow(KeyPointItem item) {
        // addToList true appends the item to keyPointItems as well as adding its row.
        buildRow(item, true);
        if (!itemViews.isEmpty()) {
            View lastChild = itemViews.get(itemViews.size() - 1);
            // Relies on itemListContainer's parent being the ScrollView built in open().
            ScrollView scroll = (ScrollView) itemListContainer.getParent();
            scroll.post(() -> scroll.smoothScrollTo(0, lastChild.getBottom()));
        }
        pauseCountdown();
    }

    /**
     * Recreates every row from keyPointItems; addToList is false so the items are not appended a
     * second time.
     */
    private void rebuildItemViews() {
        itemsLay.removeAllViews();
        itemViews.clear();
        for (KeyPointItem item : keyPointItems) {
            buildRow(item, false);
        }
    }

    /**
     * 构建要点行（key输入框 + 删除按钮 + value输入框）
     */
    private void buildRow(KeyPointItem item, boolean addToList) {
        // Each row holds a reference to its KeyPointItem; the watchers below copy every edit into
        // it, so confirm needs no read-back from the views.
        float dpScale = ctx.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, dp(4, dpScale), 0, dp(6, dpScale));

        // 第一行：key输入框 + 删除按钮
        LinearLayout topRow = new LinearLayout(ctx);
        topRow.setOrientation(LinearLayout.HORIZONTAL);
        topRow.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(topRow, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // key输入框（编辑模式）
        EditText keyInput = new EditText(ctx);
        keyInput.setText(item.key);
        keyInput.setHint("要点名称");
        keyInput.setTextSize(13);
        keyInput.setTextColor(Color.parseColor("#1976d2"));
        keyInput.setHintTextColor(Color.parseColor("#90a4ae"));
        keyInput.setSingleLine(true);
        keyInput.setBackground(roundedBg("#eaf3fd", "#bcd9f5", dp(6, dpScale)));
        keyInput.setPadding(dp(10, dpScale), dp(6, dpScale), dp(10, dpScale), dp(6, dpScale));
        LinearLayout.LayoutParams keyLp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        keyLp.rightMargin = dp(6, dpScale);
        keyInput.setLayoutParams(keyLp);
        topRow.addView(keyInput);
        keyInput.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(android.text.Editable s) {
                // Stored untrimmed on each keystroke; trimming happens only when serializing.
                item.key = s == null ? "" : s.toString();
            }
        });

        // 删除按钮
        TextView deleteBtn = text(ctx, "×", 15, Color.parseColor("#dc3545"), true);
        deleteBtn.setPadding(dp(10, dpScale), dp(2, dpScale), dp(10, dpScale), dp(2, dpScale));
        // Removes by object identity, since KeyPointItem does not override equals, so two items
        // with the same text stay distinct. Deleting does not pause the countdown.
        deleteBtn.setOnClickListener(v -> {
            keyPointItems.remove(item);
            itemViews.remove(row);
            itemsLay.removeView(row);
        });
        topRow.addView(deleteBtn);

        // value输入框（编辑模式）
        EditText valueInput = new EditText(ctx);
        valueInput.setText(item.value);
        valueInput.setHint("请输入要点内容...");
        valueInput.setTextSize(13);
        valueInput.setMinLines(2);
        valueInput.setGravity(Gravity.TOP);
        valueInput.setBackground(roundedBg("#f5f6f7", "#cfd3d7", dp(8, dpScale)));
        valueInput.setPadding(dp(10, dpScale), dp(8, dpScale), dp(10, dpScale), dp(8, dpScale));
        LinearLayout.LayoutParams valLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valLp.topMargin = dp(4, dpScale);
        valueInput.setLayoutParams(valLp);
        row.addView(valueInput);
        valueInput.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(android.text.Editable s) {
                item.value = s == null ? "" : s.toString();
            }
        });

        // False when rebuilding from keyPointItems, true for rows added by the user.
        if (addToList) {
            keyPointItems.add(item);
        }
        itemViews.add(row);
        itemsLay.addView(row);
    }

    // ========== 倒计时 + 暂停/恢复 ==========

    /** 启动/恢复倒计时 */
    private void startCountdown() {
        // Cancelling first keeps at most one tick runnable pending, so repeated starts do not
        // speed up the countdown.
        stopCountdown();
        if (confirmed || countdownPaused) return;
        countdownRunnable = new Runnable() {
            @Override
            public void run() {
                // Checked on every tick: once confirmed, paused or dismissed, the loop stops
                // rescheduling itself.
                if (confirmed || countdownPaused || !dialog.isShowing()) return;
                // Example: from 10000, the 100th tick reaches 0 and confirms with the delayed
                // callback; after a pause at 6300 and a resume, 63 more ticks are needed.
                remainingMs -= TICK_MS;
                if (remainingMs <= 0) {
                    countdownBar.setProgress(0);
                    confirm(false);
                    return;
                }
                countdownBar.setProgress(remainingMs);
                updateCountdownText();
                mainHandler.postDelayed(this, TICK_MS);
            }
        };
        mainHandler.postDelayed(countdownRunnable, TICK_MS);
    }

    /** 暂停倒计时 */
    private void pauseCountdown() {
        // Ignored when already paused or after confirmation; remainingMs is kept for resume.
        if (countdownPaused || confirmed) return;
        countdownPaused = true;
        stopCountdown();
        setPauseButtonState(true);
        countdownText.setText("已暂停（剩余 " + remainSeconds() + " 秒）");
    }

    /** 恢复倒计时 */
    private void resumeCountdown() {
        // Continues from the current remainingMs rather than restarting at 10 s.
        if (confirmed) return;
        countdownPaused = false;
        setPauseButtonState(false);
        startCountdown();
    }

    /** 停止倒计时 */
    private void stopCountdown() {
        // removeCallbacks drops the pending tick; clearing the field makes a later stop a no-op.
        if (countdownRunnable != null) {
            mainHandler.removeCallbacks(countdownRunnable);
            countdownRunnable = null;
        }
    }

    /** 剩余秒数 */
    private int remainSeconds() {
        // Rounds up to whole seconds, floored at 1: 10000 → 10, 9900 → 9, 1000 → 1, 900 → 0 → 1.
        return Math.max(1, (remainingMs + 99) / 1000);
    }

    private void updateCountdownText() {
        countdownText.setText("将在 " + remainSeconds() + " 秒后自动确认继续");
    }

    /** 更新暂停按钮外观（暂停状态 = 绿色「已暂停」文字 + 绿色边框） */
    private void setPauseButtonState(boolean paused) {
        // Skipped if the button has not been built yet.
        if (pauseButton == null) return;
        float dpScale = ctx.getResources().getDisplayMetrics().density;
        if (paused) {
            pauseButton.setText("已暂停");
            pauseButton.setTextColor(Color.parseColor("#4CAF50"));
            pauseButton.setBackground(outlineBg("#4CAF50", dp(8, dpScale)));
        } else {
            pauseButton.setText("暂停");
            pauseButton.setTextColor(Color.parseColor("#6c757d"));
            pauseButton.setBackground(outlineBg("#cfd3d7", dp(8, dpScale)));
        }
    }

    /** 确认并关闭面板（skipDelay: 是否跳过回调延时，true=立即回调，false=延时2秒） */
    private void confirm(boolean skipDelay) {
        // Every confirm path is one-shot: later calls from the dismiss listener, a late tick or a
        // second click return here.
        if (confirmed) return;
        confirmed = true;
        stopCountdown();

        // Serialized before dismissing, so the callback gets the list as it stood at this moment.
        String result = buildKeyPointsJson(keyPointItems);
        Consumer<String> callback = onConfirmCallback;
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
        if (callback != null) {
            // The callback runs on its own thread; without skipDelay it waits 2 s first, and an
            // interrupt only shortens that wait.
            new Thread(() -> {
                if (!skipDelay) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignored) {
                    }
                }
                callback.accept(result);
            }, "KeyPointConfirmCB").start();
        }
    }

    /**
     * 将 KeyPointItem 列表转换为 keyPoints JSON 字符串
     * 格式: {"keyPoints":[{"k":"kpKey","v":"kpValue"},...]}
     */
    private static String buildKeyPointsJson(List<KeyPointItem> items) {
        JSONArray keyPoints = new JSONArray();
        if (items != null) {
            for (KeyPointItem item : items) {
                // Both key and value are trimmed here, since watchers store raw text.
                String k = item.key != null ? item.key.trim() : "";
                String v = item.value != null ? item.value.trim() : "";
                // 跳过占位要点
                if (k.startsWith("（")) continue;
                // 跳过名称为空的项
                if (k.isEmpty()) continue;
                JSONObject kp = new JSONObject();
                kp.put("k", k);
                kp.put("v", v);
                keyPoints.add(kp);
            }
        }
        JSONObject root = new JSONObject();
        root.put("keyPoints", keyPoints);
        // Example: items (" 主题 ", " 报告 ") and ("", "x") give {"keyPoints":[…]} holding one entry
        // with k 主题 and v 报告.
        return root.toJSONString();
    }

    // ========== UI 工具方法 ==========

    private static TextView text(Context ctx, String s, int spSize, int color, boolean bold) {
        TextView tv = new TextView(ctx);
        tv.setText(s);
        tv.setTextSize(spSize);
        tv.setTextColor(color);
        tv.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL);
        return tv;
    }

    /**
     * White bold label on a filled rounded background of the given colour.
     */
    private static TextView actionButton(Context ctx, String label, String bgHex, float dpScale) {
        TextView btn = new TextView(ctx);
        btn.setText(label);
        btn.setTextSize(13);
        btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(14, dpScale), dp(8, dpScale), dp(14, dpScale), dp(8, dpScale));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor(bgHex));
        bg.setCornerRadius(dp(8, dpScale));
        btn.setBackground(bg);
        return btn;
    }

    /**
     * Fill plus a 1 px stroke, not scaled by density.
     */
    private static GradientDrawable roundedBg(String fillHex, String strokeHex, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.parseColor(fillHex));
        gd.setCornerRadius(radius);
        gd.setStroke(1, Color.parseColor(strokeHex));
        return gd;
    }

    /** 线框圆角背景（白色填充 + 彩色描边） */
    private static GradientDrawable outlineBg(String strokeHex, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE);
        gd.setCornerRadius(radius);
        // dp(1, 1.5f) gives (int)(1.5 + 0.5) = 2, so the outline is always 2 px whatever the
        // screen density.
        gd.setStroke(dp(1, 1.5f), Color.parseColor(strokeHex));
        return gd;
    }

    /** 线框按钮（白色背景 + 彩色描边，文字同色） */
    private static TextView outlineButton(Context ctx, String label, String strokeHex, float dpScale) {
        // The label colour equals the stroke colour, so text and border match.
        TextView btn = text(ctx, label, 13, Color.parseColor(strokeHex), true);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(14, dpScale), dp(8, dpScale), dp(14, dpScale), dp(8, dpScale));
        btn.setBackground(outlineBg(strokeHex, dp(8, dpScale)));
        return btn;
    }

    /**
     * Rounds to the nearest pixel: 6 dp at density 2.75 gives (int)(16.5 + 0.5) = 17.
     */
    private static int dp(int value, float dpScale) {
        return (int) (value * dpScale + 0.5f);
    }

    /**
     * Mutable key/value pair shared between a row's watchers and keyPointItems; with no equals
     * override, list removal matches by identity.
     */
    private static class KeyPointItem {

        String key;
        String value;

        KeyPointItem(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }
}
