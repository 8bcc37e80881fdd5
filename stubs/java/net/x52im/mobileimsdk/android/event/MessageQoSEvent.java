package net.x52im.mobileimsdk.android.event;

import java.util.List;

/**
 * Stand-in for the IM SDK's delivery listener (see net.x52im.mobileimsdk.android.ClientCoreSDK).
 * Called on the main thread.
 */
public interface MessageQoSEvent {
    /** Sent messages that the server had not acknowledged when the link closed. */
    void messagesLost(List<String> lostFingerPrints);

    /** The server acknowledged the sent message with this fingerprint. */
    void messagesBeReceived(String fingerPrint);
}
