/*
 * Plain holder for a place entry: id, name, label, pinyin, count.
 */
package com.draratia.android.house.data;

public class PCDZAddress {
	public int mId;
	public String mName;
	public String mLabel;
	public String mPinyin;
	public boolean mIsMunicipality;
	public int mCount;
}
