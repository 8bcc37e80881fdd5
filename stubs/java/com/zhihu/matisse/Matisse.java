/*
 * Stands in for com.zhihu.matisse.Matisse (the Matisse image picker), which no registry serves.
 * Matisse.from(activity or fragment).choose(types)...forResult(requestCode) opens the system's
 * picker (ACTION_GET_CONTENT, openable files of the chosen MIME types, several at once when
 * maxSelectable > 1); its answer comes back to that activity's or fragment's onActivityResult.
 * obtainResult reads the picked uris out of that answer (one uri or a ClipData list), drops those
 * that an added Filter turns down (showing the cause) and keeps at most maxSelectable;
 * obtainPathResult turns them into file paths: a file: uri's own path, a content: uri's file when
 * the provider names a readable one, else a copy of its content in the app's cache directory
 * (cache/matisse/). theme, countable, capture and the image engine are kept but change nothing:
 * the system picker has its own look and offers no capture here.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.fragment.app.Fragment;

import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class Matisse {

    // what the last forResult asked for: the filters and the most files to keep
    static volatile SelectionCreator sLastSelection;
    private static volatile Context sAppContext;

    private final WeakReference<Activity> mActivity;
    private final WeakReference<Fragment> mFragment;

    private Matisse(Activity activity, Fragment fragment) {
        mActivity = new WeakReference<>(activity);
        mFragment = new WeakReference<>(fragment);
        sAppContext = activity.getApplicationContext();
    }

    /** The answer comes back to the activity's onActivityResult. */
    public static Matisse from(Activity activity) {
        return new Matisse(activity, null);
    }

    /** The answer comes back to the fragment's onActivityResult. */
    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment.requireActivity(), fragment);
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    /** Starts the system picker for the given request code. */
    void start(Intent intent, int requestCode) {
        Fragment fragment = mFragment.get();
        Activity activity = mActivity.get();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /** The picked uris of the picker's answer (filtered, at most maxSelectable). */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        SelectionCreator selection = sLastSelection;
        Context context = sAppContext;
        if (selection == null) return uris;
        List<Uri> kept = new ArrayList<>();
        for (Uri uri : uris) {
            if (kept.size() >= selection.mMaxSelectable) break;
            IncapableCause cause = null;
            if (context != null && !selection.mFilters.isEmpty()) {
                Item item = new Item(uri, mimeTypeOf(context, uri), sizeOf(context, uri));
                for (Filter filter : selection.mFilters) {
                    cause = filter.filter(context, item);
                    if (cause != null) break;
                }
            }
            if (cause == null) {
                kept.add(uri);
            } else {
                IncapableCause.handleCause(context, cause);
            }
        }
        return kept;
    }

    /** The picked files as paths (see the top of this file); a file that can't be read is left out. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        Context context = sAppContext;
        for (Uri uri : obtainResult(data)) {
            String path = pathOf(context, uri);
            if (path != null) paths.add(path);
        }
        return paths;
    }

    private static String pathOf(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (context == null) return null;
        String named = queryString(context, uri, MediaStore.MediaColumns.DATA);
        if (named != null && new File(named).canRead()) return named;
        String name = queryString(context, uri, OpenableColumns.DISPLAY_NAME);
        if (name == null || name.isEmpty()) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeTypeOf(context, uri));
            name = "picked" + (ext == null ? "" : "." + ext);
        }
        File dir = new File(context.getCacheDir(), "matisse");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File out = new File(dir, System.currentTimeMillis() + "_" + name.replace('/', '_'));
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            return out.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            out.delete();
            return null;
        }
    }

    private static String mimeTypeOf(Context context, Uri uri) {
        String type = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? context.getContentResolver().getType(uri) : null;
        if (type == null) {
            String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            if (ext != null) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }
        return type;
    }

    private static long sizeOf(Context context, Uri uri) {
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            return f.isFile() ? f.length() : -1;
        }
        String size = queryString(context, uri, OpenableColumns.SIZE);
        try {
            return size == null ? -1 : Long.parseLong(size);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String queryString(Context context, Uri uri, String column) {
        try (Cursor c = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int i = c.getColumnIndex(column);
                if (i >= 0 && !c.isNull(i)) return c.getString(i);
            }
        } catch (RuntimeException e) {
            // the provider doesn't have that column
        }
        return null;
    }
}
