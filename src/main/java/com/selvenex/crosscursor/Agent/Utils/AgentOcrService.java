/*
 * Turns local files into text for the agent and caches that text on disk. getOCRTextAtSavedOCRDir
 * is the cached entry point: it names a cache file by the MD5 of the file's absolute path, returns
 * non-empty cached text, and otherwise calls ocrFileBackText and writes back any non-empty result.
 * ocrFileBackText picks a route by extension. PDFs are rendered page by page through renderPage,
 * images are decoded, and both are passed to ocrBitmap, which starts the shared ReApp OCR engine
 * on first use. Text extensions are read directly, and errors are logged and returned as empty
 * strings rather than thrown.
 */
package com.selvenex.crosscursor.Agent.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Agent 用 OCR 服务层
 * 封装对 OCR 引擎（ReApp.OcrManager）面向 Agent RAG 场景的现成调用。
 *
 * <ul>
 *   <li>提供 OCR 结果乃至缓存文件的保存与读取</li>
 *   <li>🖼 确认的图片类型目前支持：jpg / jpeg / png / bmp / webp</li>
 *   <li>📄 文档类型支持：PDF（每页渲染后识别）</li>
 *   <li>📝 文本类型支持：txt / md / log / csv（直接读文本）</li>
 * </ul>
 *
 *
 * <p><b>hash 算法</b>：使用文件绝对路径字符串自身的 md5 作为 hash 的 key，
 * 也就是说 hash key 只代表文件路径名。同一文件内容不同路径下过的 hash 值
 * 不同（本策略）</p>
 *
 */
public class AgentOcrService {

    /** PDF 渲染目标最长边像素上限，防止大页面占用内存。 */
    private static final int MAX_RENDER_DIM = 2200;

    /**
     * 计算文件绝对路径字符串的 MD5 哈希值。
     */
    public static String computeOCRFileHash(File file) {
        // The key depends only on the path string, so the same content under another path misses
        // the cache, and a file rewritten at the same path keeps its earlier cached text.
        try {
            String path = file.getAbsolutePath();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(path.getBytes(StandardCharsets.UTF_8));
            // 用 BigInteger 转为非负 16 进制字符串
            BigInteger bigInt = new BigInteger(1, digest);
            // toString(16) drops leading zeros, so a key can be shorter than 32 hex digits; it
            // stays stable because every caller derives it through this same method.
            return bigInt.toString(16);
        } catch (Exception e) {
            // An empty string signals that hashing failed; isOCRResultExists treats it as no
            // result.
            return "";
        }
    }

    /**
     * Agent OCR 缓存目录：files/saved_ocr_results/
     * 文件名：{fileHash}.txt，内容为 OCR 完整 UTF-8 文本。
     * 相同绝对路径命中缓存。
     */
    public static File getOcrCacheDir() {
        File dir = new File(ReApp.c.getFilesDir(), "saved_ocr_results");
        // The directory is created on demand here, so callers can build cache paths without
        // preparing it first.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /**
     * 检查指定文件是否已有 OCR 结果
     */
    public static boolean isOCRResultExists(File file) {
        String hash = computeOCRFileHash(file);
        if (hash.isEmpty()) return false;
        File cacheFile = new File(getOcrCacheDir(), hash + ".txt");
        // A zero-length cache file counts as absent, matching the empty-cache cleanup in
        // getOCRTextAtSavedOCRDir.
        return cacheFile.exists() && cacheFile.length() > 0;
    }

    /**
     * 获取指定文件的 OCR 结果存储的 OCR Text
     */
    public static String getOCRTextAtSavedOCRDir(File file) {
        // A null or missing source returns empty before any hashing, so no cache file is ever
        // created for it.
        if (file == null || !file.exists()) return "";
        try {
            // 检查缓存
            String hash = computeOCRFileHash(file);
            File cacheFile = new File(getOcrCacheDir(), hash + ".txt");

            if (cacheFile.exists()) {
                // 再检查内容，避免使用空缓存
                String cached = readTextFile(cacheFile);
                if (cached != null && !cached.isEmpty()) {
                    return cached;
                }
                // 空缓存 → 删除后重新OCR
                ReApp.debug("AgentOCR WARN: " + file.getName() + " 命中空缓存，已清理并重新OCR");
                // Deleting before the new OCR means that if the new OCR yields nothing, no cache
                // file is left, so the next call tries again.
                cacheFile.delete();
            }

            // 未缓存/空缓存 → 执行OCR
            String ocrText = ocrFileBackText(file);
            // Null or empty text is returned without writing, so failed or blank recognitions are
            // retried on the next call instead of being cached.
            if (ocrText == null || ocrText.isEmpty()) return ocrText;

            // OCR 结果非空才写入缓存
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                // Any non-empty result is cached, including text read from txt/md/log/csv files
                // and the unsupported-type notice from ocrFileBackText.
                fos.write(ocrText.getBytes(StandardCharsets.UTF_8));
            }
            return ocrText;

        } catch (Exception e) {
            ReApp.debug("AgentOcrService ERROR: " + e.getMessage());
            return "";
        }
    }

