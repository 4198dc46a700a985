/*
 * Draws the my-location marker at the point returned by the provider instead of the raw fix. Each
 * draw call asks the provider for a fresh point, so it must not return null.
 */
package com.draratia.android.common.location.mars;

import android.content.Context;
import android.graphics.Canvas;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.draratia.android.common.location.data.MapPoint;

/**
 * Replaces the original MyLocationOverlay so that the current point is drawn
 * at the Mars (GCJ) location supplied by the provider.
 *
 */
public class MarsLocationOverlay extends MyLocationOverlay {

  Context mContext;
  MarsLocationProvider mProvider;
  
  public MarsLocationOverlay(Context context, MapView mapView, MarsLocationProvider provider) {
    super(context, mapView);
    mContext = context;
    mProvider = provider;
  }
  
  @Override
  protected void drawMyLocation(Canvas canvas, MapView mapView,
      Location lastFix, GeoPoint myLocation, long when) {
    MapPoint marsLocation = mProvider.getMarsLocation();
    
    // GeoPoint takes microdegrees; the cast truncates toward zero, e.g. 39.9087654321 becomes
    // 39908765.
    int lat = (int)(marsLocation.lat*1E6);
    int lon = (int)(marsLocation.lon*1E6);
    
    GeoPoint newMyLocation = new GeoPoint(lat, lon);

    // lastFix is passed on unchanged, so only the drawn position moves, not the fix data.
    super.drawMyLocation(canvas, mapView, lastFix, newMyLocation, when);
  }
  
}
