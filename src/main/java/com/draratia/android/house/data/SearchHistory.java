/*
 * Stores one saved search: query text, city, agency and rent types, price, area, room and time
 * ranges, a lat/lon box, a centre point, distance and zoom. Most fields are private and reached
 * through plain get/set pairs. Floor, time and image are public fields instead. getFilter turns
 * the filter-related values into a new HouseFilter so they can be shown through its
 * toDisplayedString, and toString dumps most fields for logging.
 */
package com.draratia.android.house.data;

import com.draratia.android.house.House;

public class SearchHistory {
	private int mAgencyType;
	private double mLatitudeLower;//In degrees. 
	private double mLatitudeUpper;
	private double mLongitudeLower;
	private double mLongitudeUpper;
	private int mLocalId;//For local usage.
	private int mPriceLower;//Monthly values.
	private int mPriceUpper;

	private int mRentType;//Type of single room to rent out room = 1000 Type of multiple room to rent out room = 2000
	private String mQ;//吴江 * 中央公园
	private int mRoomNumber;//None, A, AB, ABB, ABBB, "ABBBB And more"
	private int mAreaUpper;
	private int mAreaLower;
	private long mTimeUpper;
	private long mTimeLower;
	private String mAddressName;
	private long mLastOriginId;
	private String mRecentPublishTime;
	private int mDistance;
	private String mLastTime;
	private double mLatitude;
	private double mLongitude;
	private String mCity;
	private int mZoom = 0;
	private int mResultType;
	
	/**
	 * These start at -1 like HouseFilter's unset value, and getFilter copies them across
	 * unchanged.
	 */
	public int mFloor = -1;
	public int mTime = -1;
	public int mImage = -1;

	/**
	 * The accessors store and return values exactly as given, with no checks, so nothing here
	 * enforces lower ≤ upper or a valid range.
	 */
	public String getmCity() {
		return mCity;
	}

	public void setmCity(String mCity) {
		this.mCity = mCity;
	}

	public int getmZoom() {
		return mZoom;
	}

	public void setmZoom(int mZoom) {
		this.mZoom = mZoom;
	}

	public int getmLocalId() {
		return mLocalId;
	}

	public void setmLocalId(int mLocalId) {
		this.mLocalId = mLocalId;
	}

	public int getmResultType() {
		return mResultType;
	}

	public void setmResultType(int mResultType) {
		this.mResultType = mResultType;
	}

	public int getmAgencyType() {
		return mAgencyType;
	}

	public void setmAgencyType(int mAgencyType) {
		this.mAgencyType = mAgencyType;
	}

	public double getmLatitudeLower() {
		return mLatitudeLower;
	}

	public void setmLatitudeLower(double mLatitudeLower) {
		this.mLatitudeLower = mLatitudeLower;
	}

	public double getmLatitudeUpper() {
		return mLatitudeUpper;
	}

	public void setmLatitudeUpper(double mLatitudeUpper) {
		this.mLatitudeUpper = mLatitudeUpper;
	}

	public double getmLongitudeLower() {
		return mLongitudeLower;
	}

	public void setmLongitudeLower(double mLongitudeLower) {
		this.mLongitudeLower = mLongitudeLower;
	}

	public double getmLongitudeUpper() {
		return mLongitudeUpper;
	}

	public void setmLongitudeUpper(double mLongitudeUpper) {
		this.mLongitudeUpper = mLongitudeUpper;
	}

	public int getmPriceLower() {
		return mPriceLower;
	}

	public void setmPriceLower(int mPriceLower) {
		this.mPriceLower = mPriceLower;
	}

	public int getmPriceUpper() {
		return mPriceUpper;
	}

	public void setmPriceUpper(int mPriceUpper) {
		this.mPriceUpper = mPriceUpper;
	}

	public int getmRentType() {
		return mRentType;
	}

	public void setmRentType(int mRentType) {
		this.mRentType = mRentType;
	}

	public String getmQ() {
		return mQ;
	}

	public void setmQ(String mQ) {
		this.mQ = mQ;
	}

	public int getmRoomNumber() {
		return mRoomNumber;
	}

	public void setmRoomNumber(int mRoomNumber) {
		this.mRoomNumber = mRoomNumber;
	}

	public int getmAreaUpper() {
		return mAreaUpper;
	}

	public void setmAreaUpper(int mAreaUpper) {
		this.mAreaUpper = mAreaUpper;
	}

