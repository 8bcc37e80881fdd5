/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.util.Util (the on-device OCR SDK, not
 * served by any registry here): the number of threads to give the OCR engine (InferManager, on
 * Tesseract).
 */
package com.baidu.ai.edge.core.util;

public class Util {

    /** The processors this JVM may use. */
    public static int getInferCores() {
        return Runtime.getRuntime().availableProcessors();
    }
}
