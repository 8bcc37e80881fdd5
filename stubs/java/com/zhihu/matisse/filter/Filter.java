/*
 * Stands in for com.zhihu.matisse.filter.Filter (the Matisse image picker), which no registry
 * serves: the base of a rule that turns picked files down (e.g. the app's GifSizeFilter). The
 * picker stand-in (see com.zhihu.matisse.Matisse) runs every added filter on each picked file
 * and drops those for which filter() gives a cause.
 */
package com.zhihu.matisse.filter;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.util.Set;

public abstract class Filter {

    /** The types this filter looks at. */
    protected abstract Set<MimeType> constraintTypes();

    /** Null to keep the file, else why it is turned down. */
    public abstract IncapableCause filter(Context context, Item item);

    /** Whether the file is of one of constraintTypes(). */
    protected boolean needFiltering(Context context, Item item) {
        for (MimeType type : constraintTypes()) {
            if (type.toString().equalsIgnoreCase(item.mimeType)) return true;
        }
        return false;
    }
}
