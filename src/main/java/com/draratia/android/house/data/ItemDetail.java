package com.draratia.android.house.data;

/**
 * Detail of one listing. Numbers start at 0, and strings and mImages start null until filled.
 */
public class ItemDetail {
	public String  mTitle;
	public int     mAveragePrice; // 房源均价
	public String  mAddress;
	public String  mCommunityName;
	public String  mMasterNumber; // 主号码
	public String  mExtNumber; // 分机号
	public String  mContactPerson; // 联系人姓名
	public String  mContactPath; // 联系人单位
	public String  mPhone; // 电话
	public String  mFromSite; // 信息来源
	public String  mAgencyStatus; // 是否经纪人
	public String  mToward; // 朝向
	public double  mLatitude; // 纬度
	public double  mLongitude; // 经度
	public String  mUrl; // 详情页地址
	/**
	 * Publish time is a String here, unlike the long used in Item.
	 */
	public String  mPublishTime; // 发布时间
	public long    mOriginId;              //第三方网站提供的房源id
	public String  mAgencyName;            //公寓公司名
	public String  mRoom;
	public int     mArea;
	public String  mFloor;
	public String  mThumbnail;             // 缩略图
	public int     mPrice;
	public boolean mCalled; // 是否打过电话
	public boolean mFavourite; // 是否收藏
	public int     mCalledTimes; // 本房源被点击的累计次数
	public long    mLastCalledTime; // 单位为毫秒
	public String  mAbstract; // 简介
	public String[] mImages;
}
