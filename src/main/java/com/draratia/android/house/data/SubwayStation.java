/*
 * Holds a subway station's id, name, longitude and latitude.
 */
package com.draratia.android.house.data;

public class SubwayStation {
	public int mId;
	public String mName;
	public double mLon;
	public double mLat;
}
