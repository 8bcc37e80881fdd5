package net.x52im.mobileimsdk.server.protocal.c;

/**
 * Stand-in for the IM SDK's login packet content (see net.x52im.mobileimsdk.android.ClientCoreSDK
 * for the stand-in and its protocol): the user id, the token and free extra text that the
 * "login" line carries.
 */
public class PLoginInfo {
    private String loginUserId;
    private String loginToken;
    private String extra;

    public PLoginInfo(String loginUserId, String loginToken, String extra) {
        this.loginUserId = loginUserId;
        this.loginToken = loginToken;
        this.extra = extra;
    }

    public String getLoginUserId() {
        return loginUserId;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getExtra() {
        return extra;
    }
}
