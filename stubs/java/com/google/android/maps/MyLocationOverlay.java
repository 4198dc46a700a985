/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package
 * registry serves and this host lacks: only the members the app calls. The map has no tiles,
 * only a plain background; positions follow a real Web-Mercator projection of 256 * 2^zoom
 * pixels from the centre and zoom.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

/**
 * Draws the user's position as a blue dot while enabled.
 */
public class MyLocationOverlay extends Overlay {

    private boolean mEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        mEnabled = true;
        return true;
    }

    public void disableMyLocation() {
        mEnabled = false;
    }

    public boolean isMyLocationEnabled() {
        return mEnabled;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (mEnabled) {
            drawMyLocation(canvas, mapView, null, mapView.getMapCenter(), System.currentTimeMillis());
        }
    }

    protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
        Point p = mapView.getProjection().toPixels(myLocation, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(40, 110, 230));
        canvas.drawCircle(p.x, p.y, 8, paint);
    }
}
