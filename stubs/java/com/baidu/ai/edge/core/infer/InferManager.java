/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.infer.InferManager (the on-device OCR SDK,
 * not served by any registry here). It hands on to Tesseract: Debian's libtesseract5 through
 * tess4j's JNA binding (net.sourceforge.tess4j, which loads the system library on x86-64 and arm64
 * alike), with the Simplified Chinese and English models of Debian's tesseract-ocr-chi-sim and
 * tesseract-ocr-eng. The constructor starts one engine, ocr() recognizes a Bitmap line by line with
 * each line's box, destroy() frees the engine.
 * Tesseract runs its work on OpenMP threads: before the library is first loaded, the thread count
 * of InferConfig becomes OMP_THREAD_LIMIT, and idle threads sleep (OMP_WAIT_POLICY=PASSIVE) rather
 * than spin, which on a busy machine slows recognition a hundredfold. Values already set in the
 * environment are kept.
 */
package com.baidu.ai.edge.core.infer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.baidu.ai.edge.core.base.BaseException;
import com.baidu.ai.edge.core.ocr.OcrInterface;
import com.baidu.ai.edge.core.ocr.OcrResultModel;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InferManager implements OcrInterface {

    /** Where Debian's tesseract-ocr-* packages put their models; TESSDATA_PREFIX comes first. */
    private static final String[] TESSDATA_DIRS = {
            "/usr/share/tesseract-ocr/5/tessdata", "/usr/share/tesseract-ocr/4.00/tessdata", "/usr/share/tessdata"};

    private interface CLib extends Library {
        int setenv(String name, String value, int overwrite);
    }

    private static TessAPI api;

    private TessBaseAPI handle;

    /**
     * Starts the engine with the Simplified Chinese model (and English beside it when installed).
     * serialNum is the SDK's activation number; Tesseract needs none.
     */
    public InferManager(Context context, InferConfig config, String serialNum) throws BaseException {
        String dataPath = findTessdata();
        if (dataPath == null) {
            throw new BaseException("No Tesseract model chi_sim.traineddata in TESSDATA_PREFIX or "
                    + Arrays.toString(TESSDATA_DIRS) + " (apt package tesseract-ocr-chi-sim)");
        }
        String language = new File(dataPath, "eng.traineddata").isFile() ? "chi_sim+eng" : "chi_sim";
        TessAPI a = loadApi(config.getThread());
        TessBaseAPI h = a.TessBaseAPICreate();
        if (a.TessBaseAPIInit3(h, dataPath, language) != 0) {
            a.TessBaseAPIDelete(h);
            throw new BaseException("Tesseract could not load " + language + " from " + dataPath);
        }
        a.TessBaseAPISetPageSegMode(h, ITessAPI.TessPageSegMode.PSM_AUTO);
        // keeps spaces between words as they are printed, and none between Chinese characters
        a.TessBaseAPISetVariable(h, "preserve_interword_spaces", "1");
        // a Bitmap carries no resolution; this spares the engine guessing one and warning about it
        a.TessBaseAPISetVariable(h, "user_defined_dpi", "300");
        handle = h;
    }

    private static synchronized TessAPI loadApi(int threads) throws BaseException {
        if (api == null) {
            try {
                CLib libc = Native.load("c", CLib.class);
                libc.setenv("OMP_THREAD_LIMIT", String.valueOf(threads), 0);
                libc.setenv("OMP_WAIT_POLICY", "PASSIVE", 0);
                api = TessAPI.INSTANCE;
            } catch (Throwable e) {
                throw new BaseException("Tesseract could not be loaded (apt package libtesseract5): " + e, e);
            }
        }
        return api;
    }

    private static String findTessdata() {
        List<String> dirs = new ArrayList<>();
        String prefix = System.getenv("TESSDATA_PREFIX");
        if (prefix != null) dirs.add(prefix);
        dirs.addAll(Arrays.asList(TESSDATA_DIRS));
        for (String dir : dirs) {
            if (new File(dir, "chi_sim.traineddata").isFile()) return dir;
        }
        return null;
    }

    @Override
    public synchronized List<OcrResultModel> ocr(Bitmap image, float confidence) throws BaseException {
        if (handle == null) throw new BaseException("The OCR engine was destroyed");
        if (image == null) throw new BaseException("No image");
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        image.getPixels(pixels, 0, w, 0, 0, w, h);
        // RGB, 3 bytes a pixel; a transparent pixel shows the white behind it
        ByteBuffer rgb = ByteBuffer.allocateDirect(w * h * 3);
        for (int c : pixels) {
            int alpha = c >>> 24;
            rgb.put((byte) over(c >> 16, alpha));
            rgb.put((byte) over(c >> 8, alpha));
            rgb.put((byte) over(c, alpha));
        }
        rgb.flip();

        List<OcrResultModel> results = new ArrayList<>();
        api.TessBaseAPISetImage(handle, rgb, w, h, 3, w * 3);
        try {
            if (api.TessBaseAPIRecognize(handle, null) != 0) {
                throw new BaseException("Tesseract could not recognize the image");
            }
            TessResultIterator ri = api.TessBaseAPIGetIterator(handle);
            if (ri == null) return results;
            int level = ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE;
            TessPageIterator pi = api.TessResultIteratorGetPageIterator(ri);
            IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1);
            IntBuffer right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
            do {
                Pointer p = api.TessResultIteratorGetUTF8Text(ri, level);
                if (p == null) continue;
                String text = p.getString(0, StandardCharsets.UTF_8.name()).trim();
                api.TessDeleteText(p);
                float conf = api.TessResultIteratorConfidence(ri, level) / 100f;
                if (text.isEmpty() || conf < confidence) continue;
                api.TessPageIteratorBoundingBox(pi, level, left, top, right, bottom);
                int l = left.get(0), t = top.get(0), r = right.get(0), b = bottom.get(0);
                OcrResultModel model = new OcrResultModel();
                model.setLabel(text);
                model.setConfidence(conf);
                model.setPoints(new ArrayList<>(Arrays.asList(
                        new Point(l, t), new Point(r, t), new Point(r, b), new Point(l, b))));
                results.add(model);
            } while (api.TessPageIteratorNext(pi, level) == ITessAPI.TRUE);
            api.TessResultIteratorDelete(ri);
        } finally {
            api.TessBaseAPIClear(handle);
        }
        return results;
    }

    private static int over(int channel, int alpha) {
        return ((channel & 0xff) * alpha + 255 * (255 - alpha)) / 255;
    }

    @Override
    public synchronized void destroy() {
        if (handle != null) {
            api.TessBaseAPIEnd(handle);
            api.TessBaseAPIDelete(handle);
            handle = null;
        }
    }
}
