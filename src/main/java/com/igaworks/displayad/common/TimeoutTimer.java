package com.igaworks.displayad.common;

import android.os.Handler;
import android.os.Looper;

import com.igaworks.displayad.common.util.ResultCallback;

/**
 * One-shot timer on the main thread. The callback is read when the time is up, so
 * setCallback(null) silences a pending timeout without cancelling it.
 */
public class TimeoutTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile ResultCallback callback;

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            ResultCallback current = callback;
            if (current != null) {
                current.onComplete();
            }
        }
    };

    /**
     * Replaces any pending timeout, so at most one is pending at a time.
     */
    public void schedule(long ms, ResultCallback cb) {
        callback = cb;
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, ms);
    }

    public void cancel() {
        handler.removeCallbacks(timeoutRunnable);
    }

    public void setCallback(ResultCallback cb) {
        callback = cb;
    }
}
