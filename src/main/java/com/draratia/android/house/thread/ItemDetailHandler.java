/*
 * Handler that turns JSON item detail replies into ItemDetail objects, collects them in a list and
 * reports each outcome to an ItemDetailListener. Every message carries the JSON text under
 * handler_data and an id that becomes the item's origin id, while the fields are read from the
 * nested data object. Parsed items accumulate across messages until clearDetailList is called. The
 * listener is told true after an item is appended, or false when any step throws.
 */
package com.draratia.android.house.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.house.data.ItemDetail;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemDetailHandler extends Handler{
	public static final String JSON_ABSTRACT_KEY = "abstract";
	public static final String JSON_ADDRESS_KEY = "address";
	public static final String JSON_AGENCY_NAME_KEY = "agency_name";
	public static final String JSON_AGENCY_STATUS_KEY = "agency_status";
	public static final String JSON_AREA_KEY = "area";
	public static final String JSON_CONTACT_PATH_KEY = "contact_path";
	public static final String JSON_CONTACT_PERSON_KEY = "contact_person";
	public static final String JSON_FLOOR_KEY = "floor";
	public static final String JSON_FROM_SITE_KEY = "from_site";
	public static final String JSON_IMAGES_KEY = "images";
	public static final String JSON_LATITUDE_KEY = "latitude";
	public static final String JSON_LONGITUDE_KEY = "longitude";
	public static final String JSON_PHONE_KEY = "phone";
	public static final String JSON_MASTER_NUMBER_KEY = "master_number";
	public static final String JSON_EXT_NUMBER_KEY = "ext_number";
	public static final String JSON_PRICE_KEY = "price";
	public static final String JSON_PUBLIST_TIME_KEY = "publish_time";
	public static final String JSON_ROOM_KEY = "room";
	public static final String JSON_THUMBNAIL_KEY = "thumbnail";
	public static final String JSON_TITLE_KEY = "title";
	public static final String JSON_TOWARD_KEY = "toward";
	public static final String JSON_URL_KEY = "url";
	public static final String JSON_DATA_KEY = "data";
	/**
	 * Grows by one per successfully parsed message; getDetailDataList hands out this same list,
	 * not a copy.
	 */
	private List<ItemDetail> mDetailList;
	private ItemDetailListener mListener;
	
	public ItemDetailHandler(ItemDetailListener listener) {
		mDetailList = new ArrayList<ItemDetail>();
		mListener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		Bundle bundle = msg.getData();
		String content = bundle.getString("handler_data");
		// Bundle.getLong yields 0 when the message has no id.
		long id = bundle.getLong("id");
		JSONObject jsonObject;
		try {
			// Any exception from here on, such as invalid JSON or a missing data object, skips the
			// item and reports false.
			jsonObject = new JSONObject(content);
			ItemDetail detailData = new ItemDetail();
			JSONObject data = jsonObject.getJSONObject(JSON_DATA_KEY);
			detailData.mOriginId = id;
			// isNull is true both for absent keys and for JSON null, so each optional field keeps
			// its ItemDetail default unless a real value is present.
			if (!data.isNull(JSON_ABSTRACT_KEY)) {
				detailData.mAbstract = data.getString(JSON_ABSTRACT_KEY);
				// replace \r\n line breaks with \n.
				detailData.mAbstract= detailData.mAbstract.replaceAll("\r\n","\n");
			}
			
			if (!data.isNull(JSON_ADDRESS_KEY)) {
				detailData.mAddress = data.getString(JSON_ADDRESS_KEY);
			}
			
			if (!data.isNull(JSON_AGENCY_NAME_KEY)) {
				detailData.mAgencyName = data.getString(JSON_AGENCY_NAME_KEY);
			}
			
			if (!data.isNull(JSON_AGENCY_STATUS_KEY)) {
				detailData.mAgencyStatus = data.getString(JSON_AGENCY_STATUS_KEY);
			}
			
			if (!data.isNull(JSON_AREA_KEY)) {
				// Area and price are read as ints; a value that cannot be turned into an int
				// throws and the whole item is dropped.
				detailData.mArea = data.getInt(JSON_AREA_KEY);
			}
			
			// A newly parsed item always starts as not called and, a few lines below, not
			// favourite.
			detailData.mCalled = false;
			
			if (!data.isNull(JSON_CONTACT_PATH_KEY)) {
				detailData.mContactPath = data.getString(JSON_CONTACT_PATH_KEY);
			}
			
			if (!data.isNull(JSON_CONTACT_PERSON_KEY)) {
				detailData.mContactPerson = data.getString(JSON_CONTACT_PERSON_KEY);
			}
			
			detailData.mFavourite = false;
			
			if (!data.isNull(JSON_FLOOR_KEY)) {
				detailData.mFloor = data.getString(JSON_FLOOR_KEY);
			}
			
			if (!data.isNull(JSON_FROM_SITE_KEY)) {
				detailData.mFromSite = data.getString(JSON_FROM_SITE_KEY);
			}
			
			if (!data.isNull(JSON_IMAGES_KEY)) {
				// The image entries are copied one by one into a plain String array of the same
				// length; an empty JSON array gives an empty array, not null.
				JSONArray imageArray = data.getJSONArray(JSON_IMAGES_KEY);
				final int length = imageArray.length();
				String[] imagesArr = new String[length];
				for (int i = 0; i < imagesArr.length; i++) {
					imagesArr[i] = imageArray.getString(i); 
				}
				detailData.mImages = imagesArr;
			}
			
			if (!data.isNull(JSON_LATITUDE_KEY)) {
				String tmp = data.getString(JSON_LATITUDE_KEY);
				// The coordinate arrives as an integer string scaled by 1e5: e.g. "3991234"
				// becomes 3991234 * 10.0 / 1e6 = 39.91234; a non-integer string throws
				// NumberFormatException and the item is dropped.
				detailData.mLatitude = Integer.parseInt(tmp) * 10.0 / 1e6;
			}
			if (!data.isNull(JSON_LONGITUDE_KEY)) {
				String tmp = data.getString(JSON_LONGITUDE_KEY);
				detailData.mLongitude = Integer.parseInt(tmp) * 10.0 / 1e6;
			}
			if (!data.isNull(JSON_PHONE_KEY)) {
				detailData.mPhone = data.getString(JSON_PHONE_KEY);
			}
			
			if (!data.isNull(JSON_MASTER_NUMBER_KEY)) {
				detailData.mMasterNumber = data.getString(JSON_MASTER_NUMBER_KEY);
			}
			
			if (!data.isNull(JSON_EXT_NUMBER_KEY)) {
				detailData.mExtNumber = data.getString(JSON_EXT_NUMBER_KEY);
			}
			
			if (!data.isNull(JSON_PRICE_KEY)) {
				detailData.mPrice = data.getInt(JSON_PRICE_KEY);
			}
			
			if (!data.isNull(JSON_PUBLIST_TIME_KEY)) {
				detailData.mPublishTime = data.getString(JSON_PUBLIST_TIME_KEY);
			}
			
			if (!data.isNull(JSON_ROOM_KEY)) {
				detailData.mRoom = data.getString(JSON_ROOM_KEY);
			}
			
			if (!data.isNull(JSON_THUMBNAIL_KEY)) {
				detailData.mThumbnail = data.getString(JSON_THUMBNAIL_KEY); 
			}
			
			if (!data.isNull(JSON_TITLE_KEY)) {
				detailData.mTitle = data.getString(JSON_TITLE_KEY);
			}
			
			if (!data.isNull(JSON_TOWARD_KEY)) {
				detailData.mToward = data.getString(JSON_TOWARD_KEY);
			}
			
			if (!data.isNull(JSON_URL_KEY)) {
				detailData.mUrl = data.getString(JSON_URL_KEY);
			}
			// Appending before notifying lets the listener read the new item at the end of
			// getDetailDataList.
			mDetailList.add(detailData);
			mListener.statusChanged(true);
		} catch (Exception e) {
			// On failure nothing is added, so the list holds only fully parsed items.
			mListener.statusChanged(false);
			e.printStackTrace();
		}
	}
	
	public List<ItemDetail> getDetailDataList() {
		return mDetailList;
	}
	
	/**
	 * Empties the list in place, so references already obtained from getDetailDataList see it
	 * cleared too.
	 */
	public void clearDetailList() {
		if (mDetailList != null) {
			mDetailList.clear();
		}
	}
}
