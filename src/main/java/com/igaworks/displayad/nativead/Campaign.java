/*
 * Plain holder for one native ad campaign, with no validation or logic. Every field is null until
 * its setter runs, and data keeps the creative payload as the raw string it was given.
 */
package com.igaworks.displayad.nativead;

/**
 * One native ad campaign; its data is the raw creative payload.
 */
public class Campaign {

    private String key;
    private String name;
    private String redirectUrl;
    private String impressionUrl;
    private String data;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
