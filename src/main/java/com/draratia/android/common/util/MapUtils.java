package com.draratia.android.common.util;

public class MapUtils {

    /**
     * True when the Google Maps add-on library is on the device.
     */
    public static boolean isAvailableMap() {
        try {
            Class.forName("com.google.android.maps.MapActivity");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
