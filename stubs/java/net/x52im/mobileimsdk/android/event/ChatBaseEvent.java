package net.x52im.mobileimsdk.android.event;

import net.x52im.mobileimsdk.server.protocal.s.PKickoutInfo;

/**
 * Stand-in for the IM SDK's link listener (see net.x52im.mobileimsdk.android.ClientCoreSDK).
 * Called on the main thread.
 */
public interface ChatBaseEvent {
    /** Result of a login: 0 = logged in, else an error code (ClientCoreSDK.CODE_* or the server's). */
    void onLoginResponse(int errorCode);

    /** The logged-in link to the server broke (errorCode ClientCoreSDK.CODE_LINK_BROKEN). */
    void onLinkClose(int errorCode);

    /** The server sent this client off line; the link is closed afterwards. */
    void onKickout(PKickoutInfo kickoutInfo);
}
