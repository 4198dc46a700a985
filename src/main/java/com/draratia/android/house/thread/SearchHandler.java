/*
 * Takes a fetch result message, parses its JSON body on a separate thread into house items or
 * communities, and reports the outcome to a SearchListener through a second handler. handleMessage
 * copies the result type, time and city from the message bundle into fields that the parser thread
 * then reads. The thread appends rows to the kept lists, updates offset, returned count and total,
 * and in its finally block posts a success flag to JsonHandler, which calls postSearch with this
 * handler. The lists grow across replies until clearAllList, so callers read paging state through
 * hasMore, getOffset and getTotalNumber after each postSearch.
 */
package com.draratia.android.house.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.AppAlert;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.data.Community;
import com.draratia.android.house.data.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SearchHandler is used to :
 * <ul>
 * <li>deal with thread which gets data from server.</li>
 * <li>deal with JSON.</li>
 * <li>save the search houses, set search time and others.</li>
 * </ul>
 */
public class SearchHandler extends Handler {

	/**
	 * Gets exactly one postSearch call for each message handled, whether it succeeds or fails.
	 */
	private final SearchListener mListener;
	private long mTime;
	private int mTotalNumber = 0;
	/**
	 * Holds the offset field of the last parsed reply; the parser thread writes it before it posts
	 * to JsonHandler.
	 */
	public int mOffset;
	/**
	 * A value of 1 makes the parser build Item rows; any other value makes it build Community
	 * rows.
	 */
	private int mResultType;
	private String mCity;
	/**
	 * Counts every row in the last reply's data array, including rows skipped as duplicates.
	 */
	private int mReturnedCount;
	/**
	 * Both lists keep rows from earlier replies so that pages add up; only clearAllList empties
	 * them.
	 */
	private final ArrayList<Item> mHouseList = new ArrayList<Item>();
	private final ArrayList<Community> mCommList = new ArrayList<Community>();
	
	private JsonHandler mJsonHandler;
	private JSONObject mJsonObject;

	public static final String BUNDLE_RESULT_TYPE = "result_type";
	public static final String BUNDLE_LOW_TIME = "low_time";
	public static final String BUNDLE_CITY = "city";

	public static final String JSON_DATA_KEY = "data";
	public static final String JSON_TOTAL_NUMBER_KEY = "total_number";
	public static final String JSON_OFFSET_KEY = "offset";

	public static final String JSON_THUMBNAIL_KEY = "thumbnail";
	public static final String JSON_TITLE_KEY = "title";
	public static final String JSON_AREA_KEY = "area";
	public static final String JSON_CONTACT_PERSON_KEY = "contact_person";
	public static final String JSON_PHONE_KEY = "phone";
	public static final String JSON_AGENCY_STATUS_KEY = "agency_status";
	public static final String JSON_FROM_SITE_KEY = "from_site";
	public static final String JSON_RENT_TYPE_KEY = "rent_type";
	public static final String JSON_ROOM_KEY = "room";
	public static final String JSON_PRICE_KEY = "price";
	public static final String JSON_ADDRESS_KEY = "address";
	public static final String JSON_ID_KEY = "id";
	public static final String JSON_PUBLIST_TIME_KEY = "publish_time";

	public static final String JSON_GROUP_ID_KEY = "group_id";
	public static final String JSON_SOURCE_COUNT_KEY = "source_count";
	public static final String JSON_NAME_KEY = "name";
	public static final String JSON_HOUSE_PRICE_KEY = "house_price";
	public static final String JSON_LONGITUDE_KEY = "longitude";
	public static final String JSON_LATITUDE_KEY = "latitude";
	
	private final String SUCCESS = "success";
	/**
	 * Lets JsonHandler pass this outer handler to the listener, because JsonThread's own mHandler
	 * field shadows this name inside that class.
	 */
	private final SearchHandler mHandler = this;

