/*
 * Keeps one process-wide SDK object with the request sender, the pending init callbacks and the
 * initialized flag. Callers register callbacks, then start an InitTask thread that sets the log
 * level, flips initialized and drains the callbacks. Age and gender come from private preferences,
 * with 0 for unset or unreadable.
 */
package com.igaworks.displayad.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.igaworks.displayad.common.request.AdActions;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.common.util.ResultCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * SDK-wide state: initialization, the request sender, and user parameters kept in the
 * "adpopcorn_parameter" preferences.
 */
public class AdSdk {

    private static final String parameterPrefsName = "adpopcorn_parameter";
    private static final String ageKey = "age";
    private static final String genderKey = "gender";

    private static final AdSdk instance = new AdSdk();

    private final AdActions adActions = new AdActions();
    /**
     * Guarded by its own monitor, because callers add from their own threads while InitTask drains
     * it on its thread.
     */
    private final List<ResultCallback> initCallbacks = new ArrayList<ResultCallback>();
    private final int mediationTimeout = 30000;
    /**
     * Volatile so threads other than the init thread see InitTask's write.
     */
    private volatile boolean initialized = false;

    private AdSdk() {
    }

    public static AdSdk getInstance() {
        return instance;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The callback's onComplete() runs on the init thread once an InitTask finishes.
     */
    public void addInitCallback(ResultCallback callback) {
        if (callback != null) {
            synchronized (initCallbacks) {
                initCallbacks.add(callback);
            }
        }
    }

    public AdActions getAdActions() {
        return adActions;
    }

    /**
     * Milliseconds a banner stays before the next one is shown.
     */
    public int getMediationTimeout() {
        return mediationTimeout;
    }

    public boolean isDebugEnabled() {
        return Logger.isDebugEnabled();
    }

    public int getAge(Context context) {
        return readIntParameter(context, ageKey);
    }

    public int getGender(Context context) {
        return readIntParameter(context, genderKey);
    }

    /**
     * A missing key gives the default 0. Any failure, such as a null context or a non-int value,
     * is logged and also gives 0.
     */
    private int readIntParameter(Context context, String key) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(parameterPrefsName, Context.MODE_PRIVATE);
            return prefs.getInt(key, 0);
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
            return 0;
        }
    }

    /**
     * Sets the log level (release unless the app is debuggable), marks the SDK initialized and
     * then runs every waiting init callback once.
     */
    public class InitTask extends Thread {

        private final Context appContext;

        public InitTask(Context context) {
            // Holding the application context keeps the thread from pinning an Activity.
            Context app = context.getApplicationContext();
            this.appContext = (app != null) ? app : context;
        }

        @Override
        public void run() {
            try {
                // A clear FLAG_DEBUGGABLE bit means a release build.
                boolean isRelease = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
                Logger.initLogLevel(appContext, isRelease);
            } catch (Exception e) {
                Logger.logException(Thread.currentThread(), e);
            }

            // Set even when log setup failed, so init never stays pending.
            initialized = true;

            List<ResultCallback> waiting;
            // Copy and clear under the lock, then call outside it, so a callback may add callbacks
            // without blocking. Ones added after this copy wait for a later InitTask.
            synchronized (initCallbacks) {
                waiting = new ArrayList<ResultCallback>(initCallbacks);
                initCallbacks.clear();
            }

            for (ResultCallback callback : waiting) {
                // A throwing callback is logged and the rest still run.
                try {
                    callback.onComplete();
                } catch (Exception e) {
                    Logger.logException(Thread.currentThread(), e);
                }
            }
        }
    }
}
