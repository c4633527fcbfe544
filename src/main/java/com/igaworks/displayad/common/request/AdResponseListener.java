package com.igaworks.displayad.common.request;

/**
 * Receives the answer to an ad request on the main thread.
 */
public interface AdResponseListener {

    /**
     * @param response the response body, "" when the request failed
     * @param spotKey  the spot key the request asked for
     * @param timedOut true when the request timed out
     */
    void onAdResponse(AdActions.AdAction action, String response, String spotKey, boolean timedOut);
}
