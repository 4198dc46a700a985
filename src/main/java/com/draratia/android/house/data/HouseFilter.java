/*
 * Holds house search conditions and turns them into a one-line summary for display. Ranges and
 * indexes use -1 for unset. toDisplayedString checks seven conditions in a fixed order (price,
 * area, rooms, agency, floor, time, images), appends a label for each set one and counts the unset
 * ones.
 */
package com.draratia.android.house.data;

import android.content.Context;

import com.draratia.android.house.R;

import java.io.Serializable;

public class HouseFilter implements Serializable {
	private static final long serialVersionUID = 1L;
	public int mDistanceLength = 3;
	public int mPriceLow = -1;
	public int mPriceHight = -1;
	public int mAreaLow = -1;
	public int mAreaHight = -1;
	public boolean mIsAgency;
	public boolean mIsPersonal;
	public int mRoomNumber = -1;
	public int mFloor = -1;
	public int mTime = -1;
	public int mImage = -1;

	/**
	 * mDistanceLength is set to -1 here, replacing its initializer's 3, so a new filter starts
	 * with every condition unset.
	 */
	public HouseFilter() {
		this.mDistanceLength = -1;
		this.mIsAgency = false;
		this.mIsPersonal = false;
		this.mFloor = -1;
		this.mTime = -1;
		this.mImage = -1;
	}

	/**
	 * Every part is followed by two spaces, and units and labels come from resources, so a usable
	 * Context is required.
	 */
	public String toDisplayedString(Context context) {
		int count = 0;
		StringBuilder filterSB = new StringBuilder();
		String unit = context.getString(R.string.ten_thousand);
		String blank = "  ";
		filterSB.append(blank);
		// Prices are divided by 10000 with integer truncation: a low of -1 and a high of 35000
		// show as "0-3" plus the unit.
		if (mPriceLow == -1 && mPriceHight == -1) {
			count = count + 1;
		} else {
			if (mPriceLow != -1 && mPriceHight == -1) {
				filterSB.append(mPriceLow / 10000 + unit + context.getString(R.string.upon));
				filterSB.append(blank);
			} else {
				if (mPriceLow == -1) {
					filterSB.append("0-" + mPriceHight / 10000 + unit);
					filterSB.append(blank);
				} else {
					filterSB.append(mPriceLow / 10000 + "-"
							+ mPriceHight / 10000 + unit);
					filterSB.append(blank);
				}
			}
		}

		// The unit is HTML superscript markup, so the summary contains tags that show as m² only
		// where they are rendered as HTML.
		unit = "m<sup><small>2</small></sup>";
		String formatString = context.getString(R.string.filter_area_textview);
		String[] areaSection = context.getResources().getStringArray(R.array.area_section);
		if (mAreaLow == -1 && mAreaHight == -1) {
			count++;
		} else {
			if (mAreaHight != -1 && mAreaLow == -1) {
				filterSB.append(String.format(formatString, "0", mAreaHight) + unit);
				filterSB.append(blank);
			} else if (mAreaHight == -1 && mAreaLow != -1) {
				filterSB.append(areaSection[areaSection.length - 1] + unit + context.getString(R.string.upon));
				filterSB.append(blank);
			} else {
				filterSB.append(String.format(formatString, mAreaLow, mAreaHight) + unit);
				filterSB.append(blank);
			}
		}

		// -1 and 0 both count as unset here and for floor, time and image; set floor, time and
		// image values are used directly as indexes into their string arrays.
		if (mRoomNumber != -1 && mRoomNumber != 0) {
			filterSB.append(mRoomNumber + context.getString(R.string.room_unit));
			filterSB.append(blank);
		} else {
			count++;
		}
		// An agency label appears only when exactly one flag is true; both true or both false
		// counts as unset.
		if (mIsAgency && !mIsPersonal) {
			filterSB.append(context.getString(R.string.agency));
			filterSB.append(blank);
		} else if (!mIsAgency && mIsPersonal) {
			filterSB.append(context.getString(R.string.personal));
			filterSB.append(blank);
		} else {
			count++;
		}
		if (mFloor != -1 && mFloor != 0) {
			String[] floor = context.getResources().getStringArray(R.array.filter_floor);
			filterSB.append(floor[mFloor]);
			filterSB.append(blank);
		} else {
			count++;
		}
		if (mTime != -1 && mTime != 0) {
			String[] time = context.getResources().getStringArray(R.array.filter_time);
			filterSB.append(time[mTime]);
			filterSB.append(blank);
		} else {
			count++;
		}
		if (mImage != -1 && mImage != 0) {
			String[] image = context.getResources().getStringArray(R.array.filter_image);
			filterSB.append(image[mImage]);
			filterSB.append(blank);
		} else {
			count++;
		}

		// Seven conditions are counted, so 7 means none is set.
		if (count == 7) {/* if filter none */
			filterSB.append(context.getString(R.string.other_none_condition));
			filterSB.append(" ");
		} else {
			filterSB.append(" ");
		}

		return filterSB.toString();
	}

}
