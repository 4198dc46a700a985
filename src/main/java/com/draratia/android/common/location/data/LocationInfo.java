/*
 * Plain mutable holder grouping an address, a city, three latitude/longitude pairs and a zoom
 * level.
 */
package com.draratia.android.common.location.data;

public class LocationInfo {
  public String address; // Address to locate
  public String city; // City name
  public double lat;
  public double lon;
  public double ulLat;
  public double ulLon;
  public double drLat;
  public double drLon;
  public int zoom;
}
