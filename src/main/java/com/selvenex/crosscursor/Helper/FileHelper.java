/*
 * Provides static file, image and network helpers used across the app. searchMediaFile() starts a
 * background walk of external storage that sorts office documents and audio files into the static
 * lists below. It then publishes the document lists through ReApp.wpsFiles, sets
 * ReApp.isMediaFileSearched and posts MediaFilesUpdateEvent. Other helpers save, decode, rotate
 * and compress bitmaps under Constant folders, DCIM or the cache dir, and move files through
 * ReApp.Bosclient (object storage) and ReApp.ok (OkHttp). The rest launch Matisse pickers from
 * ActivityManager's current activity, copy asset folders, and group bitmaps into PDFs zipped into
 * Documents.
 */
package com.selvenex.crosscursor.Helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.pdf.PdfDocument;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.services.bos.model.PutObjectResponse;
import com.selvenex.crosscursor.Bean.BitmapItem;
import com.selvenex.crosscursor.Bean.Function.MediaFileInfo;
import com.selvenex.crosscursor.Bean.Function.MediaInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Enum.EventBusType;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.EventBus.BaseEvent;
import com.selvenex.crosscursor.Interface.FileExistenceCallback;
import com.selvenex.crosscursor.Interface.Progress.ProgressListener;
import com.selvenex.crosscursor.Interface.Progress.ProgressResponseBody;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.R;
import com.selvenex.crosscursor.ReApp;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

//思路一：从根目录遍历所有文件得出结果 缺点，多层嵌套，效率较低
public class FileHelper {

    /**
     * Results of the latest scan. Only the scan thread fills them, and it clears them at the start
     * of each run. On every run the same list objects, not copies, are passed to
     * MediaInfo.setData.
     */
    private static final List<MediaFileInfo> ppts =new ArrayList<>();
    private static final List<MediaFileInfo> words =new ArrayList<>();
    private static final List<MediaFileInfo> excels =new ArrayList<>();
    private static final List<MediaFileInfo> pdfs =new ArrayList<>();
    /**
     * Public and never wrapped into ReApp.wpsFiles, so callers read it directly after the update
     * event. Only audio files larger than 100 KiB end up here.
     */
    public static final List<MediaFileInfo> music =new ArrayList<>();

