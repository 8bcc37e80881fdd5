/*
 * Downloads a JSON array of EBD document entries over HTTP, caches it as a UTF-8 file and records
 * the save time in shared preferences. Lookups read that file back and parse it with fastjson.
 * fetchEBDDataSync feeds setEBDData, which pairs the timestamp with writeToFile. getEBDData and
 * getEBDByName both read through loadTxtContent and re-read the file on every call. Freshness
 * comes only from the stored timestamp, so isCacheFresh does not check that the file exists or
 * parses. Read paths return an empty list or null on failure rather than throwing.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Bean.EBD.EBDData;
import com.selvenex.crosscursor.Bean.EBD.EBDDocInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.ReApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class EBDDataManager {

    private static final String PREF_NAME = "ebd_config";
    private static final String KEY_EBD_SAVE_TIMESTAMP = "ebd_save_timestamp";
    private static final String EBD_SAVE_PATH = Constant.FILE_FOLDER + "EBD_DATA_CACHE.json";
    private EBDDataManager() {}
    /**
     * 72 h = 72 * 60 * 60 * 1000 = 259,200,000 ms; the trailing L makes the final multiplication a
     * long.
     */
    private static final long CACHE_VALID_MILLIS = 72 * 60 * 60 * 1000L;

    /**
     * Runs the request synchronously on the calling thread. It returns true only for HTTP 200 with
     * a body, and false for any other status or any thrown exception. A failed file write is
     * swallowed inside writeToFile, so true does not prove the cache file was written.
     */
    public static boolean fetchEBDDataSync() {
        try {
            Request request = new Request.Builder().url(Constant.GetEBDData).get().build();
            // try-with-resources closes the response, releasing its connection whether or not the
            // body was read.
            try (Response response = ReApp.ok.newCall(request).execute()) {
                if (response.code() == 200 && response.body() != null) {
                    setEBDData(response.body().string());
                    return true;
                }
                ReApp.debug("WARN: fetchEBDDataSync - HTTP " + response.code());
            }
        } catch (Exception e) {
            ReApp.debug("fetchEBDDataSync 失败: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        return false;
    }

    public static void setEBDData(String jsonString) {
        // The timestamp is stored before the file is written. writeToFile removes it again when
        // the write fails, so the cache then counts as stale.
        ReApp.c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_EBD_SAVE_TIMESTAMP, System.currentTimeMillis())
                .apply();
        writeToFile(jsonString, EBD_SAVE_PATH);
    }

    /**
     * Returns a new mutable list in every failure case: missing file, empty content, parse error
     * or a null parse result.
     */
    public static List<EBDDocInfo> getEBDData() {
        String data = loadTxtContent(EBD_SAVE_PATH);
        if (data == null || data.isEmpty()) return new ArrayList<>();
        try {
            List<EBDDocInfo> list = JSON.parseArray(data, EBDDocInfo.class);
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            ReApp.debug("解析EBD缓存失败: " + e.getMessage());
            return new ArrayList<>();
        }
    }

    public static long getEbdSaveTimestamp() {
        return ReApp.c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getLong(KEY_EBD_SAVE_TIMESTAMP, 0L);
    }

    /**
     * With no stored timestamp the default 0 makes the difference the whole epoch time, so the
     * cache is stale. For example, a save at T is fresh at T+71h and stale at T+73h.
     */
    public static boolean isCacheFresh() {
        long ts = getEbdSaveTimestamp();
        return (System.currentTimeMillis() - ts) <= CACHE_VALID_MILLIS;
    }

    /**
     * Three passes in priority order, each returning the first hit in list order: exact name, then
     * whitespace-stripped equality (e.g. "A B" finds "AB"), then containment either way between
     * the stripped input and the raw item name. Returns null when nothing matches or the matched
     * structure fails to parse.
     */
    public static EBDData getEBDByName(String itemType) {
        if (itemType == null) return null;

        List<EBDDocInfo> ebdList = getEBDData();

        for (EBDDocInfo item : ebdList) {
            if (itemType.equals(item.getName()))
                return parseEBDStructure(item);
        }

        String normalized = itemType.replaceAll("\\s+", "");
        for (EBDDocInfo item : ebdList) {
            if (item.getName() != null && item.getName().replaceAll("\\s+", "").equals(normalized)) {
                ReApp.debug("INFO: getEBDByName - 命中规范化匹配: [" + itemType + "] -> [" + item.getName() + "]");
                return parseEBDStructure(item);
            }
        }

        for (EBDDocInfo item : ebdList) {
            if (item.getName() != null
                    && (normalized.contains(item.getName()) || item.getName().contains(normalized))) {
                ReApp.debug("INFO: getEBDByName - 命中包含匹配: [" + itemType + "] -> [" + item.getName() + "]");
                return parseEBDStructure(item);
            }
        }

        return null;
    }

    /**
     * data_structure is a JSON string nested inside each entry and is parsed only when that entry
     * is chosen. The log reports length -1 when the raw string is null.
     */
    private static EBDData parseEBDStructure(EBDDocInfo item) {
        try {
            EBDData result = JSON.parseObject(item.getData_structure(), EBDData.class);
            if (result == null) {
                String rawStructure = item.getData_structure();
                ReApp.debug("WARN: getEBDByName - data_structure 为空或解析为null: "
                        + item.getName() + " (len=" + (rawStructure == null ? -1 : rawStructure.length()) + ")");
            }
            return result;
        } catch (Exception e) {
            ReApp.debug("解析EBD数据结构失败: " + item.getName() + ", error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Creates missing parent directories and overwrites the file. Null content writes an empty
     * file, which getEBDData then reads as an empty list. Any failure clears the save timestamp so
     * isCacheFresh reports stale.
     */
    private static void writeToFile(String content, String path) {
        try {
            File file = new File(path);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] bytes = (content == null) ? new byte[0] : content.getBytes(StandardCharsets.UTF_8);
                fos.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ReApp.c.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY_EBD_SAVE_TIMESTAMP)
                    .apply();
        }
    }

    /**
     * Returns null for a missing file or any read error. Chunks are collected before decoding, so
     * a multi-byte UTF-8 character split across two 4096-byte reads is still decoded correctly.
     */
    private static String loadTxtContent(String path) {
        try {
            File file = new File(path);
            if (!file.exists()) return null;
            try (FileInputStream fis = new FileInputStream(file);
                 ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = fis.read(buf)) > 0) bos.write(buf, 0, n);
                return new String(bos.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            return null;
        }
    }
}
