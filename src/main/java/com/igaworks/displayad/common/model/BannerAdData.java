/*
 * Holds one banner item as AdParser fills it. isHtml tells whether the html markup or the asset
 * images with clickUrl are the content to show. Fields stay false or null when the server leaves a
 * key out, and the asset list is the very object passed to setAssets.
 */
package com.igaworks.displayad.common.model;

import java.util.ArrayList;

/**
 * One banner item: HTML markup, or image assets with a click URL.
 */
public class BannerAdData {

    private boolean isHtml;
    private String html;
    private String impressionUrl;
    private String clickUrl;
    private ArrayList<Asset> assets;

    public boolean isHtml() {
        return isHtml;
    }

    public void setIsHtml(boolean isHtml) {
        this.isHtml = isHtml;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public ArrayList<Asset> getAssets() {
        return assets;
    }

    public void setAssets(ArrayList<Asset> assets) {
        this.assets = assets;
    }
}
