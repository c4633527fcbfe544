package com.igaworks.displayad.nativead;

/**
 * Receives the outcome of a native ad request on the main thread.
 */
public interface NativeAdListener {

    /**
     * @param response the raw JSON answer, to be read with NativeAdParser
     */
    void nativeAdSucceededCallback(String response);

    void nativeAdFailedCallback(IgawNativeAdErrorCode errorCode);
}
