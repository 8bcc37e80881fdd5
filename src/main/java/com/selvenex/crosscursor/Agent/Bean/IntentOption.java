/*
 * One intent-recognition choice linking a display label to the TaskType it stands for.
 */
package com.selvenex.crosscursor.Agent.Bean;

import com.selvenex.crosscursor.Agent.Enum.TaskType;

/**
 * 意图识别结果选项
 */
public class IntentOption {
    public String label;
    public TaskType taskType;

    public IntentOption(String label, TaskType taskType) {
        this.label = label;
        this.taskType = taskType;
    }

    /**
     * Returns only the label, so anything that renders the option through toString shows just that
     * text.
     */
    @Override
    public String toString() {
        return label;
    }
}
