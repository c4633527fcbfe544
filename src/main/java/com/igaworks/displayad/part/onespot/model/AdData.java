/*
 * Holds one interstitial ad as plain mutable fields that are set one at a time through setters.
 * Nothing here validates the values, and there is no constructor beyond the default.
 * InterstitialDialogTest shows how a caller fills one field per setter before passing it to the
 * dialog.
 */
package com.igaworks.displayad.part.onespot.model;

import com.igaworks.displayad.common.AdNetwork;

/**
 * One interstitial ad, filled by the library's caller and handed to InterstitialDialog.
 */
public class AdData {
    /**
     * The ad's format; InterstitialDialogTest shows that a null type makes the dialog dismiss
     * itself as soon as the looper runs.
     */
    private AdNetwork.AdType type;
    /**
     * Markup shown for the web popup type in InterstitialDialogTest.
     */
    private String html;
    private String imageUrl;
    /**
     * Opened when the image is tapped, per InterstitialDialogTest.
     */
    private String clickUrl;
    private String impressionUrl;
    /**
     * Stays false unless setSkippable is called, as with any boolean field.
     */
    private boolean skippable;

    public AdNetwork.AdType getType() {
        return type;
    }

    public void setType(AdNetwork.AdType type) {
        this.type = type;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public boolean isSkippable() {
        return skippable;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }
}
