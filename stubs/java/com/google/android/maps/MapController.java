/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package
 * registry serves and this host lacks: only the members the app calls. The map has no tiles,
 * only a plain background; positions follow a real Web-Mercator projection of 256 * 2^zoom
 * pixels from the centre and zoom.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.moveTo(point, mMapView.getZoomLevel());
    }

    public int setZoom(int zoomLevel) {
        mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
        return mMapView.getZoomLevel();
    }
}
