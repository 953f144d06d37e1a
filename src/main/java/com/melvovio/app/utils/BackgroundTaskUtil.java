/*
 * Runs work on a shared thread pool and posts results back to the main thread. execute() drives a
 * Callback: onPreExecute synchronously, then doInBackground on a pool thread, then onPostExecute
 * or onFinished through the activity. ApiRequest uses the two package-level helpers directly.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task's work off the main thread and hands its steps back to the callback on the main
 * thread: onPreExecute, then onPostExecute with the result, or onFinished when the work failed.
 */
public class BackgroundTaskUtil {

    public interface Callback {
        Context getContext();

        void onPreExecute(String taskTag);

        Object doInBackground(String taskTag, Object param);

        void onPostExecute(String taskTag, Object response);

        void onFinished(String taskTag, Object param);
    }

    /**
     * A cached pool makes threads as needed and reuses idle ones, so tasks run concurrently in no
     * set order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper; runOnMain queues work at the end of its message queue.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void execute(final Activity activity, final Callback callback, final String taskTag, final Object param) {
        // Runs on the caller's thread before any work is queued.
        callback.onPreExecute(taskTag);
        runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final Object response = callback.doInBackground(taskTag, param);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPostExecute(taskTag, response);
                        }
                    });
                } catch (final RuntimeException e) {
                    AppConfig2.Log2.log("BackgroundTask", taskTag + " failed: " + e);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFinished(taskTag, param);
                        }
                    });
                }
            }
        });
    }

    static void runInBackground(Runnable work) {
        EXECUTOR.execute(work);
    }

    static void runOnMain(Runnable work) {
        MAIN.post(work);
    }
}
