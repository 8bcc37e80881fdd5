/*
 * Stands in for com.zhihu.matisse.SelectionCreator (the Matisse image picker), which no registry
 * serves: the chain of options after Matisse.from(...).choose(types); forResult opens the system
 * picker (see com.zhihu.matisse.Matisse for what each option does there).
 */
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class SelectionCreator {

    private final Matisse mMatisse;
    private final Set<MimeType> mMimeTypes;
    final List<Filter> mFilters = new ArrayList<>();
    int mMaxSelectable = 1;
    private boolean mShowSingleMediaType;
    private boolean mCapture;
    private CaptureStrategy mCaptureStrategy;
    private int mThemeId;
    private boolean mCountable;
    private GlideEngine mImageEngine;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        mMatisse = matisse;
        mMimeTypes = mimeTypes;
    }

    /** Only the chosen types are offered (the system picker always does so). */
    public SelectionCreator showSingleMediaType(boolean showSingleMediaType) {
        mShowSingleMediaType = showSingleMediaType;
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        mCapture = enable;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        mCaptureStrategy = captureStrategy;
        return this;
    }

    public SelectionCreator theme(int themeId) {
        mThemeId = themeId;
        return this;
    }

    public SelectionCreator countable(boolean countable) {
        mCountable = countable;
        return this;
    }

    /** The most files kept from one pick; more than 1 lets the picker take several. */
    public SelectionCreator maxSelectable(int maxSelectable) {
        mMaxSelectable = Math.max(1, maxSelectable);
        return this;
    }

    public SelectionCreator addFilter(Filter filter) {
        if (filter != null) mFilters.add(filter);
        return this;
    }

    public SelectionCreator imageEngine(GlideEngine imageEngine) {
        mImageEngine = imageEngine;
        return this;
    }

    /** Opens the system picker; its answer goes to onActivityResult with this request code. */
    public void forResult(int requestCode) {
        List<String> types = new ArrayList<>();
        for (MimeType t : mMimeTypes) types.add(t.toString());
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (types.size() == 1) {
            intent.setType(types.get(0));
        } else {
            intent.setType(commonType(types));
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toArray(new String[0]));
        }
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, mMaxSelectable > 1);
        Matisse.sLastSelection = this;
        mMatisse.start(intent, requestCode);
    }

    /** "image/*" for image types, "*\/*" for a mix. */
    private static String commonType(List<String> types) {
        String top = null;
        for (String t : types) {
            String head = t.substring(0, t.indexOf('/'));
            if (top == null) top = head;
            else if (!top.equals(head)) return "*/*";
        }
        return top == null ? "*/*" : top + "/*";
    }
}
