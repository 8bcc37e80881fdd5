/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.infer.InferConfig (the on-device OCR SDK,
 * not served by any registry here): the settings of the OCR engine that InferManager starts on
 * Tesseract. The SDK reads its model from the app's assets (the folder named in the constructor);
 * Tesseract's model is the system's tessdata (Debian's tesseract-ocr-chi-sim and
 * tesseract-ocr-eng), so the asset folder is not read.
 */
package com.baidu.ai.edge.core.infer;

import android.content.res.AssetManager;

public class InferConfig {

    private int thread = 1;

    public InferConfig(AssetManager assetManager, String modelDir) {
    }

    /** How many threads the engine may use for one recognition. */
    public void setThread(int thread) {
        this.thread = Math.max(1, thread);
    }

    int getThread() {
        return thread;
    }
}
