package com.igaworks.displayad.common.adapter;

import com.igaworks.displayad.common.AdNetwork.AdNetworkType;

public class AdapterFactory {

    /**
     * Returns null for networks whose adapter this app does not hold.
     */
    public static AdapterInterface create(AdNetworkType type) {
        if (type == AdNetworkType.IGAW) {
            return new IgaworksAdapter();
        }
        return null;
    }
}
