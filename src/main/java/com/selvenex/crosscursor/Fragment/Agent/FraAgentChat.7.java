package com.selvenex.crosscursor.Fragment.Agent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Agent.Bean.AgentMsg;
import com.selvenex.crosscursor.Agent.Tools.LawSearchTools.LawCitationExtractor;
import com.selvenex.crosscursor.Bean.Law.LawDetailsInfo;
import com.selvenex.crosscursor.Bean.Law.LawInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.AudioType;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Fragment.BaseFragment;
import com.selvenex.crosscursor.Helper.TextHelper;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class FraAgentChat extends BaseFragment {

    private View agentAsrBt;
    private View agentAsrPro;
    private boolean isAsrRunning = false;

    public static volatile boolean stopRequested = false;
    private volatile AgentMsg activeDocGenSteps = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EditText inputEt;
    private DrawerLayout drawer;

    private final List<Object> historyDisplayItems = new ArrayList<>();

    /**
     * Ascent is negative and descent positive, so this places the baseline so that the middle of
     * the glyph box sits at centerY. Example: ascent -20 and descent 6 give a baseline at centerY
     * + 7.
     */
    private static float textCenterBaseline(Paint paint, float centerY) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return centerY - (fm.ascent + fm.descent) / 2f;
    }

    /**
     * Returns String text blocks and String[][] tables in document order. A line is a table row
     * only when, trimmed, it starts and ends with a pipe and is longer than two characters.
     * Separator rows are dropped, so a table made only of separators adds nothing.
     */
    private static List<Object> splitMarkdownTables(String markdown) {
        List<Object> result = new ArrayList<>();
        List<String> pending = new ArrayList<>();
        List<String[]> table = new ArrayList<>();
        boolean inTable = false;
        // The -1 limit keeps trailing empty lines, so blank lines at the end of the text survive.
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
                    if (!table.isEmpty()) {
                        result.add(table.toArray(new String[0][]));
                    }
                    table = new ArrayList<>();
                    // The first non-row line ends the table and starts the next text block.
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

    private static String[] splitTableRow(String line) {
        // The outer pipes are cut off, and the -1 limit keeps empty cells, so "| a | |" gives
        // ["a", ""].
        String[] parts = line.substring(1, line.length() - 1).split("\\|", -1);
        for (int i = 0; i < parts.length; i++) {
            parts[i] = stripCellMarkdown(parts[i].trim());
        }
        return parts;
    }

    private static boolean isSeparatorRow(String[] row) {
        if (row.length == 0) return false;
        for (String cell : row) {
            String c = cell.trim();
            // Every cell must look like "---", ":--" or ":-:". A single empty or other cell makes
            // it a data row.
            if (c.isEmpty() || !c.matches(":?-+:?")) return false;
        }
        return true;
    }

    private static String stripCellMarkdown(String raw) {
        // A link [text](target) keeps only its text. Bold markers and backticks are removed.
        String s = raw.replaceAll("\\[([^\\]]*)\\]\\([^)]*\\)", "$1");
        return s.replace("**", "").replace("`", "");
    }

    /**
     * 按法规名称与条目序号获取原文；查不到或超时返回 null。同步阻塞：调用方需在后台线程。
     */
    private static LawDetailsInfo fetchLawArticle(String lawName, int chunkOrder) {
        try {
            // Each of the two requests is awaited for at most 10 seconds, so a call can block for
            // about 20 seconds. The method never throws; every failure path returns null.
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
            searchLatch.await(10, TimeUnit.SECONDS);
            LawInfo matched = pickBestLawMatch(searchRef.get(), lawName.trim());
            // A doc_id of 0 counts as no match.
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
            // chunkOrder is 1-based: 1 returns the first detail. Zero, negative values, values
            // past the end and a missing or timed-out list all give null.
            if (details == null || chunkOrder <= 0 || chunkOrder > details.size()) return null;
            return details.get(chunkOrder - 1);
        } catch (Exception e) {
            // This includes an interrupt while waiting on either latch.
            return null;
        }
    }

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

    private File saveExportPng(Bitmap source) throws IOException {
        File dir = new File(requireContext().getExternalFilesDir(null), "export");
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir, "对话记录_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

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
            // The page is A4 in PostScript points. The bitmap is scaled to fit the width inside a
            // 24 pt margin and cut into page-high slices. Example: a 1094 x 4000 bitmap gives
            // scale 0.5, 1588 source pixels per page and ceil(2000 / 794) = 3 pages, and the last
            // page shows the remaining 824 pixels. A bitmap of zero height yields no pages.
            float sliceSourceHeight = (pageHeight - margin * 2f) / scale;
            int pageCount = (int) Math.ceil((source.getHeight() * scale) / (pageHeight - margin * 2f));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            for (int i = 0; i < pageCount; i++) {
                PdfDocument.PageInfo info = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, i + 1).create();
                PdfDocument.Page page = pdf.startPage(info);
                Canvas canvas = page.getCanvas();
                canvas.drawColor(Color.WHITE);
                float top = i * (pageHeight - margin * 2f) / scale;
                // On the last page the slice is shorter than a full page, and the destination rect
                // shrinks with it so the image is not stretched.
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
            // Runs even when drawing or writing fails, so the document's resources are released.
            pdf.close();
        }
        return file;
    }

    private void openExportFile(File file, String mime) {
        // The success toast comes first, so it shows even when no app can open the file.
        ReApp.showToast("已导出：" + file.getName(), ToastType.Suc);
        try {
            // getUriForFile throws if the file lies outside the paths configured for this
            // authority. The catch then shows the export path instead of opening a viewer.
            Uri uri = FileProvider.getUriForFile(requireContext(), requireContext().getPackageName() + ".sample.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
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

    private static class ParsedConsultation {
        final String answer;
        final List<LawCitationExtractor.Claim> claims;

        ParsedConsultation(String answer, List<LawCitationExtractor.Claim> claims) {
            this.answer = answer;
            this.claims = claims;
        }
    }

    @Override
    public void onEventBusArrived(Object data) {
        if (!(data instanceof BaseEvent)) return;
        BaseEvent event = (BaseEvent) data;

        if (event.getEvent() == EventBusType.AgentStatusEvent) {
            runOnUiThread(this::refreshTokenPanel);
            // The volatile field is read once into a local, so a concurrent reset to null cannot
            // fall between the check and addStep.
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

        // Speech results reach the input only while recognition is running on this screen.
        if (event.getEvent() == EventBusType.OnASRAgentChatActivity && isAsrRunning) {
            String asresult = (String) event.getObj();
            String[] splitStr = TextHelper.splitStringAtCursor(ReApp.asrKtUtils.getLast_word(), ReApp.asrKtUtils.getCurrent_content_idx());
            String newText = splitStr[0] + asresult;
            runOnUiThread(() -> {
                // The result is inserted between the text before and after the cursor. The cursor
                // is left right after the inserted result.
                String finalUiText = splitStr[1].isEmpty() ? newText : (newText + splitStr[1]);
                inputEt.setText(finalUiText);
                inputEt.setSelection(newText.length());
            });
        }
    }

    /**
     * Code 2 and any unknown code both map to Android, matching the default used when a session
     * has no client_no.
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

    @Override
    public void onDestroy() {
        // Recording is stopped first, so no further speech results are written into the input.
        if (isAsrRunning && ReApp.asrKtUtils != null) {
            isAsrRunning = false;
            ReApp.asrKtUtils.stopRecorderFor(AudioType.ASR);
        }
        // The flag is static, so this stop request applies beyond this instance.
        stopRequested = true;
        stopTypewriter();
        stopConsultCountdown();
        // Drops every pending post on this handler, so queued UI work cannot run after destroy.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // Throws any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site, so checked exceptions pass the
        // compiler. The return type lets callers write "throw rethrow(e)" so the branch is seen to
        // end.
        throw (T) thrown;
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.H> {

        final int TYPE_HEADER = 0;
        final int TYPE_SESSION = 1;
        /**
         * This aliases the fragment's list, so the adapter shows whatever historyDisplayItems
         * holds. A notify call is still needed after changing it.
         */
        final List<Object> displayItems = historyDisplayItems;

        @Override
        public int getItemViewType(int position) {
            // JSONObject items are sessions. Anything else is bound as a header and cast to
            // String.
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
                // The two named group headers are left aligned, and every other header is centred.
                boolean left = "最近".equals(header) || "更早".equals(header);
                h.headerTv.setText(header);
                h.headerTv.setGravity(left ? Gravity.START : Gravity.CENTER);
                return;
            }

            JSONObject session = (JSONObject) item;
            String summary = session.getString("summary");
            if (summary != null) {
                // Whitespace runs become one space, a trailing run of two or more dots is removed,
                // and the title is cut to 20 characters. Example: "  Lease\n\ndispute..." becomes
                // "Lease dispute".
                summary = summary.replaceAll("\\s+", " ").trim();
                summary = summary.replaceAll("\\.{2,}$", "");
                if (summary.length() > 20) summary = summary.substring(0, 20);
            }
            h.titleTv.setText(summary != null ? summary : "");

            // Sessions without client_no count as Android (2), so no cross-client notice is shown
            // for them.
            int clientNo = session.containsKey("client_no") ? session.getIntValue("client_no") : 2;
            h.clientIv.setImageResource(getClientIconRes(clientNo));
            h.clientIv.setContentDescription(getClientNoName(clientNo) + "端会话");

            h.titleTv.setOnClickListener(v -> {
                drawer.closeDrawer(GravityCompat.START);
                if (clientNo != 2) {
                    ReApp.showToast("该对话来自" + getClientNoName(clientNo)
                            + "端，可继续对话，但该端的特殊操作在本端可能无法打开", ToastType.Info);
                }
                loadSessionHistory(session.getString("session_id"));
            });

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
             * Both layouts share this holder, so the views absent from the inflated layout are
             * null. Header rows use only headerTv.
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

    private class ExpTable {
        private static final int CPAD = 14;
        private static final int RPAD = 10;
        private static final int BORDER = 2;

        private final int cols;
        private final int[] colW;
        private final int[] rowTop;
        private final StaticLayout[][] cells;
        final int width;
        final int height;

        /**
         * Column widths are shared in proportion to each column's widest cell plus padding,
         * counting at least 38 px of need. Each column is then raised to at least max(40, 10% of
         * w), and the other columns absorb the difference so the total stays w. Example with w =
         * 1000 and needs 38, 400, 400: the first column gets 45 and is raised to 100, and the
         * others get 477 each. The 54 px overflow is taken back as 27 from each, giving 100, 450,
         * 450.
         */
        ExpTable(String[][] grid, int w) {
            this.width = w;
            int rows = grid.length;
            int cols = 1;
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
                    // The first row is the header. It is recognised by reference and measured with
                    // the bold header font, so its width matches how it is drawn.
                    TextPaint font = (row == grid[0]) ? headFont : bodyFont;
                    need[c] = Math.max(need[c], font.measureText(row[c]) + CPAD * 2f);
                }
            }
            colW = new int[cols];
            float sum = 0;
            for (int c = 0; c < cols; c++) sum += Math.max(need[c], 38);
            int minColW = Math.max(40, (int) (w * 0.1f));
            boolean[] isMinified = new boolean[cols];
            int clamped = 0;
            for (int c = 0; c < cols; c++) {
                colW[c] = (int) (Math.max(need[c], 38) * w / sum);
                if (colW[c] < minColW) {
                    colW[c] = minColW;
                    isMinified[c] = true;
                }
                clamped += colW[c];
            }
            int remaining = w - clamped;
            int freeCount = 0;
            for (boolean b : isMinified) if (!b) freeCount++;
            if (freeCount > 0) {
                int share = remaining / freeCount;
                for (int c = 0; c < cols; c++) if (!isMinified[c]) colW[c] += share;
                remaining -= share * freeCount;
            }
            // Whatever integer division left over, positive or negative, goes to the last column,
            // so the widths add up exactly to w.
            colW[cols - 1] += remaining;

            cells = new StaticLayout[rows][cols];
            int[] rowH = new int[rows];
            for (int r = 0; r < rows; r++) {
                int h = 0;
                for (int c = 0; c < cols; c++) {
                    // Rows shorter than the widest row are padded with empty text, so every slot
                    // in cells gets a layout.
                    String text = c < grid[r].length ? grid[r][c] : "";
                    TextPaint font = (r == 0) ? headFont : bodyFont;
                    // Layout width is the column width minus both paddings, but never under 20 px,
                    // so a very narrow column still wraps instead of getting a zero or negative
                    // width.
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
            for (int r = 0; r < rows; r++) rowTop[r + 1] = rowTop[r] + rowH[r];
            // BORDER is added so the bottom rule, drawn at top + height, stays inside the reported
            // height.
            height = rowTop[rows] + BORDER;
        }

        void draw(Canvas canvas, int top) {
            int rows = rowTop.length - 1;
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(0xFFF1F5F9);
            // Only the header row gets the shaded background.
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
            canvas.drawLine(0, top, width, top, rule);
            canvas.drawLine(0, top + height, width, top + height, rule);
            canvas.drawLine(0, top, 0, top + height, rule);
            canvas.drawLine(width, top, width, top + height, rule);
            for (int r = 1; r < rows; r++) {
                canvas.drawLine(0, top + rowTop[r], width, top + rowTop[r], rule);
            }
            int x = 0;
            // Only inner column lines are drawn here, because the outer edges are drawn above.
            for (int c = 0; c < cols - 1; c++) {
                x += colW[c];
                canvas.drawLine(x, top, x, top + height, rule);
            }
        }
    }
}