    /**
     * Each call starts a fresh thread and returns at once. Completion is signalled only by
     * MediaFilesUpdateEvent after every list is filled.
     */
    public static void searchMediaFile() {
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                ReApp.wpsFiles.clear(); //清除旧数据防止重复
                // The category lists are cleared as well, because the recursive walk only ever
                // appends to them.
                ppts.clear();
                words.clear();
                excels.clear();
                pdfs.clear();
                music.clear();
                // The walk starts at the external storage root and goes depth-first, descending
                // into each subdirectory as soon as it is met in the listing.
                searchMediaFile(Environment.getExternalStorageDirectory().toString() + File.separator);
                //集合数据组装
                MediaInfo mediaInfo = new MediaInfo();
                mediaInfo.setMedia_type("PPT");
                mediaInfo.setData(ppts);
                ReApp.wpsFiles.add(mediaInfo);

                mediaInfo = new MediaInfo();
                mediaInfo.setMedia_type("Word");
                mediaInfo.setData(words);
                ReApp.wpsFiles.add(mediaInfo);

                mediaInfo = new MediaInfo();
                mediaInfo.setMedia_type("Excel");
                mediaInfo.setData(excels);
                ReApp.wpsFiles.add(mediaInfo);

                mediaInfo = new MediaInfo();
                mediaInfo.setMedia_type("PDF");
                mediaInfo.setData(pdfs);
                ReApp.wpsFiles.add(mediaInfo);
                // The flag is set before the event is posted, so a listener that checks it on
                // receiving the event sees true.
                ReApp.isMediaFileSearched = true;
                ReApp.eventPost(new BaseEvent(EventBusType.MediaFilesUpdateEvent,null));//文件搜索完毕通知更新
            }
        };
        t.start();
    }

    /**
     * Returns silently when the path is missing, is not a directory, or cannot be listed
     * (listFiles returns null). Files are classified only by a case-sensitive suffix match on the
     * name.
     */
    private static void searchMediaFile(String mediaPath) {
        File files = new File(mediaPath);
        if (!files.exists() || !files.isDirectory()) {
            return;
        }
        File[] f = files.listFiles();
        if (f == null) {
            return;
        }
        for (File s : f) {
            if (s.isDirectory()) {
                searchMediaFile(s.getPath());
            } else if (s.getName().endsWith(".ppt") || s.getName().endsWith(".pptx")) {
                try {
                    // Opening a stream doubles as a readability check, because an unreadable file
                    // throws and is skipped by the catch. The size comes from available() on the
                    // freshly opened stream, an int widened to long, so it cannot exceed
                    // Integer.MAX_VALUE.
                    FileInputStream XlsDataFile = new FileInputStream(s);
                    MediaFileInfo mediaFileInfo = new MediaFileInfo(s.getName(), (long) (XlsDataFile.available()), TimeHelper.yyyy_MM_dd_HH_mm.format(new Date(s.lastModified())), s.getAbsolutePath());
                    ppts.add(mediaFileInfo);
                    XlsDataFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (s.getName().endsWith(".xls") || s.getName().endsWith(".xlsx")) {
                try {
                    FileInputStream XlsDataFile = new FileInputStream(s);
                    MediaFileInfo mediaFileInfo = new MediaFileInfo(s.getName(), (long) (XlsDataFile.available()), TimeHelper.yyyy_MM_dd_HH_mm.format(new Date(s.lastModified())), s.getAbsolutePath());
                    excels.add(mediaFileInfo);
                    XlsDataFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (s.getName().endsWith(".doc") || s.getName().endsWith(".docx")) {
                try {
                    FileInputStream XlsDataFile = new FileInputStream(s);
                    MediaFileInfo mediaFileInfo = new MediaFileInfo(s.getName(), (long) (XlsDataFile.available()), TimeHelper.yyyy_MM_dd_HH_mm.format(new Date(s.lastModified())), s.getAbsolutePath());
                    words.add(mediaFileInfo);
                    XlsDataFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (s.getName().endsWith(".pdf")) {
                try {
                    FileInputStream XlsDataFile = new FileInputStream(s);
                    MediaFileInfo mediaFileInfo = new MediaFileInfo(s.getName(), (long) (XlsDataFile.available()), TimeHelper.yyyy_MM_dd_HH_mm.format(new Date(s.lastModified())), s.getAbsolutePath());
                    pdfs.add(mediaFileInfo);
                    XlsDataFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (s.getName().endsWith(".mp3") || s.getName().endsWith(".wav") ||s.getName().endsWith(".aac") ||s.getName().endsWith(".m4a") ||s.getName().endsWith(".ogg") ||s.getName().endsWith(".amr") ||s.getName().endsWith(".flac")) {
                try {
                    FileInputStream XlsDataFile = new FileInputStream(s);
                    // The threshold is 1024*100 = 102400 bytes, so a 90,000-byte clip is dropped
                    // and a 150,000-byte track is kept. Size is measured with available() here as
                    // well.
                    if(XlsDataFile.available() > 1024*100){ //这里就过滤了一些噪音文件，实用满足基本需求
                        MediaFileInfo mediaFileInfo = new MediaFileInfo(s.getName(), (long) (XlsDataFile.available()), TimeHelper.yyyy_MM_dd_HH_mm.format(new Date(s.lastModified())), s.getAbsolutePath());
                        music.add(mediaFileInfo);
                    }
                    XlsDataFile.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes only files, recursively, and leaves every directory, including the argument itself,
     * in place. A non-directory argument does nothing, and the results of delete() are ignored.
     */
    public static void deleteFilesInDirectory(File directory) {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        deleteFilesInDirectory(file); // 递归处理子目录
                    } else {
                        file.delete(); // 删除文件
                    }
                }
            }
        }
    }

    /// 将bitmap保存到外部存储并附带文件名 方便分享到其他应用
    /// @param bitmap
    public static String saveBitmapToExternal(Bitmap bitmap,String fileName) {
        // Writes JPEG at quality 90 whatever extension fileName has, into a named folder under
        // public DCIM. It then asks the media scanner to index the file, using ReApp.c as context.
        // Returns the absolute path, or null on a null bitmap, a failed mkdirs or an IOException.
        if (bitmap == null) {
            Log.e("saveBitmap", "Bitmap is null, can't save.");
            return null;
        }

        try {
            // 1. 外部路径：/storage/emulated/0/DCIM/律衡/
            File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "律衡");

            // 2. 自动创建目录
            if (!path.exists()) {
                // mkdirs returns false on failure; the path.exists() check just above keeps an
                // already existing folder from reaching this branch.
                boolean created = path.mkdirs(); // 创建多级目录
                if (!created) {
                    Log.e("saveBitmap", "创建目录失败：" + path.getAbsolutePath());
                    return null;
                }
            }

            // 3. 创建图片文件
            File file = new File(path, fileName);
            // FileOutputStream truncates an existing file, so a repeated fileName overwrites the
            // earlier image.
            FileOutputStream fos = new FileOutputStream(file);

            // 4. 保存 Bitmap
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

            Log.i("saveBitmap", "图片保存成功：" + file.getAbsolutePath());
            // scanFile is asynchronous, so the returned path may appear in the gallery only after
            // this method has returned.
            MediaScannerConnection.scanFile(ReApp.c, new String[]{file.getAbsolutePath()}, null, null);
            return file.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("saveBitmap", "图片保存失败: " + e.getMessage());
            return null;
        }
    }

    /// 将bitmap保存到文件夹中 方便快速呼出
    /// @param bitmap 要保存的图片
    /// @param fileName 保存的名称（带.jpg或.png）
    public static String saveBitmap(Bitmap bitmap, String fileName) {
        // Like saveBitmapToExternal but writes under Constant.IMG_FOLDER and does no media scan.
        // Output is always JPEG at quality 90, even for a ".png" name. Returns the absolute path,
        // or null on failure.
        if (bitmap == null) {
            Log.e("saveBitmap", "Bitmap is null, can't save.");
            return null;
        }

        try {
            // 定义文件路径
            File file = new File(Constant.IMG_FOLDER, fileName);

            // 自动创建父目录
            File parentFile = file.getParentFile();
            if (parentFile != null && !parentFile.exists()) {
                boolean created = parentFile.mkdirs(); // 创建多级目录
                if (!created) {
                    Log.e("saveBitmap", "创建目录失败：" + parentFile.getAbsolutePath());
                    return null;
                }
            }

            // 保存图片
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

            Log.i("saveBitmap", "图片保存成功：" + file.getAbsolutePath());
            return file.getAbsolutePath();

        } catch (IOException e) {
            e.printStackTrace();
            Log.e("saveBitmap", "图片保存失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns false for directories and missing paths; only a regular file is deleted, and
     * delete()'s own result is returned.
     */
    public static boolean delFile(String path) {
        File file = new File(path);
        if (file.isFile()) {
            return file.delete();
        }
        return false;
    }

    /**
     * Removes the whole Constant.BASE_DIR tree, including BASE_DIR itself.
     */
    public static void deleteDir() {
        deleteDir(new File(Constant.BASE_DIR));
    }

    private static void deleteDir(File rootDir) {
        if (rootDir.exists() && rootDir.isDirectory()) {
            // requireNonNull throws NullPointerException when the directory cannot be listed.
            // Children go first because File.delete fails on a non-empty directory.
            for (File child : Objects.requireNonNull(rootDir.listFiles())){
                if (child.isFile()) {
                    child.delete();
                }else if (child.isDirectory()){
                    deleteDir(child);
                }
            }
            // The root is deleted last, after recursion has emptied it.
            rootDir.delete();
        }
    }

    /**
     * 复制文件
     * @param fromFile 复制的源文件
     * @param toFile 复制到的新文件
     * @param rewrite true为进行重新写操作
     */
    public static void copyfile(File fromFile, File toFile, Boolean rewrite ) {

        // Returns without copying when the source is missing, is not a regular file or cannot be
        // read.
        if (!fromFile.exists() || !fromFile.isFile() || !fromFile.canRead()) {
            return;
        }

        // requireNonNull throws for a target with no parent component, such as new File("x.txt").
        if (!Objects.requireNonNull(toFile.getParentFile()).exists()) {
            toFile.getParentFile().mkdirs();
        }
        // rewrite is unboxed only when the target exists, so a null rewrite throws
        // NullPointerException in that case. With rewrite false, an existing target is kept and
        // nothing is copied.
        if (toFile.exists() && rewrite) {
            toFile.delete();
        } else if (toFile.exists()) {
            return;
        }

        try (FileInputStream fosfrom = new FileInputStream(fromFile);
             FileOutputStream fosto = new FileOutputStream(toFile)) {

            byte[] bt = new byte[1024];
            int c;
            // The copy runs in 1024-byte chunks and stops when read returns -1 at end of file.
            while ((c = fosfrom.read(bt)) > 0) {
                fosto.write(bt, 0, c); //将内容写到新文件当中
            }

        } catch (Exception ex) {
            // Failures are only logged, so a partly written target can remain.
            Log.e("readfile", ex.getMessage());
        }
    }

    /**
     * Concatenates lines without separators, so a file holding "a", newline, "b" yields "ab".
     * FileReader uses the platform default charset. A missing file gives "", and an error midway
     * returns what was read so far.
     */
    public static String readTxtFileContent(String filePath) {
       String str = "";
        try {
            FileReader reader = new FileReader(filePath);
            BufferedReader bufferedReader = new BufferedReader(reader);
            String lineTxt = null;

            while ((lineTxt = bufferedReader.readLine()) != null) {
                str += lineTxt;
            }
            bufferedReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return  str;
   }

    /**
     * YUV通道的Image 需要进行转换才能绘制为位图
     */
    public static Bitmap toBitmap(Image image) {
        // Starting with an empty array means that when conversion fails, decodeByteArray gets
        // length 0 and returns null instead of throwing.
        byte[] data = new byte[0];
        try {
            // Plane buffers are copied whole and row or pixel strides are not consulted. The
            // result matches the frame only when the planes are packed the way the NV21 layout
            // below expects.
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer0 = planes[0].getBuffer();
            ByteBuffer buffer1 = planes[1].getBuffer();
            ByteBuffer buffer2 = planes[2].getBuffer();
            int buffer0_size = buffer0.remaining();
            int buffer1_size = buffer1.remaining();
            int buffer2_size = buffer2.remaining();
            byte[] buffer0_byte = new byte[buffer0_size];
            byte[] buffer1_byte = new byte[buffer1_size];
            byte[] buffer2_byte = new byte[buffer2_size];
            buffer0.get(buffer0_byte);
            buffer1.get(buffer1_byte);
            buffer2.get(buffer2_byte);
            byte[] data1 = buffer0_byte;
            // In YUV_420_888, plane 1 is U and plane 2 is V. NV21 puts V before U after the Y
            // data, hence the order Y, plane 2, plane 1.
            byte[] data2 = buffer2_byte;
            byte[] data3 = buffer1_byte;
            data = new byte[data1.length + data2.length + data3.length];
            System.arraycopy(data1, 0, data, 0, data1.length);
            System.arraycopy(data2, 0, data, data1.length, data2.length);
            System.arraycopy(data3, 0, data, data1.length + data2.length, data3.length);
            YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole frame is encoded to JPEG at quality 100 and then decoded back, so the
            // result is a JPEG round trip of the image.
            yuvImage.compressToJpeg(new Rect(0, 0, yuvImage.getWidth(), yuvImage.getHeight()), 100, baos);
            data = baos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Returns a new bitmap rotated by rotateAngle degrees with filtering on; for 90 or 270, width
     * and height swap. The input bitmap is not recycled here.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotateAngle){
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateAngle);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * Decodes as ARGB_8888 and applies the EXIF orientation tag. A null path or an undecodable
     * file returns null.
     */
    public static Bitmap decodeBitmapWithOrientation(String imgPath) {
        if (imgPath == null) return null;
        // 读取原始 Bitmap（支持透明通道）
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);
        if (bitmap == null) return null;

        int rotation = 0;
        try {
            ExifInterface exif = new ExifInterface(imgPath);
            // A missing tag defaults to 1, and an IOException leaves rotation at 0. Both fall to
            // the default case and return the bitmap unchanged.
            rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
        } catch (IOException ignored) {
        }

        Matrix matrix = new Matrix();
        // Cases follow EXIF orientation values 2 to 8. For example, value 6 on an image stored as
        // 4000x3000 gives a 3000x4000 upright bitmap.
        switch (rotation) {
            case 2: // 水平翻转
                matrix.postScale(-1, 1);
                break;
            case 3: // 旋转180度
                matrix.postRotate(180);
                break;
            case 4: // 垂直翻转
                matrix.postScale(1, -1);
                break;
            case 5: // 顺时针旋转90 + 水平翻转
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case 6: // 顺时针旋转90
                matrix.postRotate(90);
                break;
            case 7: // 逆时针旋转90 + 水平翻转
                matrix.postRotate(-90);
                matrix.postScale(-1, 1);
                break;
            case 8: // 逆时针旋转90
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }

        try {
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap may hand back the same instance, so the source is recycled only when a
            // new bitmap was made; otherwise the returned bitmap would be recycled.
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            return rotatedBitmap;
        } catch (Throwable ignored) {
            return bitmap;
        }
    }

    /**
     * Writes JPEG at quality 100 and overwrites the file. Parent folders are not created. Errors
     * are only printed, and the finally block closes the stream on every path.
     */
    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a missing path. decodeFile can also return null for a file that is not an
     * image.
     */
    public static Bitmap getBitmapFromFile(String path) {
        File file  = new File(path);
        if(file.exists()){
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            return bitmap;
        }else{
            return null;
        }
    }

    /**
     * 将图片缩小到宽高不超过1200附近后以PNG保存到目标路径
     * @param newpicpath 源图片路径
     * @param targetPath 目标路径
     * @throws IOException
     */
    public static void revitionImageSize(String newpicpath,String targetPath) throws IOException {

        // The first pass decodes bounds only (inJustDecodeBounds), so no pixel memory is used. The
        // stream is closed and reopened later because decoding consumed it.
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(newpicpath));
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int i = 0;
        Bitmap bit= null;
        while (true) {
            // Finds the smallest i for which both dimensions shifted right by i are at most 1200.
            // For a 3000x2000 image: i=0 gives 3000 and i=1 gives 1500, both too big, while i=2
            // gives 750x500, so the sample size is 4.
            if ((options.outWidth >> i <= 1200)
                    && (options.outHeight >> i <= 1200)) {
                in = new BufferedInputStream(
                        new FileInputStream(newpicpath));
                // The sample size is 2^i, matching the shift above, so the 4000x3000 example
                // decodes at 1000x750.
                options.inSampleSize = 1 << i;
                options.inJustDecodeBounds = false;
                bit = BitmapFactory.decodeStream(in, null, options);
                in.close();
                break;
            }
            i += 1;
        }

        File file = new File(targetPath);
        // An existing target is deleted first. PNG is lossless, so the quality value 100 has no
        // effect.
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bit.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales to exactly 100x100 without keeping the aspect ratio, with filtering off. Writes JPEG
     * at quality 100 after creating the parent folder, and IOException is swallowed with nothing
     * reported.
     */
    public static void resizeAvator(String ori_path, String dest_path) {
        try {
            Bitmap bmaporg= BitmapFactory.decodeFile(ori_path);
            Bitmap bitmap = Bitmap.createScaledBitmap(bmaporg, 100, 100, false);
            File _f = new File(dest_path);
            if (!Objects.requireNonNull(_f.getParentFile()).exists()) {
                _f.getParentFile().mkdirs();
            }

            try (FileOutputStream fOut = new FileOutputStream(_f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Always writes the same file, compressed_image.jpg, in the current activity's cache dir, so
     * each call overwrites the previous output. The other overload shares that file. The decoded
     * bitmap is recycled after compression.
     */
    public static  String compressImage(String  imagePath) {
        Context content = ActivityManager.getInstance().getCurrentActivity();
        // 从文件路径读取位图
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);

        // 使用 FileOutputStream 写入压缩后的图像数据到文件
        File compressedImageFile = new File(content.getCacheDir(),  "compressed_image.jpg");
        try (FileOutputStream fos = new FileOutputStream(compressedImageFile)) {
            // 压缩位图并写入输出流
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            // 释放位图资源
            bitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // 返回压缩后的图像文件路径
        return compressedImageFile.getAbsolutePath();
    }

    /**
     * Uses the same fixed cache file as the path overload and does not recycle the caller's
     * bitmap. Returns null on any exception.
     */
    public static String compressImage(Bitmap bitmap) {
        Context content = ActivityManager.getInstance().getCurrentActivity();
        String imagePath = null;
        try {
            // 创建压缩后的图片文件
            File compressedImageFile = new File(content.getCacheDir(), "compressed_image.jpg");
            // 打开文件输出流
            FileOutputStream fos = new FileOutputStream(compressedImageFile);
            // 压缩图片并写入文件
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            // 关闭文件输出流
            fos.close();
            // 返回压缩后的图片文件路径
            imagePath = compressedImageFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return imagePath;
    }

    /**
     * 获取文件后缀名 带最前面的点
     * @param filePath 文件订完整路径
     * @return 所获取的后缀名 或 空字符串
     */
    public static  String getFileEndWith(String filePath){
        // Searches for the last dot anywhere in the string, including in folder names.
        // "dir/photo.jpg" gives ".jpg", "name" gives "", and "/a.b/c" gives ".b/c".
        int lastSlashIndex = filePath.lastIndexOf(".");
        if (lastSlashIndex > -1) {
            return "."+filePath.substring(lastSlashIndex+1);
        }
        return "";
    }

    public static void UpFileWithThread(String bucketName,String localFilePath,String key){
        // Fire-and-forget upload on a new thread; the caller gets no completion signal. Only
        // BceClientException is caught and sent to ReApp.debug.
        new Thread(()->{
            try {
                File file = new File(localFilePath);
                PutObjectResponse putObjectResponse = ReApp.Bosclient.putObject(bucketName, key, file);
                String eTag = putObjectResponse.getETag();
            } catch (BceClientException e) {
               ReApp.debug(e.getMessage());
            }
        }).start();
    }

    public static void UpFileWithCallable(String bucketName, String localFilePath, String key, SucOrErrIF callback) {
        // future.get() blocks the calling thread until the upload ends, so this runs synchronously
        // despite the executor, and callbacks fire on the caller's thread. Keep it off the main
        // thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Callable<String> callable = ()->{
            try {
                File file = new File(localFilePath);
                PutObjectResponse putObjectResponse = ReApp.Bosclient.putObject(bucketName, key, file);
                String eTag = putObjectResponse.getETag();

            } catch (BceClientException e) {
                ReApp.debug(e.getMessage());
                // Only BceClientException maps to "Err". Any other exception reaches future.get as
                // an ExecutionException, is caught below and printed, and then neither onSuc nor
                // onErr fires.
                return "Err";
            }
            return "Suc";
        };
        Future<String> future = executorService.submit(callable);

        // 获取Callable任务的结果
        try {
            String result = future.get();
            // 处理结果
            if (result.equals("Suc")) {
                callback.onSuc();
            } else {
                // Callable任务执行异常
                callback.onErr();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 关闭线程池
        executorService.shutdown();

    }

    public static void deleteBosFile(String bucketName, String key) {
        // Deletion runs on its own thread and reports nothing to the caller; failures are printed
        // to standard output only.
        new Thread(() -> {
            try {
                ReApp.Bosclient.deleteObject(bucketName, key);
            } catch (BceServiceException e) {
                System.out.println("Error ErrorCode: " + e.getErrorCode());
                System.out.println("Error RequestId: " + e.getRequestId());
                System.out.println("Error StatusCode: " + e.getStatusCode());
                System.out.println("Error Message: " + e.getMessage());
                System.out.println("Error ErrorType: " + e.getErrorType());
            } catch (BceClientException e) {
                System.out.println("Error Message: " + e.getMessage());
            }
        }).start();
    }

    /**
     * 生成存储文件夹
     * @param context content
     */
    public static void checkFolderIsExist(Context context){
        // Creates the base, image, file and record folders, ignoring mkdirs results. It then
        // copies a fixed asset folder into internal storage. The copy is skipped while that
        // destination is non-empty, so it normally runs once.
        File base_dir = new File(Constant.BASE_DIR);
        if(!base_dir.exists()){
            base_dir.mkdirs();
        }

        File img_dir = new File(Constant.IMG_FOLDER);
        if(!img_dir.exists()){
            img_dir.mkdirs();
        }
        File file_dir = new File(Constant.FILE_FOLDER);
        if(!file_dir.exists()){
            file_dir.mkdirs();
        }

        File rec_dir = new File(Constant.RECORD_FOLDER);
        if(!rec_dir.exists()){
            rec_dir.mkdirs();
        }

        String assetFolderName = "bge-small-zh-v1.5";
        File internalStorageFolder = new File(context.getFilesDir(), assetFolderName);
        copyAssetsSubFolder(context, assetFolderName, internalStorageFolder);
    }

    public static void downloadFile(String url,ProgressListener listener, Callback callback ) {
        // newBuilder derives a client that shares ReApp.ok's connection pool and dispatcher. The
        // network interceptor wraps the body in ProgressResponseBody, so the listener is driven as
        // the callback reads the body. Nothing is written to disk here; the callback must consume
        // the body.
        OkHttpClient client = ReApp.ok
                .newBuilder()
                .addNetworkInterceptor(chain -> {
                    Response originalResponse = chain.proceed(chain.request());
                    return originalResponse
                            .newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), listener))
                            .build();
                })
                .build();
        Request request = new Request.Builder()
                .url(url)
                .build();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }

    /**
     * Encodes as lossless PNG in memory, so the quality argument has no effect.
     */
    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        // 创建一个输出流用于存储字节数组
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // 将 Bitmap 压缩为 PNG 格式，并写入输出流
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

        // 获取字节数组
        byte[] byteArray = byteArrayOutputStream.toByteArray();

        // 返回字节数组
        return byteArray;
    }

    /**
     * Blocking call on the shared client; Android rejects network I/O on the main thread. A
     * non-2xx status or a null body throws IOException. The file is overwritten in 4 KiB chunks
     * and its parent folder must already exist.
     */
    public static void downloadFile(String url, String filePath) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        // try-with-resources closes the response, and with it the body stream, on every path,
        // including the throws.
        try (Response response = ReApp.ok.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }

            // 获取响应体的字节流
            ResponseBody responseBody = response.body();
            if (responseBody != null) {
                try (InputStream inputStream = responseBody.byteStream();
                     FileOutputStream outputStream = new FileOutputStream(filePath)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    // 读取并写入文件
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    System.out.println("文件下载完成：" + filePath);
                }
            } else {
                throw new IOException("Response body is null");
            }
        }
    }

    /**
     * Existence means the GET got a 2xx status; a network failure reports false. Both outcomes are
     * posted to the main looper, so the callback runs on the UI thread.
     */
    public static void checkFileExistenceAsync(String url, FileExistenceCallback callback) {
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        ReApp.ok.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    System.out.println("发生异常: " + e.getMessage());
                    callback.onResult(false);
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean exists = response.isSuccessful();
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(() -> {
                    if (exists) {
                        System.out.println("文件存在");
                    } else {
                        System.out.println("文件不存在或有错误，状态码: " + response.code());
                    }
                    callback.onResult(exists);
                });
                // The response is closed right after posting; the posted lambda reads only code(),
                // which stays available after close.
                response.close();
            }
        });
    }

    /**
     * Blocking twin of checkFileExistenceAsync. A 2xx status returns true; any other status or any
     * exception returns false.
     */
    public static boolean checkFileExistence(String url) {
        ReApp.debug(url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();

        try (Response response = ReApp.ok.newCall(request).execute()) {
            if (response.isSuccessful()) {
                System.out.println("文件存在");
                return true;
            } else {
                System.out.println("文件不存在或有错误，状态码: " + response.code());
                return false;
            }
        } catch (Exception e) {
            System.out.println("发生异常: " + e.getMessage());
            return false;
        }
    }

    /**
     * 获取文件的大小 utype为"kb"时单位Kb，否则单位MB
     *
     * @param path
     * @return
     */
    public static int getFileKBSize(String path, String utype) {

        // Integer division truncates. 1,500,000 bytes gives 1464 for "kb" and 1 for any other
        // unit. Only the exact lowercase "kb" selects kilobytes, and a missing file returns 0
        // either way.
        File file = new File(path);
        int iFileLength = 0;
        int iFileLength_MB = 0;
        if (file.exists()) {
            long filesize = file.length(); // Get size in bytes
            iFileLength = (int) (filesize / 1024); // / 1024 gives you KB size and / 1048576 gives you MB size
            iFileLength_MB = (int) (filesize / 1048576); // / 1024 gives you KB size and / 1048576 gives you MB size
            System.out.println("File Size: " + filesize + " bytes");
            System.out.println("File Size: " + iFileLength + " KB");
            System.out.println("File Size: " + iFileLength_MB + " MB");
        } else {
            System.out.println("File not found!");
        }
        if (utype.equals("kb")) {
            return iFileLength;
        }
        return iFileLength_MB;
    }

    /**
     * 保存位图到本地
     *
     * @param bitmap
     * @return
     */
    public static String saveBitmap2File(Bitmap bitmap) throws IOException {
        // The file name is the current time to the millisecond plus ".png", in BASE_DIR. Two calls
        // within the same millisecond get the same name, and the second overwrites the first.
        String filePath = "";

        File fileDir = new File(Constant.BASE_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.SIMPLIFIED_CHINESE);
        String fileName = dateFormat.format(System.currentTimeMillis()) + ".png";
        File file = new File(Constant.BASE_DIR, fileName);
        if (!file.exists()) {
            // A false result only shows an error toast; writing continues, because
            // FileOutputStream creates the file anyway. The returned path is file.getPath().
            Boolean created = file.createNewFile();
            if(!created){
                ReApp.showToast("文件创建失败", ToastType.Err);
            }
        }
        OutputStream outputStream;
        outputStream =  new FileOutputStream(file);
        // 这里100表示不压缩，数据直接写入文件
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        outputStream.close();
        filePath = file.getPath();
        return filePath;

    }

    //选择图片
    public static void SelectImg(int maxSelectable){
        // Opens the Matisse picker from the current activity with request code 1, so results
        // arrive in that activity's onActivityResult. Camera capture is on, and the capture
        // strategy uses non-public storage, the given FileProvider authority and a "temp"
        // directory.
        Matisse.from(ActivityManager.getInstance().getCurrentActivity())     //选择图片适合使用from
                .choose(MimeType.ofImage())     //图片类型
                .showSingleMediaType(true)
                .capture(true)
                .captureStrategy(new CaptureStrategy(false,"com.selvenex.crosscursor.sample.fileprovider","temp"))
                .showSingleMediaType(true)     //是否只显示选择的类型的缩略图，就不会把所有图片视频都放在一起，而是需要什么展示什么
                .theme(R.style.Matisse_Dracula)     //选择主题   暗色主题  R.style.Matisse_Dracula
                .countable(true)     //true:选中后显示数字;false:选中后显示对号
                .maxSelectable(maxSelectable)     //可选的最大数
                .imageEngine(new GlideEngine())
                .forResult(1);
    }

    //选择图片
    public static void SelectImg(int maxSelectable,boolean showCamera){
        // Same as the single-argument version, except showCamera decides whether the capture tile
        // appears.
        Matisse.from(ActivityManager.getInstance().getCurrentActivity())     //选择图片适合使用from
                .choose(MimeType.ofImage())     //图片类型
                .showSingleMediaType(true)
                .capture(showCamera)
                .captureStrategy(new CaptureStrategy(false,"com.selvenex.crosscursor.sample.fileprovider","temp"))
                .showSingleMediaType(true)     //是否只显示选择的类型的缩略图，就不会把所有图片视频都放在一起，而是需要什么展示什么
                .theme(R.style.Matisse_Dracula)     //选择主题   暗色主题  R.style.Matisse_Dracula
                .countable(true)     //true:选中后显示数字;false:选中后显示对号
                .maxSelectable(maxSelectable)     //可选的最大数
                .imageEngine(new GlideEngine())
                .forResult(1);
    }

    //选择GIF图片
    public static void SelectGif(int maxSelectable){
        // Request code 2 lets the receiving activity tell GIF picks apart from image picks. Only
        // the GIF type is offered, with a GifSizeFilter added.
        Matisse.from(ActivityManager.getInstance().getCurrentActivity())     //选择图片适合使用from
                .choose(MimeType.of(MimeType.GIF))     //图片类型
                .showSingleMediaType(true)
                .theme(R.style.Matisse_Dracula)     //选择主题   暗色主题  R.style.Matisse_Dracula
                .countable(true)     //true:选中后显示数字;false:选中后显示对号
                    .addFilter(new GifSizeFilter(50, 50, 20 * 1024 * 1024))
                .maxSelectable(maxSelectable)     //可选的最大数
                .imageEngine(new GlideEngine())
                .forResult(2);
    }

    /**
     * Copies an asset to the cache dir under the same name and overwrites it each call, giving
     * APIs that need a real file path one to use. An assetName with folders needs those cache
     * subfolders to exist.
     */
    public static String getAssetFilePath(Context context, String assetName) throws IOException {
        InputStream inputStream = context.getAssets().open(assetName);
        File outFile = new File(context.getCacheDir(), assetName);
        FileOutputStream outputStream = new FileOutputStream(outFile);
        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, length);
        }
        inputStream.close();
        outputStream.close();
        return outFile.getAbsolutePath();
    }

    /**
     * Returns -1 for a missing file, so an empty or small file (0 KB) can be told apart from
     * absence. Truncates, so 2047 bytes gives 1.
     */
    public static int getFileSizeInKB(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            long fileSizeInBytes = file.length();
            return (int) (fileSizeInBytes / 1024);
        }
        return -1; // 文件不存在
    }

    /**
     * Recursive copy that is skipped as soon as the destination holds any entry, so a partly
     * copied folder is not completed later. A path that lists as empty counts as invalid, and
     * nothing is copied.
     */
    public static void copyAssetsSubFolder(Context context,String assetFolderName, File destFolder) {
        // 检查目标文件夹是否为空或不存在
        if (destFolder.exists() && destFolder.isDirectory() && destFolder.list().length > 0) {
            // 目标文件夹已存在且非空，跳过复制
            return;
        }
        try {
            AssetManager assetManager = context.getAssets();
            String[] assetList = assetManager.list(assetFolderName);

            // 检查assetFolderName是否为有效的asset路径
            if (assetList == null || assetList.length == 0) {
                return;
            }

            // assetFolderName是一个有效的文件夹路径，继续执行复制操作
            if (!destFolder.exists()) {
                destFolder.mkdirs();
            }

            for (String fileName : assetList) {
                String assetFilePath = assetFolderName + "/" + fileName;
                File destFile = new File(destFolder, fileName);

                // A path counts as a folder only when it lists children. An empty asset subfolder
                // is treated as a file, and opening it fails inside copyAssetFile.
                if (isAssetDirectory(assetManager, assetFilePath)) {
                    copyAssetsSubFolder(context, assetFilePath, destFile);
                } else {
                    copyAssetFile(context, assetFilePath, destFile);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Overwrites destFile. Errors are printed only, so a partial file can remain.
     */
    private static void copyAssetFile(Context context, String assetFilePath, File destFile) {
        try (
                InputStream inputStream = context.getAssets().open(assetFilePath);
                OutputStream outputStream = new FileOutputStream(destFile)
        ) {
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * True only for a non-empty listing; AssetManager.list returns an empty array for plain files,
     * and IOException yields false.
     */
    private static boolean isAssetDirectory(AssetManager assetManager, String assetPath) {
        try {
            String[] list = assetManager.list(assetPath);
            if (list != null && list.length > 0) {
                return true;
            }
        } catch (IOException e) {
        }
        return false;
    }

    public static void saveBitmapsGroupedAsPDFAndZip(Context context, List<BitmapItem> items, String zipFileName) {
        File baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File targetDir = new File(baseDir, "CrossCursor");

        if (!targetDir.exists() && !targetDir.mkdirs()) {
            Log.e("BitmapZipper", "目录创建失败：" + targetDir.getAbsolutePath());
            return;
        }

        // 1. 按 id 分组，并清理特殊字符
        Map<String, List<BitmapItem>> groupedItems = new HashMap<>();
        for (BitmapItem item : items) {
            // Replaces \ / : * ? " < > | with "_" before the indexes are taken. A replaced
            // character can therefore become the first "_" and shift the group id.
            String sanitizedName = item.name.replaceAll("[\\\\/:*?\"<>|]", "_");
            int first = sanitizedName.indexOf("_");
            int second = sanitizedName.indexOf("#");
            int third = sanitizedName.indexOf("@");

            if (first == -1 || second == -1 || third == -1) continue;

            String groupId = sanitizedName.substring(first + 1, second);
            // HashMap gives no fixed group order, but items within a group keep their list order,
            // which becomes their page order.
            groupedItems.putIfAbsent(groupId, new ArrayList<>());
            groupedItems.get(groupId).add(item);
        }

        // 2. 为每个组生成 PDF
        File tempPdfDir = new File(targetDir, "temp_pdfs");
        if (!tempPdfDir.exists()) tempPdfDir.mkdirs();

        for (Map.Entry<String, List<BitmapItem>> entry : groupedItems.entrySet()) {
            String groupId = entry.getKey();
            List<BitmapItem> groupItems = entry.getValue();

            String baseName = groupItems.get(0).name.replaceAll("[\\\\/:*?\"<>|]", "_");
            int first = baseName.indexOf("_");
            int third = baseName.indexOf("@");
            int dot = baseName.lastIndexOf(".");
            String prefix = baseName.substring(0, first);
            // A dot counts only when it lies after "@"; otherwise the suffix runs to the end, so
            // "Rpt_A1#p@v2" also yields "v2".
            String suffix = baseName.substring(third + 1, dot > third ? dot : baseName.length());
            String pdfFileName = prefix + "_" + groupId + "@" + suffix + ".pdf";

            File pdfFile = new File(tempPdfDir, pdfFileName);

            PdfDocument pdfDocument = new PdfDocument();
            try {
                for (int i = 0; i < groupItems.size(); i++) {
                    Bitmap bitmap = groupItems.get(i).bitmap;
                    // Each page takes its bitmap's pixel size as its page size, and page numbers
                    // start at 1.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), i + 1).create();
                    PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                    page.getCanvas().drawBitmap(bitmap, 0, 0, null);
                    pdfDocument.finishPage(page);
                }
                try (FileOutputStream fos = new FileOutputStream(pdfFile)) {
                    pdfDocument.writeTo(fos);
                }
            } catch (IOException e) {
                // A failed group is logged and the loop goes on with the other groups; finally
                // closes the document either way.
                Log.e("BitmapZipper", "保存 PDF 出错：" + pdfFileName, e);
            } finally {
                pdfDocument.close();
            }
        }

        // 3. 打包 PDF 文件为 ZIP
        File zipFile = new File(targetDir, zipFileName.replaceAll("[\\\\/:*?\"<>|]", "_") + ".zip");
        try (FileOutputStream fos = new FileOutputStream(zipFile);
             ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos))) {

            // Every file currently in temp_pdfs is zipped, including PDFs left there by an earlier
            // run that returned before cleanup.
            File[] pdfFiles = tempPdfDir.listFiles();
            if (pdfFiles != null) {
                for (File pdfFile : pdfFiles) {
                    ZipEntry entry = new ZipEntry(pdfFile.getName());
                    zos.putNextEntry(entry);

                    byte[] buffer = new byte[1024];
                    int length;
                    try (FileInputStream fis = new FileInputStream(pdfFile)) {
                        while ((length = fis.read(buffer)) > 0) {
                            zos.write(buffer, 0, length);
                        }
                    }
                    zos.closeEntry();
                }
            }
        } catch (IOException e) {
            Log.e("BitmapZipper", "打包 ZIP 出错", e);
            // This return skips the media scan and the temp cleanup, so the PDFs stay in temp_pdfs
            // and go into the next run's zip.
            return;
        }

        // 4. 添加到媒体库
        MediaScannerConnection.scanFile(context,
                new String[]{zipFile.getAbsolutePath()},
                new String[]{"application/zip"},
                null);

        // 5. 删除临时 PDF 文件夹
        File[] allTempPdfs = tempPdfDir.listFiles();
        // Files are deleted first because delete() removes the folder only when it is empty.
        if (allTempPdfs != null) {
            for (File f : allTempPdfs) f.delete();
        }
        tempPdfDir.delete();

        Log.i("BitmapZipper", "已导出所有分组PDF并打包ZIP：" + zipFile.getAbsolutePath());
    }
}
