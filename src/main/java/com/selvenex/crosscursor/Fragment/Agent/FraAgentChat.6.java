package com.selvenex.crosscursor.Fragment.Agent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Activity.BaseActivity;
import com.selvenex.crosscursor.Activity.Function.BrowsePictureActivity;
import com.selvenex.crosscursor.Activity.Function.ChooseFileActivity;
import com.selvenex.crosscursor.Agent.Utils.AgentOcrService;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.IconHelper;
import com.selvenex.crosscursor.Helper.TimeHelper;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FraAgentChat extends BaseFragment {

    private boolean isOCRAvailableFile(File file) {
        String name = file.getName();
        // The extension keeps its dot, so "Scan.PNG" gives ".png". A name without a dot gives "",
        // which matches nothing.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf(".")).toLowerCase() : "";
        return ext.matches(".*\\.(jpg|jpeg|png|bmp|webp|pdf|txt|md|log|csv)$");
    }

    private final List<JSONObject> currentSessionHistory = new ArrayList<>();

    private final List<File> selectedFiles = new ArrayList<>();
    private final List<String> selectedFilePaths = new ArrayList<>();
    private final HashSet<String> ocrProcessingPaths = new HashSet<>();
    private final HashSet<String> ocrDonePaths = new HashSet<>();
    private ImageView sendBt;
    private EditText inputEt;
    private LinearLayout filesScrollLay;
    private ViewGroup filesScroll;

    private void pickFiles() {
        GEDialog geDialog = new GEDialog(4,true,"选择附件类型","请选择要上传的附件类型");
        geDialog.setNagativeBt("选择文件", v -> {
            geDialog.dismiss();
            Intent intent = new Intent(getActivity(), ChooseFileActivity.class);
            // Request code 3 matches the branch in onActivityResult that reads "wps_file_path".
            startActivityForResult(intent, 3);
        });
        geDialog.setConfirmBt("选择图像", v -> {
            geDialog.dismiss();
            pickImages();
        });
    }

    private void pickImages() {
        for (String permission : Constant.pickup_img_permissions) {
            int res = ContextCompat.checkSelfPermission(requireContext(), permission);
            if (res != PackageManager.PERMISSION_GRANTED) {
                // If any permission is missing, the whole set is requested again under code 103,
                // which onRequestPermissionsResult matches.
                this.requestPermissions(Constant.pickup_img_permissions, 103);
                return;
            }
        }
        selectImgForAgent();
    }

    private void selectImgForAgent() {
        // Up to 9 images can be picked, and request code 1 is handled in onActivityResult. The
        // capture authority has to match a FileProvider declared by the app.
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
        // A single denial is enough to cancel the picker.
        if (requestCode == 103) {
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
        // A cancelled picker returns null data and is ignored; resultCode is not checked.
        if (data == null) return;
        // This stops once the fragment is detached.
        if (getContext() == null) return;

        if (requestCode == 1) {
            List<String> paths = Matisse.obtainPathResult(data);
            for (String p : paths) {
                addFileToSelection(new File(p));
            }
            refreshFileChips();
            startOcrForFiles();
        } else if (requestCode == 3) {
            // File picked from ChooseFileActivity
            String filePath = data.getStringExtra("wps_file_path");
            // A missing or empty path is ignored without a message.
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

    /**
     * Duplicates are detected by absolute path, so the same file picked twice appears once.
     */
    private void addFileToSelection(File file) {
        for (File existing : selectedFiles) {
            if (existing.getAbsolutePath().equals(file.getAbsolutePath())) return;
        }
        selectedFiles.add(file);
        selectedFilePaths.add(file.getAbsolutePath());
    }

    private void showOcrProgressRing(boolean show) {
        androidx.fragment.app.FragmentActivity activity = getActivity();
        // Only a BaseActivity host has the shared progress bar; other hosts show none.
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).pro_bar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void updateSendButtonState() {
        // While any file is in OCR, sending is disabled. Otherwise the button stays enabled and is
        // only dimmed to 0.5 when there is neither text nor a file.
        boolean busy = !ocrProcessingPaths.isEmpty();
        sendBt.setEnabled(!busy);
        if (busy) { sendBt.setAlpha(0.4f); }
        else { sendBt.setAlpha(inputEt.getText().toString().trim().isEmpty() && selectedFiles.isEmpty() ? 0.5f : 1f); }
    }

    private void startOcrForFiles() {
        boolean anyToProcess = false;
        List<File> filesSnapshot = new ArrayList<>(selectedFiles);
        for (File f : filesSnapshot) {
            String path = f.getAbsolutePath();
            // Paths already in progress are skipped, so repeated calls never queue a file twice.
            // Types outside the OCR list are never processed.
            if (ocrProcessingPaths.contains(path) || !isOCRAvailableFile(f)) continue;
            boolean cached = AgentOcrService.isOCRResultExists(f);
            // A cached result is marked done without starting the thread.
            if (cached) { ocrDonePaths.add(path); continue; }
            ocrProcessingPaths.add(path); anyToProcess = true;
        }
        // Chips are refreshed even when nothing needs OCR, so cached files show their check mark.
        if (!anyToProcess) { refreshFileChips(); return; }
        // Chips are redrawn before the thread starts so the spinners appear at once.
        refreshFileChips();
        showOcrProgressRing(true);
        updateSendButtonState();
        new Thread(() -> {
            // The loop iterates a copy so the UI thread can change selectedFiles while OCR runs.
            // Only paths still marked as processing are handled.
            for (File f : new ArrayList<>(selectedFiles)) {
                String path = f.getAbsolutePath();
                if (!ocrProcessingPaths.contains(path)) continue;
                ReApp.eventPost(new BaseEvent(EventBusType.AgentStatusEvent, "正在OCR识别：" + f.getName()));
                String text = AgentOcrService.getOCRTextAtSavedOCRDir(f);
                // An empty result is not recorded as done, so the chip goes back to the plain icon
                // without a check mark.
                if (text == null || text.isEmpty()) { ReApp.debug("AgentOCR WARN: " + f.getName() + " 识别结果为空，将在发送时重试"); }
                else { ocrDonePaths.add(path); }
                // The path leaves the processing set whatever the outcome. Otherwise the send
                // button would stay disabled.
                ocrProcessingPaths.remove(path);
                if (getActivity() != null) {
                    runOnUiThread(() -> {
                        // The ring hides only once no file is left in progress.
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
        String name = file.getName();
        String ext = name.contains(".") ? name.substring(name.lastIndexOf(".")).toLowerCase() : "";
        // Unlike the OCR list, this one includes gif. Everything else opens as a document.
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
            File dir = new File(requireContext().getCacheDir(), "agent_files");
            // An existing copy is overwritten on each call, and any IOException gives null.
            if (!dir.exists()) dir.mkdirs();
            outFile = new File(dir, filename);
            try (InputStream is = requireContext().getAssets().open("demo/" + filename);
                 OutputStream os = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return outFile;
    }

    private void refreshFileChips() {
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
            // Names longer than 18 characters become their first 15 plus "...", which is 18 in
            // total.
            if (name.length() > 18) name = name.substring(0, 15) + "...";
            label.setText(name);
            label.setTextSize(13);
            label.setTextColor(Color.parseColor("#1565c0"));

            boolean isProcessing = ocrProcessingPaths.contains(f.getAbsolutePath());
            if (!isProcessing) {
                label.setCompoundDrawables(IconHelper.icon(getContext(), R.drawable.ic_file_doc, 14f), null, null, null);
                // This converts dp to px with rounding: 6 dp at density 2.625 is 15.75, and adding
                // 0.5 gives 16.
                label.setCompoundDrawablePadding((int) (6 * getResources().getDisplayMetrics().density + 0.5f));
            }
            chip.addView(label);

            if (isProcessing) {
                ProgressBar pb = new ProgressBar(getContext());
                int dp2px14 = (int) (14 * getResources().getDisplayMetrics().density + 0.5f);
                LinearLayout.LayoutParams ppLp = new LinearLayout.LayoutParams(dp2px14, dp2px14);
                ppLp.rightMargin = (int) (6 * getResources().getDisplayMetrics().density + 0.5f);
                pb.setLayoutParams(ppLp);
                // mutate() keeps the tint from reaching the drawable shared with other progress
                // bars.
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
            close.setOnClickListener(v -> {
                // Both lists are updated together and have to stay in step. The OCR sets are left
                // as they are, so a file removed and added again keeps its done mark.
                selectedFiles.remove(f);
                selectedFilePaths.remove(f.getAbsolutePath());
                refreshFileChips();
            });
            chip.addView(close);

            filesScrollLay.addView(chip);
        }
        updateSendButtonState();
    }

    /**
     * 导出当前对话为长图或 PDF，用户可选择格式
     */
    private void exportConversation() {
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
        pro_bar.setVisibility(View.VISIBLE);
    }

    private void hideExportLoading() {
        // This does nothing when the bar is null or already hidden.
        if (pro_bar != null && pro_bar.getVisibility() == View.VISIBLE) {
            pro_bar.setVisibility(View.GONE);
        }
    }

    private void renderConversationExport(boolean asLongPng) {
        showExportLoading();
        // The context and activity are read on the UI thread before the work starts, because
        // requireContext throws once the fragment is detached.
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

    /**
     * Each block has a fixed height in unscaled pixels. draw receives the block's top edge and has
     * to stay within that height, because the next block starts at top + height + GAP.
     */
    private abstract class ExpBlock {
        int height;
        abstract void draw(Canvas canvas, int absTop);
    }

    private class ExpSectionBlock extends ExpBlock {
        private final String title;
        /**
         * The accent bar runs from y+4 to y+40 inside the 44 px height, and the text baseline sits
         * at y+34.
         */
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

    private class ExpFooterBlock extends ExpBlock {
        private final String text;
        /**
         * The dashed rule spans 56 to 1024, leaving 56 px margins on the 1080 canvas. The text is
         * centered at 540, half the width.
         */
        ExpFooterBlock(Context ctx, String text) { this.text = text; this.height = 84; }
        @Override void draw(Canvas canvas, int y) {
            Paint dp = new Paint();
            dp.setColor(0xFFCBD5E1); dp.setStrokeWidth(2);
            dp.setPathEffect(new android.graphics.DashPathEffect(new float[]{10, 8}, 0));
            canvas.drawLine(56, y + 10, 1024, y + 10, dp);
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(0xFF64748B); tp.setTextSize(26);
            tp.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, 540, y + 52, tp);
        }
    }

    /**
     * This matches a title of 2 to 40 characters between book-title brackets, followed by an
     * article number in Arabic digits or Chinese numerals. Group 1 is the title and group 2 is the
     * number.
     */
    private static final Pattern LAW_REF_PATTERN =
            Pattern.compile("《([^《》]{2,40})》第([0-9零一二三四五六七八九十百千零〇两]+)条");

    private Bitmap buildConversationBitmap(Context ctx) {
        final int W = 1080, GAP = 26;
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
                // find() runs before the size check. The cap of 6 counts distinct references
                // across the whole conversation, so once six are collected, later answers add
                // none. putIfAbsent keeps the first occurrence, and the LinkedHashMap keeps the
                // cards in first-seen order.
                while (m.find() && lawRefs.size() < 6) {
                    String lawName = m.group(1), art = m.group(2);
                    lawRefs.putIfAbsent(lawName + "@" + art, new String[]{lawName, art});
                }
            }
        }
        java.util.List<ExpBlock> lawCards = new java.util.ArrayList<>();
        for (String[] ref : lawRefs.values()) {
            // A failed number conversion or lookup drops only that card, and the remaining
            // references are still fetched.
            try {
                int artNum = articleToNumber("第" + ref[1] + "条");
                com.selvenex.crosscursor.Bean.Law.LawDetailsInfo found = fetchLawArticle(ref[0], artNum);
                if (found != null && found.getContent() != null && !found.getContent().isEmpty())
                    lawCards.add(new ExpLawCardBlock(ctx, "《" + ref[0] + "》第" + ref[1] + "条", found.getContent()));
            } catch (Exception ignored) {}
        }
        // The heading is added only when at least one article was found.
        if (!lawCards.isEmpty()) { blocks.add(new ExpSectionBlock(ctx, "相关知识条文原文")); blocks.addAll(lawCards); }
        blocks.add(new ExpFooterBlock(ctx, "本对话由「律衡 TCLA」AI 业务助手生成 · © 示例公司 2023-2026"));
        // The total height is the padding at top and bottom plus each block's height and one GAP
        // per block, including a trailing GAP after the footer. A section and a footer alone give
        // 128 + (44+26) + (84+26) = 308.
        int pad = 64, captureHeight = pad * 2;
        for (ExpBlock b : blocks) captureHeight += b.height + GAP;
        long bytesFull = (long) W * 4 * captureHeight;
        // The scale is a single step, not fitted to the limit. At 0.66 the pixel count falls to
        // about 0.44 of full size, and the 1080-wide canvas becomes 712 px wide.
        float scale = bytesFull > MAX_BYTES ? 0.66f : 1.0f;
        int scaledW = Math.max(1, (int)(W * scale));
        // The height never drops below 400 px, and the +1 absorbs the truncation of the scaled
        // height.
        int scaledH = Math.max(400, (int)(captureHeight * scale) + 1);
        Bitmap bmp = Bitmap.createBitmap(scaledW, scaledH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Blocks draw in unscaled 1080-wide coordinates, and the canvas scale maps them onto the
        // smaller bitmap.
        canvas.scale(scale, scale);
        canvas.drawColor(Color.WHITE);
        int y = pad;
        for (ExpBlock b : blocks) { b.draw(canvas, y); y += b.height + GAP; }
        return bmp;
    }

}
