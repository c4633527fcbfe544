package com.igaworks.displayad.common;

public class SdkConfig {

    /**
     * Sent with every ad request as the "sdkVersion" parameter.
     */
    public static final String sdkVersion = "1.0.0";
}
