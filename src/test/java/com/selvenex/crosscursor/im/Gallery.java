package com.selvenex.crosscursor.im;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store (MediaStore, authority "media"), which Robolectric has not: an entry
 * inserted with DISPLAY_NAME and RELATIVE_PATH is the file of that name in that public folder of the
 * shared storage, as on a device, and the app writes it through openOutputStream. Tests register it
 * with {@link #install()}, then read {@link #files()}.
 */
public class Gallery extends ContentProvider {

    private final List<File> files = new ArrayList<>();

    public static Gallery install() {
        return Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
    }

    /** The files entered in the media store, in the order entered. */
    public synchronized List<File> files() {
        return new ArrayList<>(files);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String dir = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        files.add(new File(Environment.getExternalStoragePublicDirectory(dir == null ? Environment.DIRECTORY_PICTURES : dir),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        return ContentUris.withAppendedId(uri, files.size());
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f;
        synchronized (this) {
            f = files.get((int) ContentUris.parseId(uri) - 1);
        }
        f.getParentFile().mkdirs();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