	public int getmAreaLower() {
		return mAreaLower;
	}

	public void setmAreaLower(int mAreaLower) {
		this.mAreaLower = mAreaLower;
	}

	public long getmTimeUpper() {
		return mTimeUpper;
	}

	public void setmTimeUpper(long mTimeUpper) {
		this.mTimeUpper = mTimeUpper;
	}

	public long getmTimeLower() {
		return mTimeLower;
	}

	public void setmTimeLower(long mTimeLower) {
		this.mTimeLower = mTimeLower;
	}

	public String getmAddressName() {
		return mAddressName;
	}

	public void setmAddressName(String mAddressName) {
		this.mAddressName = mAddressName;
	}

	public long getmLastOriginId() {
		return mLastOriginId;
	}

	public void setmLastOriginId(long mLastOriginId) {
		this.mLastOriginId = mLastOriginId;
	}

	public String getmRecentPublishTime() {
		return mRecentPublishTime;
	}

	public void setmRecentPublishTime(String mRecentPublishTime) {
		this.mRecentPublishTime = mRecentPublishTime;
	}

	public double getmLatitude() {
		return mLatitude;
	}

	public void setmLatitude(double mLatitude) {
		this.mLatitude = mLatitude;
	}

	public double getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(double mLongitude) {
		this.mLongitude = mLongitude;
	}
	
	public int getmDistance() {
		return mDistance;
	}

	public void setmDistance(int mDistance) {
		this.mDistance = mDistance;
	}

	public String getmLastTime() {
		return mLastTime;
	}

	public void setmLastTime(String mLastTime) {
		this.mLastTime = mLastTime;
	}
	
	/**
	 * Each call builds a new HouseFilter, so changing the result does not change this search.
	 */
	public HouseFilter getFilter(){
		HouseFilter filter = new HouseFilter();
		filter.mAreaHight = this.getmAreaUpper();
		filter.mAreaLow = this.getmAreaLower();
		// A distance still at its default of 0 replaces the constructor's -1.
		filter.mDistanceLength = this.getmDistance();
		// Any agency type but agency only or personal only sets neither flag, so no agency
		// condition applies.
		int type = this.getmAgencyType();
		if(type == House.ATTRIBUTE_AGENCY){
			filter.mIsAgency = true;
			filter.mIsPersonal = false;
		}else if(type == House.ATTRIBUTE_PERSONAL){
			filter.mIsAgency = false;
			filter.mIsPersonal = true;
		}else{
			filter.mIsAgency = false;
			filter.mIsPersonal = false;
		}
		// The price, area and room fields start at 0, not -1. HouseFilter shows both price bounds
		// at 0 as "0-0" plus the unit, so a search without a price must store -1 in both bounds.
		filter.mPriceHight = this.getmPriceUpper();
		filter.mPriceLow = this.getmPriceLower();
		filter.mRoomNumber = this.getmRoomNumber();
		
		filter.mFloor = this.mFloor;
		filter.mTime = this.mTime;
		filter.mImage = this.mImage;
		
		return filter;
	}

	/**
	 * The output is labelled SearchHistoryData and prints mAddressName as mSiteName. It leaves out
	 * city, zoom, last time, floor, time and image.
	 */
	@Override
	public String toString() {
		return "SearchHistoryData [mAgencyType=" + mAgencyType + ", mAreaLower=" + mAreaLower + ", mAreaUpper=" + mAreaUpper + ", mDistance=" + mDistance + ", mLastOriginId=" + mLastOriginId + ", mLatitude=" + mLatitude + ", mLatitudeLower=" + mLatitudeLower + ", mLatitudeUpper=" + mLatitudeUpper + ", mLocalId=" + mLocalId + ", mLongitude=" + mLongitude + ", mLongitudeLower=" + mLongitudeLower + ", mLongitudeUpper=" + mLongitudeUpper + ", mPriceLower=" + mPriceLower + ", mPriceUpper=" + mPriceUpper + ", mQ=" + mQ + ", mRecentPublishTime=" + mRecentPublishTime + ", mRentType=" + mRentType + ", mResultType=" + mResultType + ", mRoomNumber=" + mRoomNumber + ", mSiteName=" + mAddressName + ", mTimeLower=" + mTimeLower + ", mTimeUpper=" + mTimeUpper + "]";
	}
		
}
