package com.selvenex.crosscursor.OursIM;

import android.content.Context;
import android.util.Log;

import com.selvenex.crosscursor.OursIM.Event.ChatBaseEventImpl;
import com.selvenex.crosscursor.OursIM.Event.ChatMessageEventImpl;
import com.selvenex.crosscursor.OursIM.Event.MessageQoSEventImpl;

import net.x52im.mobileimsdk.android.ClientCoreSDK;

/**
 * Holds the IM SDK's three listeners and starts or releases the SDK. One shared instance;
 * getNewInstance replaces it (used to reconnect after a logout).
 */
public class IMClientManager {
    private final static String TAG = IMClientManager.class.getSimpleName();

    private static IMClientManager instance = null;

    /**
     * Set by initMobileIMSDK and cleared by release, so the SDK is started once per login cycle.
     */
    private boolean init = false;

    private final ChatBaseEventImpl baseEventListener = new ChatBaseEventImpl();
    private final ChatMessageEventImpl transDataListener = new ChatMessageEventImpl();
    private final MessageQoSEventImpl messageQoSListener = new MessageQoSEventImpl();

    public static synchronized IMClientManager getInstance(Context context) {
        if (instance == null)
            instance = new IMClientManager();
        return instance;
    }

    /**
     * Drops the shared instance and makes a fresh one, whose listeners have no GUI set yet.
     */
    public static synchronized IMClientManager getNewInstance(Context context) {
        instance = new IMClientManager();
        return instance;
    }

    private IMClientManager() {
    }

    /**
     * Starts the SDK and hangs this instance's listeners on it. The server address is read from
     * ConfigEntity at login time, not here.
     */
    public void initMobileIMSDK() {
        if (!init) {
            ClientCoreSDK.getInstance().init();
            ClientCoreSDK.getInstance().setChatBaseEvent(baseEventListener);
            ClientCoreSDK.getInstance().setChatMessageEvent(transDataListener);
            ClientCoreSDK.getInstance().setMessageQoSEvent(messageQoSListener);
            init = true;
            Log.i(TAG, "【IM】SDK已初始化");
        }
    }

    /**
     * Closes the link and releases the SDK; initMobileIMSDK must run again before the next login.
     */
    public void release() {
        ClientCoreSDK.getInstance().release();
        init = false;
    }

    public ChatBaseEventImpl getChatBaseListener() {
        return baseEventListener;
    }

    public ChatMessageEventImpl getChatMessageListener() {
        return transDataListener;
    }

    public MessageQoSEventImpl getMessageQoSListener() {
        return messageQoSListener;
    }
}
