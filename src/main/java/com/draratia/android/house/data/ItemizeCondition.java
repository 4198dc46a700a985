/*
 * Holds listing query conditions: text, city, start time and a lat/lon box that resetLatLon clears
 * back to zero.
 */
package com.draratia.android.house.data;

public class ItemizeCondition {
    public String mQ;       // */*楼盘以及小区名称等
    public String mTitle;

    public String mCity;     // ...市、自治州、地区、盟
    public long   mLowTime = -1;     // 起始时间，格式为 “1322641488146”。

    public double  mLtLat = 0.00;   // 左下纬度           
    public double  mLtLon = 0.00;   // 左下经度
    public double  mRbLat = 0.00;   // 右上纬度
    public double  mRbLon = 0.00;   // 右上经度
    
    public ItemizeCondition() {
    }
    
    public void resetLatLon() {
    	mLtLat = 0.00;
    	mLtLon = 0.00;
    	mRbLat = 0.00;
    	mRbLon = 0.00;
    }
    
    /**
     * Only the lower-left latitude is checked, so any box whose value is at or below 0 counts as
     * unset.
     */
    public boolean isLatLonValid() {
    	return mLtLat > 0.00;
    }
}
