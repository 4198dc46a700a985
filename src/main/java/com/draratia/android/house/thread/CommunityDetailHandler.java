/*
 * Turns a community_detail reply from the fetching thread into a CommunityDetail and hands it to
 * the listener with a success flag. An error message, a reply that is not JSON, or one without
 * data or name gives false with null. Every other field is optional and falls back to zero, an
 * empty string or empty lists.
 */
package com.draratia.android.house.thread;

import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.house.data.CommunityDetail;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a community_detail reply for a {@link CommunityDetailListener}.
 */
public class CommunityDetailHandler extends Handler {

	/**
	 * Keys are read in this order into mSurroundings, so each key's index is the index of its
	 * label.
	 */
	static final String[] SURROUNDINGS = { "business_district", "school", "primary_school",
			"kindergarten", "hospital", "medical_station", "bank", "post_office" };

	private final CommunityDetailListener mListener;

	public CommunityDetailHandler(CommunityDetailListener listener) {
		mListener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == ThreadConstants.WHAT_ERROR) {
			mListener.handleCommunityDetail(false, null);
			return;
		}
		try {
			JSONObject data = new JSONObject(msg.getData().getString(ThreadConstants.HANDLER_DATA))
					.getJSONObject(ThreadConstants.DATA);
			CommunityDetail detail = new CommunityDetail();
			detail.mName = data.getString("name");
			detail.mPrice = data.optInt("house_price");
			detail.mSourceCount = data.optInt("source_count");
			detail.mBuildTime = data.optString("build_time");
			detail.mDecoration = data.optString("decoration");
			detail.mFloors = data.optString("floors");
			detail.mFloorAreaRatio = data.optString("floor_area_ratio");
			detail.mPropertyCompany = data.optString("property_company");
			detail.mIntroduce = data.optString("introduce");
			JSONObject surroundings = data.optJSONObject("surroundings");
			for (int i = 0; i < SURROUNDINGS.length; i++) {
				// Without a surroundings object, all eight entries become empty strings rather
				// than null.
				detail.mSurroundings[i] = surroundings == null ? "" : surroundings.optString(SURROUNDINGS[i]);
			}
			JSONObject traffic = data.optJSONObject("traffic");
			detail.mBus = traffic == null ? "" : traffic.optString("bus");
			detail.mSubway = traffic == null ? "" : traffic.optString("subway");
			detail.mLandscapes = strings(data.optJSONArray("landscapes"));
			JSONArray flats = data.optJSONArray("flat_types");
			// Always adds exactly FLAT_TYPES lists. A shorter or missing array is padded with
			// empty lists, so two arrays give two filled and four empty lists. Arrays beyond
			// FLAT_TYPES are ignored.
			for (int i = 0; i < CommunityDetail.FLAT_TYPES; i++) {
				detail.mFlatTypes.add(strings(flats == null ? null : flats.optJSONArray(i)));
			}
			mListener.handleCommunityDetail(true, detail);
		} catch (Exception e) {
			mListener.handleCommunityDetail(false, null);
		}
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}
}
