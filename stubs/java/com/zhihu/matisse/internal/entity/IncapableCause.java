/*
 * Stands in for com.zhihu.matisse.internal.entity.IncapableCause (the Matisse image picker),
 * which no registry serves: why a filter turned a picked file down. The picker stand-in (see
 * com.zhihu.matisse.Matisse) drops that file and shows the message as a toast (there is no
 * picker screen left to hold a dialog, so DIALOG shows as a toast too; NONE shows nothing).
 */
package com.zhihu.matisse.internal.entity;

import android.content.Context;
import android.widget.Toast;

public class IncapableCause {

    public static final int TOAST = 0x00;
    public static final int DIALOG = 0x01;
    public static final int NONE = 0x02;

    private final int mForm;
    private final String mMessage;

    public IncapableCause(String message) {
        this(TOAST, message);
    }

    public IncapableCause(int form, String message) {
        mForm = form;
        mMessage = message;
    }

    public static void handleCause(Context context, IncapableCause cause) {
        if (cause == null || cause.mForm == NONE || cause.mMessage == null) return;
        Toast.makeText(context, cause.mMessage, Toast.LENGTH_SHORT).show();
    }
}