    /**
     * 对本地文件执行 OCR，返回识别到的全部文本。
     *
     * <ul>
     *   <li>图片：BitmapFactory 解码 → ReApp.OCRBitmap → 返回识别文本</li>
     *   <li>PDF：PdfRenderer 逐页渲染 → ReApp.OCRBitmap → 合并</li>
     *   <li>文本：直接读文本文件</li>
     * </ul>
     *
     * @param file 本地文件（图片 / PDF / 文本）
     * @return 识别到的文本（无识别结果返回空串）
     */
    public static String ocrFileBackText(File file) {
        if (file == null || !file.exists()) return "";
        // Matching uses a lowercase copy under Locale.ROOT, so names like PHOTO.JPG or Doc.PDF are
        // recognised whatever the device locale.
        String fileName = file.getName().toLowerCase(Locale.ROOT);
        try {
            // PDF
            if (fileName.endsWith(".pdf")){
                // An IOException from PdfRenderer propagates to the catch below, which logs it and
                // returns an empty string.
                return ocrPdf(file);
            }
            // 图片
            if (   fileName.endsWith(".jpg")
                || fileName.endsWith(".jpeg")
                || fileName.endsWith(".png")
                || fileName.endsWith(".bmp")
                || fileName.endsWith(".webp"))
            {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap == null) {
                    String info = "AgentOcrService ERROR: 图片解码失败"
                            + " path=" + file.getAbsolutePath()
                            + " len=" + file.length() + "B";
                    ReApp.debug(info);
                    return "";
                }
                String text = ocrBitmap(bitmap);
                // ocrBitmap catches its own exceptions, so this recycle is reached after failed
                // recognition too.
                bitmap.recycle();
                return text;

            }

            // 文本
            if (   fileName.endsWith(".txt")
                || fileName.endsWith(".md")
                || fileName.endsWith(".log")
                || fileName.endsWith(".csv"))
            {
                return readTextFile(file);
            }
            // 暂不支持的文件
            ReApp.debug("AgentOcrService WARN: 暂不支持的文件类型 " + fileName);
            // Unlike failures, this returns a non-empty notice that includes the file name, so
            // callers get readable text instead of an empty string.
            return "(暂不支持识别的文件类型：" + file.getName() + ")";

        } catch (Exception e) {
            ReApp.debug("AgentOcrService ERROR: OCR " + file.getName() + " 失败 - " + e.getMessage());
        }
        return "";
    }

    // ===== PDF 逐页 OCR =====
    private static String ocrPdf(File pdfFile) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(pfd)) {

            int pageCount = renderer.getPageCount();
            for (int i = 0; i < pageCount; i++) {
                PdfRenderer.Page page = renderer.openPage(i);

                Bitmap bitmap = renderPage(page);
                // The page is closed before OCR because PdfRenderer allows only one open page at a
                // time, and the next openPage needs it closed.
                page.close();

                if (bitmap == null) continue;

                String pageText = ocrBitmap(bitmap);
                bitmap.recycle();

                // Pages with no recognised text are skipped and newlines go only between non-empty
                // pages, so text on pages 1 and 3 of three gives "p1\np3".
                if (!pageText.isEmpty()) {
                    if (sb.length() > 0) sb.append("\n");
                    sb.append(pageText);
                }
            }
        }
        return sb.toString();
    }

    /** 将 PDF 单页渲染为 ARGB_8888 Bitmap（白底）。 */
    private static Bitmap renderPage(PdfRenderer.Page page) {
        int w = page.getWidth();
        int h = page.getHeight();

        // 缩放倍数限制在 1.5 ~ 3 之间，宽高各自不超过 MAX_RENDER_DIM
        float scale = Math.max(1.5f,
                Math.min((float) MAX_RENDER_DIM / Math.max(w, h), 3f));

        // Example: a 400x600 page gives 2200/600 ≈ 3.67, clamped to 3, rendering 1200x1800. Scale
        // never drops below 1.5, and each side is capped at MAX_RENDER_DIM on its own after
        // scaling.
        int renderW = Math.min((int) (w * scale), MAX_RENDER_DIM);
        int renderH = Math.min((int) (h * scale), MAX_RENDER_DIM);

        Bitmap bitmap = Bitmap.createBitmap(renderW, renderH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts fully transparent, so the white fill gives the rendered
        // page an opaque background.
        canvas.drawColor(Color.WHITE);

        // Null clip and transform make PdfRenderer draw the whole page scaled to fill the bitmap.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        return bitmap;
    }

    // OCR
    private static String ocrBitmap(Bitmap bitmap) {
        try {

            // The engine is shared ReApp state; the first call that finds it null starts it, and a
            // failed start returns empty, so a later call tries again.
            if (ReApp.OcrManager == null) {
                try {
                    ReApp.InitOCRModel();
                    ReApp.debug("AgentOCR: OCR 引擎懒初始化完成");
                } catch (Exception e) {
                    ReApp.debug("AgentOcrService ERROR: OCR 引擎初始化失败 - " + e.getMessage());
                    return "";
                }
            }

            List<OcrResultModel> results = ReApp.OCRBitmap(bitmap);
            if (results == null || results.isEmpty()) return "";

            // 合并文本
            List<String> segments = new ArrayList<>();
            for (OcrResultModel item : results) {
                String label = item == null ? null : item.getLabel();
                // Null items and blank labels are dropped and kept labels trimmed, so labels " a
                // ", "", "b" join into "a\nb".
                if (label != null && !label.trim().isEmpty()) {
                    segments.add(label.trim());
                }
            }

            return String.join("\n", segments);
        } catch (Exception e) {
            ReApp.debug("AgentOcrService ERROR: ocrBitmap - " + e.getMessage());
            return "";
        }
    }

    /**
     * 读取文本文件，限制最大字节数，避免出现超大占用
     */
    private static String readTextFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            // At most 8 MiB (8,388,608 bytes) is read into the buffer; a larger file yields only
            // that leading part.
            int maxByte = 1024 * 1024 * 8;
            byte[] buffer = new byte[(int) Math.min(file.length(), maxByte)];
            int read = fis.read(buffer);
            // An empty file, or a read that returns -1, yields an empty string.
            if (read > 0) {
                return new String(buffer, 0, read, StandardCharsets.UTF_8);
            }
        } catch (Exception ignored) {}
        return "";
    }
}
