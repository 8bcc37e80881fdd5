/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.ocr.OcrResultModel (the on-device OCR SDK,
 * not served by any registry here): one recognized line of text, as InferManager (on Tesseract)
 * gives it. A fastjson bean: the OCR screens pass lists of it between activities as JSON.
 */
package com.baidu.ai.edge.core.ocr;

import android.graphics.Point;

import java.util.List;

public class OcrResultModel {

    /** The line's text. */
    private String label;
    /** How sure the engine is of the text, 0..1. */
    private float confidence;
    /** The line's box in image pixels: top-left, top-right, bottom-right, bottom-left. */
    private List<Point> points;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public List<Point> getPoints() {
        return points;
    }

    public void setPoints(List<Point> points) {
        this.points = points;
    }
}
