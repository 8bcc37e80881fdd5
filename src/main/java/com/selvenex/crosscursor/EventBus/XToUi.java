package com.selvenex.crosscursor.EventBus;

/**
 * EventBus message between the recitation screens: a command word ("Reload", "AllReload", "Cut")
 * and the list index it concerns (-1 or 0 when none). Neither value is checked.
 */
public class XToUi {
    private final String msg;
    private final int index;

    public XToUi(String msg, int index) {
        this.msg = msg;
        this.index = index;
    }

    public String getMsg() {
        return msg;
    }

    public int getIndex() {
        return index;
    }
}
