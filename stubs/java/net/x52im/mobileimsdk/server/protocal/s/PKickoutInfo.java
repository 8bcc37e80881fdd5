package net.x52im.mobileimsdk.server.protocal.s;

/**
 * Stand-in for the IM SDK's kick-out notice (see net.x52im.mobileimsdk.android.ClientCoreSDK for
 * the stand-in and its protocol): the code and reason of a "kickout" line from the server.
 */
public class PKickoutInfo {
    private int code;
    private String reason;

    public PKickoutInfo(int code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    public int getCode() {
        return code;
    }

    public String getReason() {
        return reason;
    }
}
