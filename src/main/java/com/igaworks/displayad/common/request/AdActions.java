/*
 * Talks to the ad server over HTTP GET. send maps an action to a service endpoint, builds the
 * query from the shared request parameters, fetches on a new thread and posts the body to the
 * listener on the main thread. sendTracking calls a tracking URL and ignores the answer. Each call
 * opens its own connection, and the only state threads share is the request parameter object.
 */
package com.igaworks.displayad.common.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.common.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;

/**
 * Sends ad requests and tracking calls to the ad server, each on a background thread.
 */
public class AdActions {

    /**
     * IMPRESSION has no endpoint, so send with it hands "" to the listener. In sendTracking the
     * action only labels the log line.
     */
    public enum AdAction {
        GET_BANNER,
        GET_PORTRAIT_ENDING_AD,
        GET_LANDSCAPE_ENDING_AD,
        IMPRESSION
    }

    private static final String serviceUrl = "http://ads.example/DA/AdsCenter/AdsCenterService.svc/";
    private static final int timeoutMillis = 5000;

    /**
     * One instance serves every send thread, so each query build runs under its monitor.
     */
    private final AdRequestParams requestParams = new AdRequestParams();

    /**
     * Requests an ad and hands the body to the listener on the main thread. The body is "" on
     * failure, and timedOut tells a timeout apart from other failures.
     */
    public void send(final Context context, final AdAction action, final String adNetworkName, final String spotKey, final AdResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String body = "";
                boolean timedOut = false;
                try {
                    String endpoint = getEndpoint(action);
                    // An action with no endpoint still reaches the listener, with an empty body
                    // and timedOut false.
                    if (endpoint == null) {
                        Logger.logWarning(Thread.currentThread(), "No request endpoint for " + action);
                    } else {
                        String query;
                        synchronized (requestParams) {
                            query = requestParams.buildQueryString(context, adNetworkName, spotKey, true);
                        }
                        String url = serviceUrl + endpoint + "?qrstr=" + query;
                        Logger.logInfo(Thread.currentThread(), action + " url = " + url);
                        body = httpGet(url);
                        Logger.logInfo(Thread.currentThread(), action + " response = " + body);
                    }
                } catch (SocketTimeoutException e) {
                    timedOut = true;
                    Logger.logException(Thread.currentThread(), e);
                } catch (Exception e) {
                    body = "";
                    Logger.logException(Thread.currentThread(), e);
                }

                final String response = body;
                final boolean isTimedOut = timedOut;
                // A null listener makes the request fire-and-forget; the body is only logged.
                if (listener != null) {
                    // The Handler is bound to the main looper, so onAdResponse runs on the UI
                    // thread whatever thread called send.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdResponse(action, response, spotKey, isTimedOut);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Calls a tracking URL; the response is not used.
     */
    public void sendTracking(Context context, final AdAction action, final String url) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.logInfo(Thread.currentThread(), action + " tracking url = " + url);
                    httpGet(url);
                } catch (Exception e) {
                    Logger.logException(Thread.currentThread(), e);
                }
            }
        }).start();
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * Maps the three GET_ actions to their service paths. Any other action, IMPRESSION included,
     * gives null.
     */
    private String getEndpoint(AdAction action) {
        if (action == AdAction.GET_BANNER) {
            return "GetBannerAdvertisingBEQ";
        } else if (action == AdAction.GET_PORTRAIT_ENDING_AD) {
            return "GetEndingAdvertisingPortraitBEQ";
        } else if (action == AdAction.GET_LANDSCAPE_ENDING_AD) {
            return "GetEndingAdvertisingLandscapeBEQ";
        }
        return null;
    }

    /**
     * GET with 5 s connect and read timeouts; returns the body, or throws on an error status.
     */
    private String httpGet(String url) throws IOException {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            // Reuses the platform's default agent string when the system property is set;
            // otherwise the connection keeps its own default.
            String userAgent = System.getProperty("http.agent");
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            // HttpURLConnection throws an IOException here for an error status such as 404, which
            // send treats as a plain failure.
            inputStream = conn.getInputStream();
            Reader reader = new InputStreamReader(inputStream, "UTF-8");
            StringBuilder buffer = new StringBuilder();
            char[] chunk = new char[4096];
            int read;
            // Reads 4096-char chunks decoded as UTF-8 until end of stream; a 10,000-char body
            // takes three reads, the last of 1808 chars.
            while ((read = reader.read(chunk)) != -1) {
                buffer.append(chunk, 0, read);
            }
            return buffer.toString();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.logException(Thread.currentThread(), e);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
