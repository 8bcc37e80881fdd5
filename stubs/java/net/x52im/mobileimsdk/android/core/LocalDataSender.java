package net.x52im.mobileimsdk.android.core;

import net.x52im.mobileimsdk.android.ClientCoreSDK;
import net.x52im.mobileimsdk.android.utils.MBAsyncTask;
import net.x52im.mobileimsdk.server.protocal.c.PLoginInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the IM SDK's sender (see net.x52im.mobileimsdk.android.ClientCoreSDK for the
 * stand-in and the protocol): builds the "login", "data" and "logout" lines and writes them on
 * ClientCoreSDK's link. Each send returns 0 when the line was written, else a ClientCoreSDK.CODE_*.
 * The sends block, so they run off the main thread (the async tasks below).
 */
public class LocalDataSender {
    private static LocalDataSender instance = null;

    public static synchronized LocalDataSender getInstance() {
        if (instance == null)
            instance = new LocalDataSender();
        return instance;
    }

    private LocalDataSender() {
    }

    /**
     * Opens a new link and sends the login line; the answer comes to ChatBaseEvent.onLoginResponse.
     */
    int sendLogin(PLoginInfo loginInfo) {
        int code = ClientCoreSDK.getInstance().openLink();
        if (code != ClientCoreSDK.CODE_OK)
            return code;
        try {
            JSONObject line = new JSONObject();
            line.put("type", "login");
            line.put("uid", loginInfo.getLoginUserId());
            line.put("token", loginInfo.getLoginToken());
            line.put("extra", loginInfo.getExtra());
            return ClientCoreSDK.getInstance().send(line);
        } catch (JSONException e) {
            return ClientCoreSDK.CODE_SEND_FAILED;
        }
    }

    /**
     * Sends a message to user toUserId on the logged-in link.
     */
    int sendCommonData(String dataContent, String toUserId, int typeu) {
        if (!ClientCoreSDK.getInstance().isConnectedToServer())
            return ClientCoreSDK.CODE_NOT_LOGGED_IN;
        try {
            JSONObject line = new JSONObject();
            line.put("type", "data");
            line.put("fp", UUID.randomUUID().toString());
            line.put("to", toUserId);
            line.put("data", dataContent);
            line.put("typeu", typeu);
            return ClientCoreSDK.getInstance().send(line);
        } catch (JSONException e) {
            return ClientCoreSDK.CODE_SEND_FAILED;
        }
    }

    /**
     * Tells the server this user leaves and closes the link.
     */
    public int sendLoginout() {
        int code;
        try {
            code = ClientCoreSDK.getInstance().send(new JSONObject().put("type", "logout"));
        } catch (JSONException e) {
            code = ClientCoreSDK.CODE_SEND_FAILED;
        }
        ClientCoreSDK.getInstance().closeLink();
        return code;
    }

    /**
     * Sends a message in the background; onPostExecute gets the send code.
     */
    public static class SendCommonDataAsync extends MBAsyncTask {
        protected String dataContentWidthStr;
        protected String to_user_id;
        protected int typeu;

        public SendCommonDataAsync(String dataContentWidthStr, String to_user_id) {
            this(dataContentWidthStr, to_user_id, -1);
        }

        public SendCommonDataAsync(String dataContentWidthStr, String to_user_id, int typeu) {
            this.dataContentWidthStr = dataContentWidthStr;
            this.to_user_id = to_user_id;
            this.typeu = typeu;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return LocalDataSender.getInstance().sendCommonData(dataContentWidthStr, to_user_id, typeu);
        }
    }

    /**
     * Logs in in the background; fireAfterSendLogin gets the send code (0 = the login line went
     * out; the login result itself comes to ChatBaseEvent.onLoginResponse).
     */
    public static class SendLoginDataAsync extends MBAsyncTask {
        protected PLoginInfo loginInfo;

        public SendLoginDataAsync(PLoginInfo loginInfo) {
            this.loginInfo = loginInfo;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            return LocalDataSender.getInstance().sendLogin(loginInfo);
        }

        @Override
        protected void onPostExecute(Integer code) {
            fireAfterSendLogin(code);
        }

        protected void fireAfterSendLogin(int code) {
        }
    }
}
