/*
 * Two model tiers; the trailing comma after ADVANCED is legal.
 */
package com.selvenex.crosscursor.Enum;

public enum ModelTier {
    BASIC,
    ADVANCED,


}