	public SearchHandler(SearchListener listener) {
		mListener = listener;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public long getTime() {
		return mTime;
	}

	public int getTotalNumber() {
		return mTotalNumber;
	}

	public int getOffset() {
		return mOffset;
	}

	/**
	 * For example, offset 20, total 50 and 20 rows returned give true; a reply with an empty data
	 * array gives false whatever the total.
	 */
	public boolean hasMore() {
		return mReturnedCount > 0 && mOffset < mTotalNumber;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// WHAT_ERROR means the fetch failed and the listener gets no handler; any other message must
		// carry the result bundle.
		if (msg.what == ThreadConstants.WHAT_ERROR) {
			mListener.postSearch(false, null);
		} else {
			Bundle bundle = msg.getData();
			// A message without a "data" string fails through the else branch below rather than
			// starting a thread.
			String content = bundle.getString("data");
			mResultType = bundle.getInt(BUNDLE_RESULT_TYPE);
			mTime = bundle.getLong(BUNDLE_LOW_TIME);
			mCity = bundle.getString(BUNDLE_CITY);

			// The handler is created here, so it binds to the looper of the thread that runs
			// handleMessage, and the listener is called back on that thread.
			mJsonHandler = new JsonHandler();
			if (content != null) {
				JsonThread thread = new JsonThread(mJsonHandler, content);
				thread.start();
			} else {
				House.MyLog("SearchHandler.handleMessag", "content = null");
				mListener.postSearch(false, null);
			}
		}
	}

	public ArrayList<Item> getHouseList() {
		return mHouseList;
	}

	public ArrayList<Community> getCommunityList() {
		return mCommList;
	}

	/**
	 * The offset and returned count stay as they were, but a zero total keeps hasMore false for
	 * any offset of zero or more until the next reply is parsed.
	 */
	public void clearAllList() {
		if (mHouseList != null)
			mHouseList.clear();
		if (mCommList != null)
			mCommList.clear();
		mTotalNumber = 0;
	}

	private class JsonThread extends Thread {
		private final String mContent;
		private final JsonHandler mHandler;

		public JsonThread(JsonHandler handler, String content) {
			mContent = content;
			mHandler = handler;
		}

		public void run() {
			// Prepares a looper for this worker thread; the finally block quits it, and loop is
			// never run.
			Looper.prepare();
			boolean success = true;
			try {
				mJsonObject = new JSONObject(mContent);

				JSONArray contentArray = mJsonObject
						.getJSONArray(JSON_DATA_KEY);
				// A missing data, total_number or offset key throws here and ends in the catch
				// with success false.
				int total = mJsonObject.getInt(JSON_TOTAL_NUMBER_KEY);
				House.MyLog("", "tmp=" + total + "total=" + mTotalNumber);

				if (total > 0) {
					House.MyLog("", "totalNumber=" + mTotalNumber);
				}
				mOffset = mJsonObject.getInt(JSON_OFFSET_KEY);
				mReturnedCount = contentArray.length();

				// Any alerts found in the reply are turned into strings, cleared from AppAlert and
				// saved to preferences before the rows are parsed.
				AppAlert.checkData(mJsonObject);
				if (AppAlert.alertCount() > 0) {
					List<JSONObject> alerts = AppAlert.getAlerts();
					String[] strs = new String[alerts.size()];
					for (int j = 0; j < strs.length; j++) {
						strs[j] = alerts.get(j).toString();
					}
					AppAlert.clear();
					PreferenceUtils.saveAppAlert(House.getAppContext(), strs,
							0);
				}

				String tmp;
				int length = contentArray.length();
				if (mResultType == 1) {
					for (int i = 0; i < length; i++) {
						Item house = new Item();
						JSONObject obj = contentArray.getJSONObject(i);
						boolean isGiveup = false;
						// A row whose id is already in the list is still parsed but is not added;
						// a row with no id is always added. The check also sees rows added earlier
						// from the same page.
						if (!obj.isNull(JSON_ID_KEY)) {
							tmp = obj.getString(JSON_ID_KEY);
							house.id = Long.parseLong(tmp);
							int size = mHouseList.size();
							for (int j = 0; j < size; j++) {
								Item compared = mHouseList.get(j);
								if (compared.id == house.id) {
									isGiveup = true;
								}
							}
						}

						if (!obj.isNull(JSON_ROOM_KEY)) {
							house.room = obj.getString(JSON_ROOM_KEY);
						}
						if (!obj.isNull(JSON_TITLE_KEY)) {
							house.title = obj.getString(JSON_TITLE_KEY);
						}
						if (!obj.isNull(JSON_AREA_KEY)) {
							house.area = obj.getInt(JSON_AREA_KEY);
						}
						if (!obj.isNull(JSON_RENT_TYPE_KEY)) {
							tmp = obj.getString(JSON_RENT_TYPE_KEY);
							house.rentType = Integer.parseInt(tmp);
						}
						if (!obj.isNull(JSON_CONTACT_PERSON_KEY)) {
							house.contactPerson = obj
									.getString(JSON_CONTACT_PERSON_KEY);
						}
						if (!obj.isNull(JSON_PHONE_KEY)) {
							house.phone = obj.getString(JSON_PHONE_KEY);
						}
						if (!obj.isNull(JSON_THUMBNAIL_KEY)) {
							house.thumbnail = obj.getString(JSON_THUMBNAIL_KEY);
						}
						if (!obj.isNull(JSON_AGENCY_STATUS_KEY)) {
							house.agencyStatus = obj
									.getString(JSON_AGENCY_STATUS_KEY);
						}
						if (!obj.isNull(JSON_ADDRESS_KEY)) {
							house.address = obj.getString(JSON_ADDRESS_KEY);
						}
						if (!obj.isNull(JSON_FROM_SITE_KEY)) {
							house.fromSite = obj.getString(JSON_FROM_SITE_KEY);
						}
						if (!obj.isNull(JSON_PRICE_KEY)) {
							tmp = obj.getString(JSON_PRICE_KEY);
							house.price = Integer.parseInt(tmp);
						}
						if (!obj.isNull(JSON_PUBLIST_TIME_KEY)) {
							tmp = obj.getString(JSON_PUBLIST_TIME_KEY);
							house.publishTime = Long.parseLong(tmp);
						}
						if (!isGiveup) {
							mHouseList.add(house);
						}
					}

					// The stored total is kept only when it is non-zero and the list already holds
					// more rows than the new total; for example, stored 50, list size 60 and reply
					// total 40 keep 50.
					if ((total < mHouseList.size()) && mTotalNumber != 0) {
					} else {
						mTotalNumber = total;
					}
				} else {
					for (int i = 0; i < length; i++) {
						Community comm = new Community();
						JSONObject obj = contentArray.getJSONObject(i);
						boolean isGiveup = false;
						if (!obj.isNull(JSON_GROUP_ID_KEY)) {
							tmp = obj.getString(JSON_GROUP_ID_KEY);
							comm.groupId = Long.parseLong(tmp);
							int size = mCommList.size();
							for (int j = 0; j < size; j++) {
								Community compared = mCommList.get(j);
								if (compared.groupId == comm.groupId) {
									isGiveup = true;
								}
							}
						}
						if (!obj.isNull(JSON_SOURCE_COUNT_KEY)) {
							tmp = obj.getString(JSON_SOURCE_COUNT_KEY);
							comm.sourceCount = Integer.parseInt(tmp);
						}
						if (!obj.isNull(JSON_NAME_KEY)) {
							comm.name = obj.getString(JSON_NAME_KEY);
						}
						if (!obj.isNull(JSON_ADDRESS_KEY)) {
							comm.address = obj.getString(JSON_ADDRESS_KEY);
						}
						if (!obj.isNull(JSON_HOUSE_PRICE_KEY)) {
							tmp = obj.getString(JSON_HOUSE_PRICE_KEY);
							comm.housePrice = Integer.parseInt(tmp);
						}
						if (!obj.isNull(JSON_THUMBNAIL_KEY)) {
							comm.thumbnail = obj.getString(JSON_THUMBNAIL_KEY);
						}
						if (!obj.isNull(JSON_LONGITUDE_KEY)) {
							tmp = obj.getString(JSON_LONGITUDE_KEY);
							// The integer is scaled by 10 and divided by a million as a double, so
							// "11640000" becomes 116.4.
							comm.lon = (double)(Integer.parseInt(tmp)) * 10 / 1000000;
						}
						if (!obj.isNull(JSON_LATITUDE_KEY)) {
							tmp = obj.getString(JSON_LATITUDE_KEY);
							comm.lat = (double)(Integer.parseInt(tmp)) * 10 / 1000000;
						}
						// Each community takes the city sent in the message bundle, not a value
						// from its JSON row.
						comm.city = mCity;
						if (!isGiveup) {
							mCommList.add(comm);
						}
					}
					if ((total < mCommList.size()) && mTotalNumber != 0) {
					} else {
						mTotalNumber = total;
					}
				}
			} catch (Exception e) {
				success = false;
				House.MyLog("SearchHandler.JsonThread", e.toString());
				e.printStackTrace();
				// The finally block still runs after this return, so the listener hears false, and
				// rows added before the exception stay in the list.
				return;
			} finally {
				// This message goes to the JsonHandler passed to the thread, not to the outer
				// SearchHandler.
				Bundle bundle = new Bundle();
				bundle.putBoolean(SUCCESS, success);
				Message msg = new Message();
				msg.setData(bundle);
				mHandler.sendMessage(msg);
				// Quits the looper prepared at the start of run, on both the success and the
				// failure path.
				Looper.myLooper().quit();
			}
		}
	}

	/**
	 * Runs on the looper it was created on and passes the parser's success flag on to the
	 * listener.
	 */
	private class JsonHandler extends Handler {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			boolean success = bundle.getBoolean(SUCCESS);
			// Unlike the WHAT_ERROR path, the listener gets this handler even when parsing failed.
			mListener.postSearch(success, mHandler);
		}
	}
}
