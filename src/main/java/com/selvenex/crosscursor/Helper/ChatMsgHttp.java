/*
 * Wraps the chat and group endpoints named in Constant. Each method builds a flat name/value
 * parameter array, usually stamped with the logged-in user's phone from ReApp.LUInfo, and hands it
 * to Encapsulation.MyHttp. The reply is turned into one callback call. List requests deliver a
 * JSONArray through ArrCB, and group actions deliver a string through StrCB. Any HTTP error
 * reaches the caller as a plain onErr, with the error text dropped.
 */
package com.selvenex.crosscursor.Helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Interface.HttpIF;
import com.selvenex.crosscursor.ReApp;

//对话消息相关HTTP请求
public class ChatMsgHttp {
    public interface StrCB { void onStr(String str); void onErr(); }
    public interface ArrCB { void onArr(JSONArray arr); void onErr(); }

    public static void GetChatHistory(String conversation_id, String before_stp, ArrCB callback){
        String url = Constant.GetChatHistory;
        // Parameters alternate name and value. The third array differs by reply kind: "isJson" for
        // list replies, "{" for object replies and "Suc" for plain ones.
        Encapsulation.MyHttp(url, new String[]{
                "phone", ReApp.LUInfo.getPhone(),
                "conversation_id",conversation_id,
                "type","Android",
                "before_stp", before_stp==null?"":before_stp
        }, new String[]{"isJson"}, new HttpIF() {
            @Override public void onSuc(int code, String result) {
                // parseArray gives null for an empty reply, so callers get an empty array instead
                // of null. A malformed reply throws inside onSuc, and no callback is made.
                JSONArray arr = JSON.parseArray(result);
                callback.onArr(arr!=null?arr:new JSONArray());
            }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }
    /**
     * Lists the conversations of the current user for the Android type, with the same empty-array
     * handling as GetChatHistory.
     */
    public static void GetConversations(ArrCB callback){
        String url = Constant.GetConversations;
        Encapsulation.MyHttp(url, new String[]{"phone", ReApp.LUInfo.getPhone(),"type","Android"}, new String[]{"isJson"}, new HttpIF() {
            @Override public void onSuc(int code, String result) {
                JSONArray arr = JSON.parseArray(result);
                callback.onArr(arr!=null?arr:new JSONArray());
            }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }

    /**
     * Unlike the other requests, this one is keyed by the user's firm_id instead of the phone.
     */
    public static void GetFirmMembers(ArrCB callback){
        Encapsulation.MyHttp(Constant.GetFirmMember,
                new String[]{ "firm_id", String.valueOf(ReApp.LUInfo.getFirm_id())}, new String[]{"isJson"}, new HttpIF() {
            @Override public void onSuc(int code, String result) {
                JSONArray arr = JSON.parseArray(result); callback.onArr(arr!=null?arr:new JSONArray());
            }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }

    public static void GetGroups(ArrCB callback) {
        Encapsulation.MyHttp(Constant.GetGroups, new String[]{"phone", ReApp.LUInfo.getPhone()}, new String[]{"isJson"}, new HttpIF() {
            @Override public void onSuc(int code, String result) {
                JSONArray arr = JSON.parseArray(result); callback.onArr(arr!=null?arr:new JSONArray());
            }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }

    //返回group_id
    public static void CreateGroup(String group_name, String members, StrCB callback) {
        Encapsulation.MyHttp(Constant.CreateGroup, new String[]{
                "group_name", group_name, "owner_phone", ReApp.LUInfo.getPhone(), "members", members
        }, new String[]{"{"}, new HttpIF() {
            @Override public void onSuc(int code, String result) {
                JSONObject obj = JSON.parseObject(result);
                // A reply that is not a JSON object gives an empty string. An object without
                // group_id gives null from getString.
                callback.onStr(obj!=null?obj.getString("group_id"):"");
            }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }

    public static void AddGroupMembers(String group_id, String members, StrCB callback) {
        Encapsulation.MyHttp(Constant.AddGroupMembers, new String[]{
                "group_id", group_id, "members", members
        }, new String[]{"Suc"}, new HttpIF() {
            // The raw reply text is passed through unparsed.
            @Override public void onSuc(int code, String result) { callback.onStr(result); }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }
    //返回group_name
    public static void RenameGroup(String group_id, String group_name, StrCB callback) {
        Encapsulation.MyHttp(Constant.RenameGroup, new String[]{
                "group_id", group_id, "group_name", group_name, "phone", ReApp.LUInfo.getPhone()
        }, new String[]{"{"}, new HttpIF() {
            @Override public void onSuc(int code, String result) {
                JSONObject obj = JSON.parseObject(result);
                // Returns the name the server echoes back, with the same empty-string and null
                // cases as CreateGroup.
                callback.onStr(obj!=null?obj.getString("group_name"):"");
            }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }

    /**
     * Removes the current user, identified by phone, from the group and passes the raw reply
     * through.
     */
    public static void QuitGroup(String group_id, StrCB callback) {
        Encapsulation.MyHttp(Constant.QuitGroup, new String[]{
                "group_id", group_id, "phone", ReApp.LUInfo.getPhone()
        }, new String[]{"Suc"}, new HttpIF() {
            @Override public void onSuc(int code, String result) { callback.onStr(result); }
            @Override public void onErr(String result) { callback.onErr(); }
        });
    }
}
