package com.selvenex.crosscursor.Interface.Progress;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports to a ProgressListener how much of it the reader has taken.
 * Every report is posted to the main looper, so listeners may touch views; an IOException thrown
 * by the listener there is printed. After each read that returns bytes the listener gets the bytes
 * read so far, the body's length (-1 when the server sent none) and false. The single report with
 * true comes when the body has been read to its end and then closed, i.e. after the reader has
 * finished with the data (a file written from it is complete); its length is the bytes read when
 * the server sent none. A body closed before its end never reports true.
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener listener) {
        this.responseBody = responseBody;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                long totalBytesRead = 0L;
                boolean exhausted = false;
                boolean doneReported = false;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    if (bytesRead == -1) {
                        exhausted = true;
                    } else {
                        totalBytesRead += bytesRead;
                        // 读满声明的长度也算读完（解压等上层读者未必再读到 -1）
                        if (contentLength() >= 0 && totalBytesRead >= contentLength()) exhausted = true;
                        report(totalBytesRead, contentLength(), false);
                    }
                    return bytesRead;
                }

                @Override
                public void close() throws IOException {
                    super.close();
                    if (exhausted && !doneReported) {
                        doneReported = true;
                        long length = contentLength();
                        report(totalBytesRead, length >= 0 ? length : totalBytesRead, true);
                    }
                }
            });
        }
        return bufferedSource;
    }

    private void report(long currentBytes, long contentLength, boolean done) {
        if (listener == null) return;
        mainHandler.post(() -> {
            try {
                listener.onProgress(currentBytes, contentLength, done);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }
}
