/*
 * Holds a subway line, its names and station ids.
 */
package com.draratia.android.house.data;

public class SubwayLine {
	public int mId;
	public String mName;
	public String mDisplayName;
	public int[] mStationIds;
	public String mStationIdsStr;
}
