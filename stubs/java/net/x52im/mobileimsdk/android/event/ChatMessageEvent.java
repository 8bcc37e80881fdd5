package net.x52im.mobileimsdk.android.event;

/**
 * Stand-in for the IM SDK's message listener (see net.x52im.mobileimsdk.android.ClientCoreSDK).
 * Called on the main thread.
 */
public interface ChatMessageEvent {
    /**
     * A "data" line from the server: its fingerprint, the sender's user id, the text and the
     * type code (-1 when the sender gave none).
     */
    void onRecieveMessage(String fingerPrintOfProtocal, String userid, String dataContent, int typeu);

    /** An "error" line from the server. */
    void onErrorResponse(int errorCode, String errorMsg);
}
