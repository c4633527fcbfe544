/*
 * Holds the app's cloud-to-device message permission name as a string constant.
 */
package com.peltania.mandtown.kor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.peltania.mandtown.kor.permission.C2D_MESSAGE";
    }
}
