package com.selvenex.crosscursor.Encapsulation;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSource;

/**
 * Reads a streamed OpenAI-style chat/completions reply (server-sent events) line by line. The
 * request runs on OkHttp's own threads, so every callback arrives off the UI thread. Each line of
 * the body is handed over as it arrives, raw (e.g. "data: {...}", "data: [DONE]"); blank lines
 * between events are skipped. Reading stops at the end of the body or after the [DONE] line, and
 * then onComplete is called once. A failed connection, a non-2xx status or a broken stream calls
 * onFailure instead, once, and onComplete is not called.
 */
public class StreamingClient {
    private final OkHttpClient client;

    public StreamingClient(SSLSocketFactory sslSocketFactory, X509TrustManager trustManager, HostnameVerifier hostnameVerifier) {
        // 流式回答间隔可能较长，读超时按两次数据之间计算
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .sslSocketFactory(sslSocketFactory, trustManager)
                .hostnameVerifier(hostnameVerifier)
                .build();
    }

    public interface Callback {
        void onLineReceived(String line);

        void onComplete();

        void onFailure(IOException e);
    }

    /**
     * POSTs body to url with the API key as a Bearer token and returns at once.
     */
    public void streamChat(String url, RequestBody body, String apiKey, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + apiKey)
                .header("Accept", "text/event-stream")
                .post(body)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful() || responseBody == null) {
                        String detail = responseBody == null ? "" : responseBody.string();
                        callback.onFailure(new IOException("HTTP " + response.code() + " " + detail));
                        return;
                    }
                    BufferedSource source = responseBody.source();
                    String line;
                    while ((line = source.readUtf8Line()) != null) {
                        if (line.isEmpty()) continue;
                        callback.onLineReceived(line);
                        if (line.startsWith("data:") && line.substring(5).trim().equals("[DONE]")) break;
                    }
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onComplete();
            }
        });
    }
}
