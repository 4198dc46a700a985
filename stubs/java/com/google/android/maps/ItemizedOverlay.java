/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package
 * registry serves and this host lacks: only the members the app calls. The map has no tiles,
 * only a plain background; positions follow a real Web-Mercator projection of 256 * 2^zoom
 * pixels from the centre and zoom.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each item's marker (when it has bounds) at the item's point; a tap within an item's pin
 * (the default marker's size, or 20 x 30 px, placed with its top-left at the point) goes to
 * onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    private final Drawable mDefaultMarker;
    private final List<Item> mItems = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        mDefaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (mDefaultMarker == null || mDefaultMarker.getBounds().isEmpty()) {
            return;
        }
        Point p = new Point();
        for (Item item : mItems) {
            mapView.getProjection().toPixels(item.getPoint(), p);
            canvas.save();
            canvas.translate(p.x, p.y);
            mDefaultMarker.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTap(GeoPoint tap, MapView mapView) {
        Point t = mapView.getProjection().toPixels(tap, null);
        int w = mDefaultMarker != null && mDefaultMarker.getIntrinsicWidth() > 0 ? mDefaultMarker.getIntrinsicWidth() : 20;
        int h = mDefaultMarker != null && mDefaultMarker.getIntrinsicHeight() > 0 ? mDefaultMarker.getIntrinsicHeight() : 30;
        for (int i = mItems.size() - 1; i >= 0; i--) {
            Point p = mapView.getProjection().toPixels(mItems.get(i).getPoint(), null);
            if (new Rect(p.x, p.y, p.x + w, p.y + h).contains(t.x, t.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
