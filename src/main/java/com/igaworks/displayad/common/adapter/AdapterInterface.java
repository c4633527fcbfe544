package com.igaworks.displayad.common.adapter;

import android.content.Context;

import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.part.banner.view.BannerContainerView;

/**
 * One ad network's banner, started and stopped by BannerSpot during mediation.
 */
public interface AdapterInterface {
    void setBannerMediationSuccessListener(MediationListener listener);

    void startBannerAd(Context context, BannerContainerView containerView, AdData adData, int networkIndex);

    void stopBannerAd();

    String getNetworkName();

    /**
     * Throws when the network's SDK cannot serve banners in this app.
     */
    void checkValidMediation();
}
