/*
 * Keeps search history per itemType as a JSON list, one SharedPreferences key per category, capped
 * at ten entries. addSearchHistory reads the list, removes any same-name entry, prepends the new
 * one, trims and rewrites it. Readers sort by timestamp, and clearing drops the category's key.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selvenex.crosscursor.Bean.Law.SearchHistory;

import java.util.ArrayList;
import java.util.List;

public class HistoryUtils {
    private static final String PREF_NAME = "search_history";
    private static final int MAX_HISTORY = 10;

    /**
     * For example, itemType "A" maps to key "search_history_A".
     */
    private static String getHistoryKey(String itemType) {
        return "search_history_" + itemType;
    }

    // 保存搜索历史记录
    public static void addSearchHistory(Context context, String name, String itemType) {
        if (name == null || itemType == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(getHistoryKey(itemType), "[]");
        Gson gson = new Gson();
        List<SearchHistory> list = gson.fromJson(json, new TypeToken<List<SearchHistory>>(){}.getType());
        if (list == null) list = new ArrayList<>();

        // 去重
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i).name)) {
                list.remove(i);
                break;
            }
        }
        // 在顶部添加
        list.add(0, new SearchHistory(name, System.currentTimeMillis(), itemType));
        // The subList view of the first ten is serialized directly; the oldest entry falls off.
        if (list.size() > MAX_HISTORY) list = list.subList(0, MAX_HISTORY);
        prefs.edit().putString(getHistoryKey(itemType), gson.toJson(list)).apply();
    }

    // 获取某检测项目最近的搜索历史记录，最多limit条
    public static List<SearchHistory> getSearchHistoryByCategory(Context context, String itemType, int limit) {
        if (itemType == null) return new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(getHistoryKey(itemType), "[]");
        Gson gson = new Gson();
        List<SearchHistory> list = gson.fromJson(json, new TypeToken<List<SearchHistory>>(){}.getType());
        if (list == null) list = new ArrayList<>();
        // 按时间倒序排列
        list.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        if (list.size() > limit) list = list.subList(0, limit);
        return list;
    }

    // 默认获取最近十条
    public static List<SearchHistory> getAllHistoryByCategory(Context context, String itemType) {
        return getSearchHistoryByCategory(context, itemType, MAX_HISTORY);
    }

    // 按检测项目清除历史
    public static void clearHistoryByCategory(Context context, String itemType) {
        if (itemType == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(getHistoryKey(itemType)).apply();
    }

}
