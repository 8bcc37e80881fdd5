package net.x52im.mobileimsdk.android.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the IM SDK's small async task (see net.x52im.mobileimsdk.android.ClientCoreSDK):
 * execute() runs doInBackground on a worker thread and then onPostExecute with its result on the
 * main thread.
 */
public abstract class MBAsyncTask {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "MBAsyncTask");
        t.setDaemon(true);
        return t;
    });

    protected abstract Integer doInBackground(Object... params);

    protected void onPostExecute(Integer result) {
    }

    public void execute(Object... params) {
        WORKERS.execute(() -> {
            Integer result = doInBackground(params);
            new Handler(Looper.getMainLooper()).post(() -> onPostExecute(result));
        });
    }
}
