/*
 * Callback that OCRViewSelect calls with the label of the OCR result the user tapped.
 */
package com.selvenex.crosscursor.Interface;

public interface OnOcrResultSelectListener {
    void onOcrResultSelected(String selectedText);
}
