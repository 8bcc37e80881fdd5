/*
 * Stores one JSON object per page and key pair on disk, in a file named from the page prefix and
 * an MD5 hex of the key. read, write and remove all derive the path through cacheFile, so an entry
 * written under a pair is found under that same pair. Failures are swallowed: read returns null,
 * and write and remove do nothing.
 */
package com.selvenex.crosscursor.Helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.ReApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Agent 下的"内部模块"共享的最简缓存。
 * <p>
 * 存储：每条记录一个 JSON 文件，放在 {@code ReApp.c.getFilesDir()/agent_panel_cache/}。
 */
public class AgentPanelResultCache {

    /**
     * Page prefixes that callers pass as page; each becomes the start of the file name, so entries
     * from different pages never share a file.
     */
    public static final String CONTRACT_REVIEW = "contract_review";
    public static final String DESENSITIZATION = "desensitization";

    private static File cacheDir() {
        File dir = new File(ReApp.c.getFilesDir(), "agent_panel_cache");
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * BigInteger drops leading zero digits, so a name can have fewer than 32 hex digits. If MD5 is
     * unavailable, the key's hashCode in hex is used instead.
     */
    private static File cacheFile(String page, String key) {
        String hex;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(key.getBytes(StandardCharsets.UTF_8));
            hex = new BigInteger(1, bytes).toString(16);
        } catch (Exception e) {
            hex = Integer.toHexString(key.hashCode());
        }
        return new File(cacheDir(), page + "_" + hex + ".json");
    }

    /**
     * 读取某条缓存；没有或损坏则返回 null。
     */
    public static JSONObject read(String page, String key) {
        try {
            File file = cacheFile(page, key);
            if (!file.exists() || file.length() <= 0) return null;

            int len = (int) file.length();
            byte[] buf = new byte[len];
            try (FileInputStream fis = new FileInputStream(file)) {
                int offset = 0;
                int n;
                // A single read may return fewer bytes than asked for, so the loop keeps filling
                // from offset until len bytes arrive or the stream ends.
                while (offset < len && (n = fis.read(buf, offset, len - offset)) > 0) {
                    offset += n;
                }
            }
            String json = new String(buf, StandardCharsets.UTF_8);
            // Content that fails to parse throws, and the catch turns it into null, the same as a
            // missing entry.
            return JSON.parseObject(json);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * 写入某条缓存。异常全部内部吞掉。
     */
    public static void write(String page, String key, JSONObject payload) {
        try {
            File file = cacheFile(page, key);
            // The content goes to a sibling .tmp file and is synced to disk before the rename, so
            // the real name is only replaced once the full payload is written.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (FileOutputStream fos = new FileOutputStream(tmp)) {
                fos.write(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
                fos.getFD().sync();
            }
            // 原子重命名
            if (!tmp.renameTo(file)) {
                // 重命名失败时先删除旧文件再重试
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                tmp.renameTo(file);
            }
        } catch (Exception e) {
            // Errors, including a null payload, are only printed; the caller gets no signal that
            // the entry was not stored.
            e.printStackTrace();
        }
    }

    /**
     * 删除某条缓存。
     */
    public static void remove(String page, String key) {
        try {
            File file = cacheFile(page, key);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } catch (Exception ignored) {
        }
    }
}
