package com.igaworks.displayad.common.model;

import java.util.ArrayList;

/**
 * A parsed ad response: its result code, its own banner items and its mediation data.
 */
public class AdData {

    private int resultCode;
    private ArrayList<BannerAdData> adList;
    private MediationData mediation;

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public ArrayList<BannerAdData> getAdList() {
        return adList;
    }

    public void setAdList(ArrayList<BannerAdData> adList) {
        this.adList = adList;
    }

    public MediationData getMediation() {
        return mediation;
    }

    public void setMediation(MediationData mediation) {
        this.mediation = mediation;
    }
}
