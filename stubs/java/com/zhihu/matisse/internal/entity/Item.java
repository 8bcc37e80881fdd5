/*
 * Stands in for com.zhihu.matisse.internal.entity.Item (the Matisse image picker), which no
 * registry serves: one picked file as the filters see it (its uri, MIME type and size in bytes),
 * made by com.zhihu.matisse.Matisse from the system picker's result.
 */
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

public class Item {

    public final String mimeType;
    /** In bytes; -1 if the provider didn't tell. */
    public final long size;
    private final Uri uri;

    public Item(Uri uri, String mimeType, long size) {
        this.uri = uri;
        this.mimeType = mimeType;
        this.size = size;
    }

    public Uri getContentUri() {
        return uri;
    }
}
