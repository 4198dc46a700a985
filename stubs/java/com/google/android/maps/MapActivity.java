/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package
 * registry serves and this host lacks: only the members the app calls. The map has no tiles,
 * only a plain background; positions follow a real Web-Mercator projection of 256 * 2^zoom
 * pixels from the centre and zoom.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();

    protected boolean isLocationDisplayed() {
        return false;
    }
}
