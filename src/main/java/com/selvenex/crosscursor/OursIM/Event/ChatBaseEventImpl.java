/*
 * Receives IM connection events: login results, link loss and server kickouts. Each of these
 * refreshes the online state of the registered main activity, if one is set. The first login
 * result is also handed once to a launch observer. A kickout shows a dialog whose button logs out,
 * opens IsAccExist with the current phone, and finishes the main activity.
 */
package com.selvenex.crosscursor.OursIM.Event;

import android.util.Log;

import com.selvenex.crosscursor.Activity.MainActivityV2;
import com.selvenex.crosscursor.Activity.UserManage.IsAccExist;
import com.selvenex.crosscursor.Encapsulation.Encapsulation;
import com.selvenex.crosscursor.Helper.IMManger;
import com.selvenex.crosscursor.ReApp;
import com.selvenex.crosscursor.Widget.GEDialog;

import java.util.Observer;

import net.x52im.mobileimsdk.android.event.ChatBaseEvent;
import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * 聊天基础事件的UI层实现
 *
 */
public class ChatBaseEventImpl implements ChatBaseEvent {
    private final static String TAG = ChatBaseEventImpl.class.getSimpleName();

    /**
     * Set by setLoginOkForLaunchObserver; it receives the login code as update's argument, with a
     * null Observable.
     */
    private Observer loginOkForLaunchObserver = null;
    /**
     * May be null when no main activity is registered, so every use is guarded.
     */
    private MainActivityV2 GUI = null;

    @Override
    public void onLoginResponse(int code) {
        if(code == 0)
            Log.i(TAG, "【DEBUG_UI】IM服务器登录/重连成功！");
        else
            Log.e(TAG, "【DEBUG_UI】IM服务器登录/连接失败，错误代码：" + code);

        if(GUI != null)
            GUI.setOnlineState();

        // 登录结果只通知一次启动观察者，随后清除
        if(loginOkForLaunchObserver != null) {
            loginOkForLaunchObserver.update(null, code);
            loginOkForLaunchObserver = null;
        }
    }

    @Override
    public void onLinkClose(int code) {
        Log.e(TAG, "【DEBUG_UI】与IM服务器的网络连接出错关闭了，error：" + code);

        if(GUI != null)
            GUI.setOnlineState();
    }

    @Override
    public void onKickout(PKickoutInfo kickoutInfo) {
        Log.e(TAG,"【DEBUG_UI】已收到服务端的\"被踢\"指令，kickoutInfo.code："+kickoutInfo.getCode());

        // Kickout codes 1 and 2 get fixed messages; any other code shows the server's reason text.
        String info = (kickoutInfo.getCode() == 1)
                ?"该账号在其他设备登录，请退出后重新登陆！"
                :((kickoutInfo.getCode() == 2))?"已被通讯服务器强行离线，会话已断开！"
                :"已离线，会话已断开（Reason=\""+kickoutInfo.getReason()+"\"）！";

        if(GUI != null) {
            // The dialog is stored in GUI.GED so the confirm button's lambda can dismiss it before
            // logging out.
            GUI.GED = new GEDialog(0,false,"系统",info);
            GUI.GED.setConfirmBt("知道了",v->{
                GUI.GED.dismiss();

                IMManger.doLogout(ReApp.c);
                Encapsulation.MyIntentPutExtra(IsAccExist.class,"phone",ReApp.LUInfo.getPhone());

                GUI.finish();
            });
        }
    }

    public void setLoginOkForLaunchObserver(Observer loginOkForLaunchObserver) {
        this.loginOkForLaunchObserver = loginOkForLaunchObserver;
    }

    public void setGUI(MainActivityV2 GUI) {
        this.GUI = GUI;
    }
}
