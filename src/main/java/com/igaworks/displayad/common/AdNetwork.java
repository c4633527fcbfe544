/*
 * Names the ad networks the server can list in mediation items and the ad formats the SDK shows;
 * fromName maps a server string back to its network.
 */
package com.igaworks.displayad.common;

public class AdNetwork {

    /**
     * Ad networks named by the server in mediation items.
     */
    public enum AdNetworkType {
        IGAW("IGAW"),
        ADMOB("ADMOB"),
        FACEBOOK_AD("FACEBOOK_AD"),
        FAN("FAN"),
        FAN_NATIVE("FAN_NATIVE");

        private final String name;

        AdNetworkType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        /**
         * Case-insensitive lookup; null for a null or unknown name.
         */
        public static AdNetworkType fromName(String name) {
            // Linear scan over values(), so "admob" or "ADMOB" both give ADMOB; null, or a name no
            // constant carries, falls through to null.
            if (name != null) {
                for (AdNetworkType type : values()) {
                    if (type.name.equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    public enum AdType {
        IMAGE_INTERSTITIAL,
        IMAGE_POPUP,
        WEB_INTERSTITIAL,
        WEB_POPUP
    }
}
