package com.draratia.android.house.data;

// 显示在地图上的小区
public class ShowMapCommunity {
	/**
	 * This id is a long, matching groupId in Community.
	 */
	public long    groupId;          // 小区id
	public String  image;            // 小区缩略图
	public String  communityName;    // 小区名
	public double  lat;              // 纬度
	public double  lon;              // 经度
	public int     houseNumber;     // 房源个数
	public int     price;           // 均价
}
