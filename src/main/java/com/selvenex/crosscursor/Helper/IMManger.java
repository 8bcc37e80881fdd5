/*
 * Wraps the MobileIMSDK client for sending messages and logging out. BuildChatMsg fills a CCIMMsg
 * with the logged-in user's phone and name and the current time. SendChatMsg serializes that
 * message to JSON and sends it with the chat type, while SendIMMsg sends raw text without a type.
 * Both senders require ReApp.isLoginIM and report through SucOrErrIF.
 */
package com.selvenex.crosscursor.Helper;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.selvenex.crosscursor.Bean.IM.CCIMMsg;
import com.selvenex.crosscursor.Constant;
import com.selvenex.crosscursor.Enum.ToastType;
import com.selvenex.crosscursor.Interface.SucOrErrIF;
import com.selvenex.crosscursor.OursIM.IMClientManager;
import com.selvenex.crosscursor.ReApp;

import net.x52im.mobileimsdk.android.core.LocalDataSender;
import net.x52im.mobileimsdk.android.utils.MBAsyncTask;

public class IMManger {
    /**
     * Public mutable static shared by all callers; it starts empty.
     */
    public static String CurrentConversationId = "";

    /**
     * Puts the numerically larger id first, so the result does not depend on argument order: "12"
     * and "345" give "34512" either way. Both ids must parse as long or NumberFormatException is
     * thrown.
     */
    public static String GetUserABConversationID(String A, String B) {
        long a = Long.parseLong(A);
        long b = Long.parseLong(B);
        if (a > b) {
            return A + B;
        } else {
            return B + A;
        }
    }

    /**
     * When not logged in, it shows a toast and calls onErr before returning, without sending.
     * After a send, code 0 means success and any other code is logged and reported as an error.
     */
    public static void SendChatMsg(CCIMMsg cm, String toUID, SucOrErrIF saeif) {
        if (!ReApp.isLoginIM) {
            ReApp.showToast("正在登录IM服务器", ToastType.Info);
            saeif.onErr();
            return;
        }
        final String txt = JSON.toJSONString(cm);
        LocalDataSender.SendCommonDataAsync sca = new LocalDataSender.SendCommonDataAsync(txt, toUID, Constant.CHAT_TYPEU) {
            @Override
            protected void onPostExecute(Integer code) {
                if (code == 0) {
                    saeif.onSuc();
                } else {
                    ReApp.debug("聊天消息发送失败。错误码是：" + code + "！");
                    saeif.onErr();
                }
            }
        };
        sca.execute();
    }

    /**
     * ReApp.LUInfo must already be set, since the sender id and name are read from it.
     */
    public static CCIMMsg BuildChatMsg(String conversation_id, int msg_type, String toid, String toname, String content, String note) {
        CCIMMsg msg = new CCIMMsg();
        msg.setConversation_id(conversation_id);
        msg.setMsg_type(msg_type);
        msg.setSid(ReApp.LUInfo.getPhone());
        msg.setSname(ReApp.LUInfo.getName());
        msg.setToid(toid);
        msg.setToname(toname);
        msg.setContent(content);
        msg.setNote(note);
        msg.setStp(System.currentTimeMillis());
        return msg;
    }

    public static void SendIMMsg(String txt, String toID, SucOrErrIF saeif) {
        if (!ReApp.isLoginIM) {
            ReApp.showToast("未登录IM服务器", ToastType.Info);
            saeif.onErr();
            return;
        }
        LocalDataSender.SendCommonDataAsync sca = new LocalDataSender.SendCommonDataAsync(txt, toID) {
            @Override
            protected void onPostExecute(Integer code) {
                if (code == 0) {
                    saeif.onSuc();
                } else {
                    ReApp.debug("发送失败。错误码是：" + code + "！");
                    saeif.onErr();
                }
            }
        };
        sca.execute();
    }

    /**
     * Sends the logout request in the background and releases the IM client whatever the outcome.
     * If sendLoginout throws, code stays -1 and onPostExecute logs a failure.
     */
    public static void doLogout(Context c) {
        MBAsyncTask t = new MBAsyncTask() {
            @Override
            protected Integer doInBackground(Object... params) {
                Integer code = -1;
                try {
                    code = LocalDataSender.getInstance().sendLoginout();
                } catch (Exception e) {
                    ReApp.debug(e.getMessage());
                }
                // 退出的时候，一起把资源回收了
                IMClientManager.getInstance(c).release();
                return code;
            }

            @Override
            protected void onPostExecute(Integer code) {
                if (code == 0) {
                    ReApp.debug("注销登陆请求已完成！");
                } else {
                    ReApp.debug("注销登陆请求发送失败。错误码是：" + code + "！");
                }
            }
        };
        t.execute();
    }

}
