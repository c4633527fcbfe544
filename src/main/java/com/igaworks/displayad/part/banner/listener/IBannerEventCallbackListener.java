/*
 * Callback pair a host app implements to learn whether a banner ad arrived; a failure carries a
 * DAErrorCode.
 */
package com.igaworks.displayad.part.banner.listener;

import com.igaworks.displayad.DAErrorCode;

public interface IBannerEventCallbackListener {
    void OnBannerAdReceiveSuccess();

    void OnBannerAdReceiveFailed(DAErrorCode errorCode);
}
