package com.selvenex.crosscursor.Bean;

import android.graphics.Bitmap;

/**
 * A named picture kept in memory. The fields are public, and the name follows the
 * "<prefix>_<group>#<index>@<suffix>.<ext>" pattern by which the pictures are grouped into PDFs.
 */
public class BitmapItem {
    public String name;
    public Bitmap bitmap;

    public BitmapItem(String name, Bitmap bitmap) {
        this.name = name;
        this.bitmap = bitmap;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
