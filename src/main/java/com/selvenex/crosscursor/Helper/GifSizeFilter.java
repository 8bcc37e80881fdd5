package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.InputStream;
import java.util.Set;

/**
 * Matisse filter for the GIF picker (FileHelper.SelectGif): turns down a GIF narrower than
 * minWidth or lower than minHeight pixels, or larger than maxSize bytes. Other types pass. A size
 * the provider did not report, or a GIF whose dimensions cannot be read, is not held against it.
 */
public class GifSizeFilter extends Filter {
    private final int mMinWidth;
    private final int mMinHeight;
    private final int mMaxSize;

    public GifSizeFilter(int minWidth, int minHeight, int maxSizeInBytes) {
        mMinWidth = minWidth;
        mMinHeight = minHeight;
        mMaxSize = maxSizeInBytes;
    }

    @Override
    protected Set<MimeType> constraintTypes() {
        return MimeType.of(MimeType.GIF);
    }

    @Override
    public IncapableCause filter(Context context, Item item) {
        if (!needFiltering(context, item)) return null;
        if (item.size > mMaxSize) {
            return new IncapableCause("GIF图片不能超过" + (mMaxSize / 1024 / 1024) + "M");
        }
        // 只读取尺寸，不解码整张图
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream is = context.getContentResolver().openInputStream(item.getContentUri())) {
            BitmapFactory.decodeStream(is, null, options);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (options.outWidth > 0 && options.outHeight > 0
                && (options.outWidth < mMinWidth || options.outHeight < mMinHeight)) {
            return new IncapableCause("GIF图片尺寸不能小于" + mMinWidth + "x" + mMinHeight);
        }
        return null;
    }
}
