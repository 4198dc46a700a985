package com.draratia.android.house.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What the community screen shows: base information, introduction, surroundings, traffic, the
 * landscape pictures and the pictures of each flat type.
 */
public class CommunityDetail {
	public static final int FLAT_TYPES = 6;

	public String mName;
	public int mPrice; // 均价，元/平米
	public int mSourceCount;
	public String mBuildTime;
	public String mDecoration;
	public String mFloors;
	public String mFloorAreaRatio;
	public String mPropertyCompany;
	public String mIntroduce;
	/**
	 * In the order of the surroundings labels: business district, school, primary school,
	 * kindergarten, hospital, medical station, bank, post office.
	 */
	public String[] mSurroundings = new String[8];
	public String mBus;
	public String mSubway;
	public List<String> mLandscapes = new ArrayList<String>();
	/**
	 * One, two, three, four, five rooms, then other.
	 */
	public List<List<String>> mFlatTypes = new ArrayList<List<String>>();
}
