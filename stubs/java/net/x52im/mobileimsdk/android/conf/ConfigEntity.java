package net.x52im.mobileimsdk.android.conf;

/**
 * Stand-in for the IM client SDK's configuration (the SDK is not served by any registry; see
 * ClientCoreSDK for the whole stand-in and its protocol). Host and TCP port of the IM server; read
 * each time a login opens the link, so they may be set after ClientCoreSDK.init().
 */
public class ConfigEntity {
    public static String serverIP = "127.0.0.1";
    public static int serverPort = 8901;
}
