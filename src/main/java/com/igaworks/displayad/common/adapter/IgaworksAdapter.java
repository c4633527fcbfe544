/*
 * Adapter for the built-in network. It places a BannerAdView in the caller's container, shows the
 * response's first banner item and reports success or failure by mediation index. stopBannerAd
 * removes and destroys that view, so each start pairs with a stop.
 */
package com.igaworks.displayad.common.adapter;

import android.content.Context;

import com.igaworks.displayad.common.AdNetwork.AdNetworkType;
import com.igaworks.displayad.common.model.AdData;
import com.igaworks.displayad.common.util.Logger;
import com.igaworks.displayad.part.banner.view.BannerAdView;
import com.igaworks.displayad.part.banner.view.BannerContainerView;

/**
 * Shows the ad's own first banner item in a BannerAdView added to the container.
 */
public class IgaworksAdapter implements AdapterInterface {
    private MediationListener mediationListener;
    private BannerContainerView containerView;
    private BannerAdView bannerAdView;

    @Override
    public void setBannerMediationSuccessListener(MediationListener listener) {
        this.mediationListener = listener;
    }

    @Override
    public void startBannerAd(Context context, BannerContainerView containerView, AdData adData, int networkIndex) {
        // Stays false when any step throws, for example on an absent or empty ad list, so such
        // errors are reported as a mediation failure.
        boolean shown = false;
        try {
            this.containerView = containerView;
            bannerAdView = new BannerAdView(context);
            // The view is added before showBanner runs, so on failure it stays in the container
            // until stopBannerAd.
            containerView.addView(bannerAdView);
            shown = bannerAdView.showBanner(context, adData.getAdList().get(0));
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }

        // With no listener set, the outcome is not reported at all.
        if (mediationListener != null) {
            if (shown) {
                mediationListener.onMediationSuccess(networkIndex);
            } else {
                mediationListener.onMediationFail(networkIndex);
            }
        }
    }

    @Override
    public void stopBannerAd() {
        try {
            if (bannerAdView != null) {
                if (containerView != null) {
                    containerView.removeView(bannerAdView);
                }
                bannerAdView.destroyWebView();
                // Cleared so a repeated stop does nothing.
                bannerAdView = null;
            }
        } catch (Exception e) {
            Logger.logException(Thread.currentThread(), e);
        }
    }

    @Override
    public String getNetworkName() {
        return AdNetworkType.IGAW.getName();
    }

    /**
     * The IGAW banner ships inside this library, so there is no outside SDK to miss.
     */
    @Override
    public void checkValidMediation() {
        Logger.logDebug(Thread.currentThread(), getNetworkName() + " banner is built in");
    }
}
