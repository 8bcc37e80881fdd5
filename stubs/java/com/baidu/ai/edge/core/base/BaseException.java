/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.base.BaseException (the on-device OCR SDK,
 * not served by any registry here): the checked error of the OCR engine stand-in (InferManager, on
 * Tesseract).
 */
package com.baidu.ai.edge.core.base;

public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }

    public BaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
