/*
 * Receives the IM SDK's delivery-guarantee callbacks and only logs them: lost messages at error
 * level, server acknowledgements at info level.
 */
package com.selvenex.crosscursor.OursIM.Event;

import android.util.Log;

import com.selvenex.crosscursor.Activity.MainActivityV2;

import java.util.List;

import net.x52im.mobileimsdk.android.event.MessageQoSEvent;

/**
 * 消息送达（QoS）事件的UI层实现：只记录服务端确认与丢失的消息指纹。
 */
public class MessageQoSEventImpl implements MessageQoSEvent {
    private final static String TAG = MessageQoSEventImpl.class.getSimpleName();

    private MainActivityV2 GUI = null;

    @Override
    public void messagesLost(List<String> lostFingerPrints) {
        // Only the count of lost fingerprints is logged, not the fingerprints themselves.
        Log.e(TAG, "【DEBUG_UI】收到系统的未实时送达事件通知，当前共有" + lostFingerPrints.size() + "个包QoS保证机制结束，判定为【无法实时送达】！");
    }

    @Override
    public void messagesBeReceived(String fingerPrint) {
        Log.i(TAG, "【DEBUG_UI】IM服务器已确认收到消息，fp=" + fingerPrint);
    }

    /**
     * Stores the screen reference; the callbacks above do not read it.
     */
    public void setGUI(MainActivityV2 GUI) {
        this.GUI = GUI;
    }
}
