/*
 * Keeps a rolling log of the latest 300 chat message records as one JSON array under "records" in
 * the "IMHistory" preferences. addRecord reads the whole list through getRecords, appends, drops
 * the oldest and rewrites. Both methods lock on the class, so concurrent adds in this process do
 * not interleave their read-modify-write.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Bean.IM.ChatMsgRecord;
import com.selvenex.crosscursor.ReApp;

import java.util.ArrayList;
import java.util.List;

public class IMHistoryHelper {

    private final static int MAX_RECORDS = 300;

    public synchronized static void addRecord(int api, int dd, String separatorT, String content) {
        try {
            // Null separator or content is stored as "" so every record has non-null strings.
            ChatMsgRecord tr = new ChatMsgRecord(System.currentTimeMillis(), api, dd, separatorT != null ? separatorT : "", content != null ? content : "");
            List<ChatMsgRecord> rs = getRecords();

            rs.add(tr);

            // New records are appended at the end, so index 0 is always the oldest; the 301st add
            // removes one.
            while (rs.size() > MAX_RECORDS) {
                rs.remove(0);
            }

            SharedPreferences pp = ReApp.c.getSharedPreferences("IMHistory", Context.MODE_PRIVATE);
            SharedPreferences.Editor ppe = pp.edit();
            ppe.putString("records", JSON.toJSONString(rs));
            ppe.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a new list each time. A missing or unparsable value yields an empty list.
     */
    public synchronized static List<ChatMsgRecord> getRecords() {
        List<ChatMsgRecord> records = new ArrayList<>();
        try {
            String records_string = ReApp.c.getSharedPreferences("IMHistory", Context.MODE_PRIVATE).getString("records", "");
            if (!records_string.isEmpty()) {
                List<ChatMsgRecord> rs = JSON.parseArray(records_string, ChatMsgRecord.class);
                if (rs != null)
                    records.addAll(rs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return records;
    }

}
