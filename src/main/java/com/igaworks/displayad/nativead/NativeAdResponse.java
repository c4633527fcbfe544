/*
 * Data holder for one native ad answer: flags and result code, the message, the campaign list, any
 * mediation data and the close button value. Fields start at false, 0 or null and change only
 * through setters. The list and mediation objects are stored as given.
 */
package com.igaworks.displayad.nativead;

import com.igaworks.displayad.common.model.MediationData;

import java.util.ArrayList;

/**
 * A parsed native ad answer (see NativeAdParser.parseNativeAd).
 */
public class NativeAdResponse {

    private boolean test;
    /**
     * result and resultCode are set independently, and nothing here ties one to the other.
     */
    private boolean result;
    private int resultCode;
    private String resultMsg;
    private ArrayList<Campaign> campaignList;
    private MediationData mediation;
    /**
     * Kept as an unparsed string.
     */
    private String closeButton;

    public boolean isTest() {
        return test;
    }

    public void setTest(boolean test) {
        this.test = test;
    }

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public ArrayList<Campaign> getCampaignList() {
        return campaignList;
    }

    public void setCampaignList(ArrayList<Campaign> campaignList) {
        this.campaignList = campaignList;
    }

    public MediationData getMediation() {
        return mediation;
    }

    public void setMediation(MediationData mediation) {
        this.mediation = mediation;
    }

    public String getCloseButton() {
        return closeButton;
    }

    public void setCloseButton(String closeButton) {
        this.closeButton = closeButton;
    }
}
