/*
 * Mutable latitude/longitude pair in degrees, with no range checks.
 */
package com.draratia.android.common.location.data;

public class MapPoint {
  public double lat;
  public double lon;
}
