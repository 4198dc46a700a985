/*
 * Holds a city's id (-1 until set), name, district list, subway lines and a selected district that
 * starts null.
 */
package com.draratia.android.house.data;

import java.util.ArrayList;
import java.util.List;

public class CityInfo {
	public int mCityId = -1;
	public String mCityName = "";
	public ArrayList<PCDZAddress> mDistrictList = new ArrayList<PCDZAddress>();
	public List<SubwayLine> mLineList = new ArrayList<SubwayLine>();
	public PCDZAddress mDistrict = null;
}
