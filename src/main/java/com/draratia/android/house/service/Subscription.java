/*
 * Bound service that re-runs saved search conditions and records how many results each search
 * reports. check() reloads the conditions from the search history database, clears old counts and
 * starts one SearchThread per condition. Each thread gets an InnerHandler tied to that condition's
 * index, which writes the returned total into mUpdateNumber. hasNew() then reads those counts, so
 * it reflects only replies that have already been handled.
 */
package com.draratia.android.house.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.draratia.android.house.House;
import com.draratia.android.house.data.SearchHistory;
import com.draratia.android.house.db.SearchHistoryDBManager;
import com.draratia.android.house.thread.SearchThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Subscription extends Service {
	private final IBinder binder = new MyBinder();
	private List<SearchHistory> mSearchConditionList;
	/**
	 * Per-condition result counts, indexed like mSearchConditionList; the list grows on demand as
	 * replies arrive and is emptied at the start of each check.
	 */
	private final ArrayList<Integer> mUpdateNumber = new ArrayList<Integer>();
	public static final String JSON_TOTAL_NUMBER_KEY = "total_number";

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class MyBinder extends Binder {
		public Subscription getService() {
			return Subscription.this;
		}
	}

	/**
	 * Keeps the position of one search condition so its reply lands in the matching slot of
	 * mUpdateNumber.
	 */
	class InnerHandler extends Handler {
		private final int mIndex;

		public InnerHandler(int index) {
			mIndex = index;
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Expects the reply JSON in the bundle's data string; a missing string is ignored, and
			// malformed JSON or a missing total_number is caught and logged, leaving the slot
			// unchanged.
			String content = msg.getData().getString("data");
			if (content != null) {
				try {
					JSONObject jsonObject = new JSONObject(content);
					int number = jsonObject.getInt(JSON_TOTAL_NUMBER_KEY);
					// Replies can come back out of order, so the list is padded with zeros up to
					// this index before setting it; e.g. with size 1 and index 3, slots 1 to 3 are
					// added as 0 and slot 3 then gets the count.
					for (int i = mUpdateNumber.size(); i < mIndex + 1; i++) {
						mUpdateNumber.add(0);
					}
					mUpdateNumber.set(mIndex, number);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void genSearchConditionList() {
		SearchHistoryDBManager shdbm = new SearchHistoryDBManager(
				House.getAppContext());
		mSearchConditionList = shdbm.querySearchHistoryData(0, 0);
		// Old counts are dropped so hasNew does not report results from a previous check.
		mUpdateNumber.clear();
	}

	public void check() {
		genSearchConditionList();
		updateTheUpdateNumber();
	}

	private void updateTheUpdateNumber() {
		final int length = mSearchConditionList.size();
		for (int i = 0; i < length; i++) {
			SearchHistory shd = mSearchConditionList.get(i);
			// Each condition's bounds, city, filter, query and last time go to its own thread, and
			// the index i given to InnerHandler ties the reply back to this condition.
			SearchThread thread = new SearchThread(new InnerHandler(i),
					shd.getmLatitudeUpper(), shd.getmLongitudeUpper(),
					shd.getmLatitudeLower(), shd.getmLongitudeLower(),
					shd.getmCity(), 0, shd.getFilter(),
					Long.valueOf(shd.getmLastTime()), this, shd.getmQ());
			thread.start();
		}
	}

	/**
	 * Returns true as soon as any recorded count is above zero; an empty list, as right after
	 * check before any reply, gives false.
	 */
	public boolean hasNew() {
		for (int i = 0; i < mUpdateNumber.size(); i++) {
			if (mUpdateNumber.get(i) > 0) {
				return true;
			}
		}
		return false;
	}
}
