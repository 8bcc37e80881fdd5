/*
 * Persists user, app and feature state between launches and restores it. Most accessors take the
 * current activity from ActivityManager as their Context and fall back to ReApp.c when none
 * exists. They then read or write either a SharedPreferences entry holding fastjson text or a file
 * in the app's files directory. Those files hold either newline-separated words or a single-line
 * JSON array. Getters return defaults when nothing is stored, and the hotword, instruction and
 * knowledge getters also seed their files on first use. Their no-argument setters write the
 * current ReApp static lists, so callers must update those lists first.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Bean.Function.InstructInfo;
import com.selvenex.crosscursor.Bean.Function.KnowledgeInfo;
import com.selvenex.crosscursor.Bean.Function.SoundsTranslationResults;
import com.selvenex.crosscursor.Bean.Interest.LprDataModel;
import com.selvenex.crosscursor.Bean.UserManage.AppVersion;
import com.selvenex.crosscursor.Bean.UserManage.ColleagueInfo;
import com.selvenex.crosscursor.Bean.UserManage.FriendInfo;
import com.selvenex.crosscursor.Bean.UserManage.ReUserInfo;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.ActivityManager;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.SearchBar.ScrollBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All methods are static and keep no state of their own, so every value lives in
 * SharedPreferences, in files or in ReApp fields.
 */
public class DBHelper {

