/*
 * Mediation part of an ad answer: whether mediation applies, the network entries in server order
 * and the ad data to fall back on. fallbackAdData is a full AdData, which may itself carry
 * mediation. Unset fields stay false or null.
 */
package com.igaworks.displayad.common.model;

import java.util.ArrayList;

/**
 * The networks to try in order, plus the ad data to fall back on.
 */
public class MediationData {

    private boolean hasMediation;
    private ArrayList<AdItem2> mediationItems;
    private AdData fallbackAdData;

    public boolean hasMediation() {
        return hasMediation;
    }

    public void setHasMediation(boolean hasMediation) {
        this.hasMediation = hasMediation;
    }

    public ArrayList<AdItem2> getMediationItems() {
        return mediationItems;
    }

    public void setMediationItems(ArrayList<AdItem2> mediationItems) {
        this.mediationItems = mediationItems;
    }

    public AdData getFallbackAdData() {
        return fallbackAdData;
    }

    public void setFallbackAdData(AdData fallbackAdData) {
        this.fallbackAdData = fallbackAdData;
    }
}
