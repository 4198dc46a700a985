/*
 * Plain holder for a house listed as similar to another, with its own and third-party ids,
 * contact, price, layout and area.
 */
package com.draratia.android.house.data;

public class SimilarHouse {
	public long    mSimilaryHouseId;            // 相似房源id
	public long    mOriginHouseId;              // 相似房源对应的原三方房源id
	public String  mTitle;                      // 相似房源标题
	public String  mContact;                    // 相似房源联系人
	public String  mCompany;                    // 相似房源代表公司
	public String  mPhone;                      // 相似房源联系方式
	public long    mPrice;                      // 相似房源均价
	public String  mRoomNumber;                 // 相似房源户型
	public int     mArea;                       // 相似房源面积
}