    /**
     * Never returns null. An absent or empty "UserInfo" entry yields a default-constructed
     * ReUserInfo, so callers cannot detect a missing profile with a null check.
     */
    public static ReUserInfo GetLocalUserInfo() {
        // The current activity can be null when no activity is registered, which is why the
        // ReApp.c context is used instead; the same fallback recurs in most methods below.
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        String json = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE)
                .getString("UserInfo", "");
        ReUserInfo userInfo;
        if (json.isEmpty()) {
            userInfo = new ReUserInfo();
        } else {
            userInfo = JSON.parseObject(json, ReUserInfo.class);
        }
        return userInfo;
    }

    /**
     * Overwrites the whole stored profile with the fastjson form of the object. apply() writes to
     * disk asynchronously, but the in-memory preferences change at once, so an immediately
     * following GetLocalUserInfo sees the new value.
     */
    public static void SetUserInfo(ReUserInfo userInfo) {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit();
        editor.putString("UserInfo", JSON.toJSONString(userInfo));
        editor.apply();
    }

    /**
     * Looks up the package by a hard-coded name rather than the context's own package, so the
     * lookup fails if the installed package name differs. That failure, like any
     * NameNotFoundException, yields 0.
     */
    public static int getVersionCode(){
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        PackageManager pm = activity.getPackageManager();
        try {
            return pm.getPackageInfo("com.selvenex.crosscursor", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Stores the whole AppVersion as JSON under "AppVrInfo", replacing any earlier value;
     * GetAppVrInfo reads the same key.
     */
    public static void SetAppVrInfo(AppVersion appVersion) {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("AppVrInfo", Context.MODE_PRIVATE).edit();
        editor.putString("AppVrInfo", JSON.toJSONString(appVersion));
        editor.apply();
    }

    /**
     * Mirrors GetLocalUserInfo: with no stored entry, a default-constructed AppVersion is returned
     * instead of null.
     */
    public static AppVersion GetAppVrInfo() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        String json = activity.getSharedPreferences("AppVrInfo", Context.MODE_PRIVATE)
                .getString("AppVrInfo", "");
        AppVersion appVrInfo;
        if (json.isEmpty()) {
            appVrInfo = new AppVersion();
        } else {
            appVrInfo = JSON.parseObject(json, AppVersion.class);
        }
        return appVrInfo;
    }

    /**
     * Copies this launch's counters from ReApp into preferences, replacing the stored numbers
     * instead of adding to them, so the saved values are only as current as the last call.
     */
    public static void SetResourceConsume() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("ResourceConsume", Context.MODE_PRIVATE).edit();
        editor.putInt("TokensConsume", ReApp.current_launch_tokens_consume);
        editor.putInt("ImgFlowConsume", ReApp.current_launch_img_flow_consume);
        editor.apply();
    }

    /**
     * Index 0 is the stored token count and index 1 the image-flow count; each is 0 when never
     * saved.
     */
    public static int[] GetResourceConsume() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        int[] consume = new int[2];
        SharedPreferences sharedPreferences = activity.getSharedPreferences("ResourceConsume", Context.MODE_PRIVATE);
        consume[0] = sharedPreferences.getInt("TokensConsume", 0);
        consume[1] = sharedPreferences.getInt("ImgFlowConsume", 0);
        return consume;
    }

    /**
     * Returns whether image-flow use may continue, based on ReApp.LUInfo. With no user info loaded
     * it allows use without checking. Toasts are posted to the main looper, so this can be called
     * from a worker thread.
     */
    public static boolean checkImgFlowQuota () {
        if (ReApp.LUInfo == null) {
            return true;
        }
        // Only this launch's consumption is subtracted. For example, img_flow 50000 with 45000
        // consumed leaves 5000, which passes but triggers the warning below. With 50000 consumed,
        // 0 remains, which shows the error and returns false.
        long rema_quota = ReApp.LUInfo.getImg_flow() - ReApp.current_launch_img_flow_consume;
        if (rema_quota <= 0) {
            new Handler(Looper.getMainLooper()).post(() -> ReApp.showToast("文件传输流量已用完，请购买更多流量", ToastType.Err));
            return false;
        }
        // Warn once the remaining quota drops to the low threshold
        if (rema_quota <= 10240L) {
            new Handler(Looper.getMainLooper()).post(() -> ReApp.showToast("文件传输流量即将用完（剩余不足10M）", ToastType.Info));
        }
        return true;
    }

    /**
     * True only while the current time is strictly before the instant parsed from vip_stp with
     * TimeHelper.yyyy_MM_dd; a ParseException yields false.
     */
    public static boolean IsVip () {
        try {
            Date expiry_date = TimeHelper.yyyy_MM_dd.parse(ReApp.LUInfo.getVip_stp());
            Date currentDate = new Date();
            if (currentDate.before(expiry_date)) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the hotword file one word per line. If an I/O error occurs mid-read, the words read so
     * far are returned. When the file does not exist, two default words are returned and also
     * written to a new file for later calls.
     */
    public static List<String> GetHotwords(Context context) {
        File file = new File(context.getFilesDir(), Constant.hotword_file_name);
        List<String> res_lst = new ArrayList<>();
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    res_lst.add(line);
                }
            } catch (FileNotFoundException e) {
                System.err.println("文件未找到：" + file.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("读取文件时出错：" + e.getMessage());
            }
        } else {
            res_lst.add("律衡");
            res_lst.add("晨光小组");
            try {
                // createNewFile returns false if the file appeared meanwhile; then nothing is
                // written, but the defaults are still returned.
                if (file.createNewFile()) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        for (String word : res_lst) {
                            writer.write(word);
                            writer.newLine();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res_lst;
    }

    /**
     * Overwrites the hotword file with ReApp.hotwords in the one-word-per-line form GetHotwords
     * reads. It uses the current activity with no ReApp.c fallback, so a null activity is not
     * handled here.
     */
    public static void SetHotwords () {
        Context c = ActivityManager.getInstance().getCurrentActivity();
        File file = new File(c.getFilesDir(), Constant.hotword_file_name);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            for (String word : ReApp.hotwords) {
                writer.write(word);
                writer.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the instruction list from a file holding one JSON array. With no file, four defaults
     * with types 0 to 3 are built and saved. With an existing but empty file, the same defaults
     * are returned but not written back.
     */
    public static List<InstructInfo> GetInstructInfo(Context context) {
        File file = new File(context.getFilesDir(), Constant.instruct_file_name);
        List<InstructInfo> res_lst = new ArrayList<>();
        if (!file.exists()) {
            InstructInfo fun1 = new InstructInfo();
            fun1.setType(0);
            fun1.setInstruct_title("跨端输入");
            fun1.setInstruct_content("输入主要文本，发送并粘贴至PC端鼠标光标处");
            res_lst.add(fun1);

            InstructInfo fun2 = new InstructInfo();
            fun2.setType(1);
            fun2.setInstruct_title("智能回答");
            fun2.setInstruct_content("请根据本地知识库的信息进行推理，尝试回答问题，只输出最后的结果");
            res_lst.add(fun2);

            InstructInfo fun3 = new InstructInfo();
            fun3.setType(2);
            fun3.setInstruct_title("文本润色");
            fun3.setInstruct_content("请将以下内容中的口语化表达改写为规范书面语，同时修改所有错别字和语病，确保表达语义准确、语言通顺、逻辑清晰；只输出修改后的最终结果，不添加解释或标注原文差异");
            res_lst.add(fun3);

            InstructInfo fun4 = new InstructInfo();
            fun4.setType(3);
            fun4.setInstruct_title("中外翻译");
            fun4.setInstruct_content("请根据以下规则进行翻译：中文须译为语法正确、语义准确的<英语>，<英语>须译为语法正确、语义准确的中文，严禁原样输出或跳过翻译，仅输出最终译文，不添加任何解释或备注");
            res_lst.add(fun4);
            try {
                if (file.createNewFile()) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write(JSON.toJSONString(res_lst));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // Only the first line is read, so the stored JSON must stay on one line; the compact
            // fastjson output written by this class does.
            String json = "";
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                if (line != null) {
                    json = line;
                }
            } catch (FileNotFoundException e) {
                System.err.println("文件未找到：" + file.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("读取文件时出错：" + e.getMessage());
            }
            // A read failure leaves json empty, which also falls through to the defaults below.
            if (!json.isEmpty()) {
                res_lst = JSON.parseArray(json, InstructInfo.class);
            } else {
                InstructInfo fun1 = new InstructInfo();
                fun1.setType(0);
                fun1.setInstruct_title("跨端输入");
                fun1.setInstruct_content("输入主要文本，发送并粘贴至PC端鼠标光标处");
                res_lst.add(fun1);

                InstructInfo fun2 = new InstructInfo();
                fun2.setType(1);
                fun2.setInstruct_title("智能回答");
                fun2.setInstruct_content("请根据本地知识库的信息进行推理，尝试回答问题，只输出最后的结果");
                res_lst.add(fun2);

                InstructInfo fun3 = new InstructInfo();
                fun3.setType(2);
                fun3.setInstruct_title("文本润色");
                fun3.setInstruct_content("请将以下内容中的口语化表达改写为规范书面语，同时修改所有错别字和语病，确保表达语义准确、语言通顺、逻辑清晰；只输出修改后的最终结果，不添加解释或标注原文差异");
                res_lst.add(fun3);

                InstructInfo fun4 = new InstructInfo();
                fun4.setType(3);
                fun4.setInstruct_title("中外翻译");
                fun4.setInstruct_content("请根据以下规则进行翻译：中文须译为语法正确、语义准确的<英语>，<英语>须译为语法正确、语义准确的中文，严禁原样输出或跳过翻译，仅输出最终译文，不添加任何解释或备注");
                res_lst.add(fun4);
            }
        }
        return res_lst;
    }

    /**
     * Replaces the instruction file with ReApp.instructInfos as one compact JSON line (append is
     * false), the format GetInstructInfo expects.
     */
    public static void SetInstructInfo () {
        Context c = ActivityManager.getInstance().getCurrentActivity();
        File file = new File(c.getFilesDir(), Constant.instruct_file_name);
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(JSON.toJSONString(ReApp.instructInfos));
        } catch (IOException e) {
            System.err.println("写入文件时出错：" + e.getMessage());
        }
    }

    /**
     * Same scheme as GetInstructInfo with two default entries. Unlike instructions, an existing
     * but empty file yields an empty list instead of the defaults.
     */
    public static List<KnowledgeInfo> GetKnowledgeInfo(Context context) {
        File file = new File(context.getFilesDir(), Constant.knowledge_file_name);
        List<KnowledgeInfo> res_lst = new ArrayList<>();
        if (!file.exists()) {
            KnowledgeInfo know1 = new KnowledgeInfo();
            know1.setKnowledge_title("团队名称");
            know1.setKnowledge_content("晨光小组");
            res_lst.add(know1);

            KnowledgeInfo know2 = new KnowledgeInfo();
            know2.setKnowledge_title("版权所有者");
            know2.setKnowledge_content("示范有限公司");
            res_lst.add(know2);
            try {
                if (file.createNewFile()) {
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
                        writer.write(JSON.toJSONString(res_lst));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            String json = "";
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                if (line != null) {
                    json = line;
                }
            } catch (FileNotFoundException e) {
                System.err.println("文件未找到：" + file.getAbsolutePath());
            } catch (IOException e) {
                System.err.println("读取文件时出错：" + e.getMessage());
            }
            if (!json.isEmpty()) {
                res_lst = JSON.parseArray(json, KnowledgeInfo.class);
            }
        }
        return res_lst;
    }

    /**
     * Replaces the knowledge file with ReApp.knowledgeInfos. Like the other file setters, it needs
     * a non-null current activity.
     */
    public static void SetKnowledgeInfo () {
        Context c = ActivityManager.getInstance().getCurrentActivity();
        File file = new File(c.getFilesDir(), Constant.knowledge_file_name);
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(JSON.toJSONString(ReApp.knowledgeInfos));
        } catch (IOException e) {
            System.err.println("写入文件时出错：" + e.getMessage());
        }
    }

    /**
     * Stores the caller's JSON text as-is without parsing it. Any parse problem shows up only
     * later in GetLPRData.
     */
    public static void SetLPRData (String json) {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("LPR", Context.MODE_PRIVATE).edit();
        editor.putString("LPR", json);
        editor.apply();
    }

    /**
     * Returns an empty list when nothing is stored. Otherwise the stored text is parsed through
     * Encapsulation.parseJSONArray into LprDataModel items.
     */
    public static List<LprDataModel> GetLPRData() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        String json = activity.getSharedPreferences("LPR", Context.MODE_PRIVATE)
                .getString("LPR", "");
        List<LprDataModel> modelList = new ArrayList<>();
        if (json.isEmpty()) {
            modelList = new ArrayList<>();
        } else {
            modelList = Encapsulation.parseJSONArray(json, LprDataModel.class);
        }
        return modelList;
    }

    /**
     * Saves the JSON together with the current epoch milliseconds under "ts", so readers can
     * compute the data's age.
     */
    public static void SetRelevantData (String json) {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        SharedPreferences.Editor editor = activity.getSharedPreferences("RelevantData", Context.MODE_PRIVATE).edit();
        editor.putString("data", json);
        editor.putLong("ts", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Unlike most getters, this returns null rather than an empty value when nothing is stored.
     */
    public static String GetRelevantData() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        String json = activity.getSharedPreferences("RelevantData", Context.MODE_PRIVATE)
                .getString("data", "");
        if (json.isEmpty()) {
            json = null;
        }
        return json;
    }

    /**
     * Returns the millisecond time of the last SetRelevantData call, or 0 if it was never called.
     * For example, System.currentTimeMillis() minus this gives the age in milliseconds.
     */
    public static long GetRelevantDataTimestamp() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        return activity.getSharedPreferences("RelevantData", Context.MODE_PRIVATE)
                .getLong("ts", 0L);
    }

    /**
     * Overwrites the result file with the caller's JSON unchanged; GetSoundsTranslationResults
     * reads only the first line, so the text must not contain line breaks.
     */
    public static void SetSoundsTranslationResults (String json) {
        Context c = ActivityManager.getInstance().getCurrentActivity();
        File file = new File(c.getFilesDir(), Constant.asr_res_file_name);
        try (FileWriter writer = new FileWriter(file, false)) {
            writer.write(json);
        } catch (IOException e) {
            System.err.println("写入文件时出错：" + e.getMessage());
        }
    }

    /**
     * Returns an empty list when the file is missing, empty or unreadable; otherwise the first
     * line is parsed as an array of SoundsTranslationResults.
     */
    public static List<SoundsTranslationResults> GetSoundsTranslationResults () {
        Context c = ActivityManager.getInstance().getCurrentActivity();
        File file = new File(c.getFilesDir(), Constant.asr_res_file_name);
        List<SoundsTranslationResults> previous_res_lst = new ArrayList<>();
        if (!file.exists()) {
            return previous_res_lst;
        }
        String json = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            if (line != null) {
                json = line;
            }
        } catch (FileNotFoundException e) {
            System.err.println("文件未找到：" + file.getAbsolutePath());
        } catch (IOException e) {
            System.err.println("读取文件时出错：" + e.getMessage());
        }
        if (!json.isEmpty()) {
            previous_res_lst = Encapsulation.parseJSONArray(json, SoundsTranslationResults.class);
        }
        return previous_res_lst;
    }

    /**
     * An empty string clears the stored list, which GetColleagueInfo then reports as an empty
     * list. Otherwise the JSON is parsed, each entry gets its sort letter, and the enriched list
     * is stored instead of the raw input.
     */
    public static void SetColleagueInfo(String json) {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        if (json.isEmpty()) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("ColleagueInfo", Context.MODE_PRIVATE).edit();
            editor.putString("ColleagueInfo", "");
            editor.apply();
        } else {
            List<ColleagueInfo> colleagueInfos = Encapsulation.parseJSONArray(json, ColleagueInfo.class);
            // Sort letter is the upper-case first letter of the name's spelling
            for (int i = 0; i < colleagueInfos.size(); i++) {
                // For example, if getSelling returns "zhang" for a name, the stored sort letter is
                // "Z".
                colleagueInfos.get(i).setSortLetters("" + ScrollBar.characterParser.getSelling(colleagueInfos.get(i).getName()).toUpperCase().charAt(0));
            }
            SharedPreferences.Editor editor = activity.getSharedPreferences("ColleagueInfo", Context.MODE_PRIVATE).edit();
            editor.putString("ColleagueInfo", JSON.toJSONString(colleagueInfos));
            editor.apply();
        }
    }

    /**
     * Returns a new empty list when nothing or an empty string is stored; otherwise the list saved
     * by SetColleagueInfo, sort letters included.
     */
    public static List<ColleagueInfo> GetColleagueInfo() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        List<ColleagueInfo> userManageObject = new ArrayList<>();
        String json = activity.getSharedPreferences("ColleagueInfo", Context.MODE_PRIVATE)
                .getString("ColleagueInfo", "");
        if (json.isEmpty()) {
        } else {
            userManageObject = Encapsulation.parseJSONArray(json, ColleagueInfo.class);
        }
        return userManageObject;
    }

    /**
     * Same flow as SetColleagueInfo, but the sort letter is derived from each friend's getFname
     * value.
     */
    public static void SetFriendInfo(String json) {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        if (json.isEmpty()) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("FriendInfo", Context.MODE_PRIVATE).edit();
            editor.putString("FriendInfo", "");
            editor.apply();
        } else {
            List<FriendInfo> friendInfos = Encapsulation.parseJSONArray(json, FriendInfo.class);
            for (int i = 0; i < friendInfos.size(); i++) {
                friendInfos.get(i).setSortLetters("" + ScrollBar.characterParser.getSelling(friendInfos.get(i).getFname()).toUpperCase().charAt(0));
            }
            SharedPreferences.Editor editor = activity.getSharedPreferences("FriendInfo", Context.MODE_PRIVATE).edit();
            editor.putString("FriendInfo", JSON.toJSONString(friendInfos));
            editor.apply();
        }
    }

    /**
     * Returns an empty list for a missing or cleared entry; otherwise the list saved by
     * SetFriendInfo.
     */
    public static List<FriendInfo> GetFriendInfo() {
        Context activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity == null) {
            activity = ReApp.c;
        }
        List<FriendInfo> userManageObject = new ArrayList<>();
        String json = activity.getSharedPreferences("FriendInfo", Context.MODE_PRIVATE)
                .getString("FriendInfo", "");
        if (json.isEmpty()) {
        } else {
            userManageObject = Encapsulation.parseJSONArray(json, FriendInfo.class);
        }
        return userManageObject;
    }

}
