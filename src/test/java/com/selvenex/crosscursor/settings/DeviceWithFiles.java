package com.selvenex.crosscursor.settings;

import android.os.Environment;

import com.selvenex.crosscursor.AppHost;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The host's part for the pickers: a device whose external storage already holds a Word document
 * and a recording when the app starts, so that the app's own media scan (ReApp.onCreate ->
 * FileHelper.searchMediaFile) finds them. It puts the files there, then starts ReApp as it is.
 * Tests ask for it with @Config(application = DeviceWithFiles.class).
 */
public class DeviceWithFiles extends ReApp {

    public static final String DOC = "Documents/起诉状.docx";
    public static final String AUDIO = "Music/会见当事人.wav";
    public static final String SHORT_AUDIO = "Music/提示音.wav";

    @Override
    public void onCreate() {
        File root = Environment.getExternalStorageDirectory();
        try {
            write(new File(root, DOC), "PK docx placeholder".getBytes("UTF-8"));
            write(new File(root, AUDIO), AppHost.wav(4));
            write(new File(root, SHORT_AUDIO), AppHost.wav(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    private static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }
}
