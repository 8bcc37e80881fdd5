/*
 * Stores per-conversation pinned, muted and blocked flags and a remark in the "im_conv_settings"
 * preferences. Each value is keyed by conversation id plus a suffix, reads fall back to false or
 * "" when unset, and setters write asynchronously with apply.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvenex.crosscursor.ReApp;

public class IMConvSettings {

    private static SharedPreferences sp() {
        return ReApp.c.getSharedPreferences("im_conv_settings", Context.MODE_PRIVATE);
    }

    /**
     * For example, "123" and "muted" give "123_muted". A null id becomes "null_muted" by string
     * concatenation.
     */
    private static String key(String convId, String suffix) {
        return convId + "_" + suffix;
    }

    public static boolean isPinned(String convId) {
        return sp().getBoolean(key(convId, "pinned"), false);
    }

    public static void setPinned(String convId, boolean value) {
        sp().edit().putBoolean(key(convId, "pinned"), value).apply();
    }

    public static boolean isMuted(String convId) {
        return sp().getBoolean(key(convId, "muted"), false);
    }

    public static void setMuted(String convId, boolean value) {
        sp().edit().putBoolean(key(convId, "muted"), value).apply();
    }

    public static boolean isBlocked(String convId) {
        return sp().getBoolean(key(convId, "blocked"), false);
    }

    public static void setBlocked(String convId, boolean value) {
        sp().edit().putBoolean(key(convId, "blocked"), value).apply();
    }

    public static String getRemark(String convId) {
        return sp().getString(key(convId, "remark"), "");
    }

    /**
     * A blank remark deletes the key so getRemark returns "" again. Others are stored trimmed,
     * e.g. "  boss " becomes "boss".
     */
    public static void setRemark(String convId, String remark) {
        SharedPreferences.Editor editor = sp().edit();
        if (remark == null || remark.trim().isEmpty()) {
            editor.remove(key(convId, "remark"));
        } else {
            editor.putString(key(convId, "remark"), remark.trim());
        }
        editor.apply();
    }
}
