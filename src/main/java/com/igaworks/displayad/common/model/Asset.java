package com.igaworks.displayad.common.model;

/**
 * An image asset of a banner item.
 */
public class Asset {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
