/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package
 * registry serves and this host lacks: only the members the app calls. The map has no tiles,
 * only a plain background; positions follow a real Web-Mercator projection of 256 * 2^zoom
 * pixels from the centre and zoom.
 */
package com.google.android.maps;

public class GeoPoint {

    private final int mLatitudeE6;
    private final int mLongitudeE6;

    public GeoPoint(int latitudeE6, int longitudeE6) {
        mLatitudeE6 = latitudeE6;
        mLongitudeE6 = longitudeE6;
    }

    public int getLatitudeE6() {
        return mLatitudeE6;
    }

    public int getLongitudeE6() {
        return mLongitudeE6;
    }

    @Override
    public String toString() {
        return mLatitudeE6 + "," + mLongitudeE6;
    }
}
