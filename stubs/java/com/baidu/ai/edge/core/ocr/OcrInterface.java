/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.ocr.OcrInterface (the on-device OCR SDK,
 * not served by any registry here): what ReApp keeps of the OCR engine. InferManager implements it
 * on Tesseract.
 */
package com.baidu.ai.edge.core.ocr;

import android.graphics.Bitmap;

import com.baidu.ai.edge.core.base.BaseException;

import java.util.List;

public interface OcrInterface {

    /**
     * The lines of text found in the image, top to bottom, each with its box in the image's pixels;
     * lines whose confidence (0..1) is below confidence are left out.
     */
    List<OcrResultModel> ocr(Bitmap image, float confidence) throws BaseException;

    /** Frees the engine; it can't be used afterwards. */
    void destroy();
}
