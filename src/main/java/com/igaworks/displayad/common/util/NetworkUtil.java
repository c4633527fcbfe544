/*
 * Tells whether the device has a connected active network.
 */
package com.igaworks.displayad.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * True when there is an active, connected network; false on any failure.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            // A null context or a missing service throws inside the try and yields false. A null
            // NetworkInfo means no active network.
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
            return false;
        }
    }
}
