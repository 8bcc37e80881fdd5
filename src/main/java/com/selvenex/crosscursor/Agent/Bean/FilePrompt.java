/*
 * Pairs prompt text with a map of files keyed by string; the constructor stores the caller's map
 * reference as passed.
 */
package com.selvenex.crosscursor.Agent.Bean;

import java.io.File;
import java.util.Map;

public class FilePrompt {
    public final Map<String, File> fileObjectsMap;

    public final String promptText;

    public FilePrompt(Map<String, File> fileObjectsMap, String promptText) {
        this.fileObjectsMap = fileObjectsMap;
        this.promptText = promptText;
    }
}
