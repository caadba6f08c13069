/*
 * Hands Runnables to the main looper, either waiting for them to finish or returning at once. The
 * sync form runs the task inline when already on the main thread, because posting and then waiting
 * there would block the very thread that must run it.
 */
package cn.priladex.avd;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Runs tasks on the main thread, where the SDK's listener handlers live.
 */
public class ToolKit {
    private static final String TAG = "ToolKit";

    /**
     * Runs r on the main thread and returns when it has finished. Called on the main thread, r runs
     * at once.
     */
    public static void runOnMainThreadSync(final Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
            return;
        }
        // Counted down in finally, so the waiting caller is released even when r throws on the
        // main thread.
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // If interrupted, the caller returns before r has run; r still runs later on the main
            // thread, and the interrupt flag is set again for the caller to see.
            Log.e(TAG, "runOnMainThreadSync, interrupted:" + e);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Posts r to the main thread and returns at once.
     */
    public static void runOnMainThreadAsync(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
