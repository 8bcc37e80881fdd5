package com.selvenex.crosscursor.SSL;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for ReApp's OkHttp clients and the streaming client: a trust manager that accepts
 * every certificate chain, a socket factory built on it and a hostname verifier that accepts
 * every host. The app's servers may present a self-signed certificate, so no chain or host name is
 * checked; the connection is still encrypted.
 */
public class SSLSocketClient {

    // 信任所有证书
    private static final X509TrustManager trustManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    public static X509TrustManager getX509TrustManager() {
        return trustManager;
    }

    /**
     * A new TLS socket factory on the trust-all manager. Throws RuntimeException if the platform
     * has no TLS context.
     */
    public static SSLSocketFactory getSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // 不校验主机名
    public static HostnameVerifier getHostnameVerifier() {
        return (hostname, session) -> true;
    }
}
