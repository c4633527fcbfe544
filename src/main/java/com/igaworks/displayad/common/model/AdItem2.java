package com.igaworks.displayad.common.model;

/**
 * One mediation entry, naming the ad network to try.
 */
public class AdItem2 {

    private String networkName;

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }
}
