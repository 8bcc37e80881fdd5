/*
 * Three fixed audio type constants, used in comparisons and switches.
 */
package com.selvenex.crosscursor.Enum;

public enum AudioType {
    ASR,
    KSASR,
    KS
}
