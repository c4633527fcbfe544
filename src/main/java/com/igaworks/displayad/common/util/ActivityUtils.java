package com.igaworks.displayad.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.webkit.WebView;

public class ActivityUtils {

    /**
     * Unwraps ContextWrappers (a Dialog's context is one) down to the Activity; null if there is
     * none.
     */
    public static Activity getActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == context) {
                break;
            }
            context = base;
        }
        return null;
    }

    /**
     * Turns on WebView contents debugging (process-wide, API 19+) when debugMode is true.
     */
    public static void setDebugMode(Activity activity, boolean debugMode) {
        try {
            if (debugMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }
    }
}
