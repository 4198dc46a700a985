/*
 * Shows a province list under a header for the located city, and saves the city the user picks.
 * The header offers the city from PreferenceUtils.getLocatedCityName when the address database
 * knows it, or a notice otherwise. Tapping a province whose name is in the fixed set picks it at
 * once through onCitySelected. Any other province opens SelectCitySecondActivity for result, and a
 * RESULT_OK back from it closes this list too. Both paths write the name through
 * SelectActivity.setCity and PreferenceUtils.saveCityName.
 */
package com.draratia.android.house.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SelectPcdzAdapter;
import com.draratia.android.house.data.PCDZAddress;
import com.draratia.android.house.db.PCDZAddressManager;

import java.util.ArrayList;
import java.util.HashSet;

public class SelectCityActivity extends AbsActivity {
	/**
	 * Intent extra key shared with SelectCitySecondActivity, which reads the province id under it.
	 */
	public static String EXTRA_PROVINCE_ID = "province_id";
	/**
	 * Request code checked in onActivityResult to tell the city sublist's result apart from any
	 * other result.
	 */
	private static int REQUEST_SELECT_CITY = 1;
	/**
	 * Province rows in adapter order; a row's index here is its list position minus one, because
	 * of the header.
	 */
	private ArrayList<PCDZAddress> mPcdzList;
	private String mCurrentCity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_city_activity);
		View goBack = findViewById(R.id.go_back);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ListView list = (ListView) findViewById(R.id.pcdz_list);
		View header = LayoutInflater.from(this).inflate(R.layout.select_city_header, null, false);
		TextView cityName = (TextView) header.findViewById(R.id.city_name);
		mCurrentCity = PreferenceUtils.getLocatedCityName();
		// Null and empty both mean there is no located city, and both go to the final else branch.
		if (mCurrentCity != null && mCurrentCity.length() > 0) {
			PCDZAddressManager mgr = new PCDZAddressManager(this);
			mgr.openDatabase();
			int cityId = mgr.getCityIdByCityName(mCurrentCity);
			mgr.closeDatabase();
			// The name counts as supported only when the database returns a positive id for it;
			// zero or less means the name is unknown.
			if (cityId > 0) {
				cityName.setText(mCurrentCity);
				cityName.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (mCurrentCity != null) {
							onCitySelected(mCurrentCity);
						}
					}
				});
			} else {
				cityName.setVisibility(View.GONE);
				TextView tv = (TextView) header.findViewById(R.id.city_unavail);
				StringBuilder sb = new StringBuilder();
				// Example: a located city missing from the database shows its name followed by the
				// not-supported text in parentheses.
				sb.append(mCurrentCity).append(" (").append(getString(R.string.select_pcdz_city_not_support)).append(")");
				tv.setVisibility(View.VISIBLE);
				tv.setText(sb.toString());
			}
		} else {
			cityName.setVisibility(View.GONE);
			TextView tv = (TextView) header.findViewById(R.id.city_unavail);
			tv.setVisibility(View.VISIBLE);
			tv.setText(R.string.select_pcdz_city_unavail);
		}
		// The header is added as not selectable, so it takes list position 0 and the province rows
		// start at position 1.
		list.addHeaderView(header, null, false);
		list.setHeaderDividersEnabled(false);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Turns a list position into an mPcdzList index, so position 1 becomes item 0.
				handleItemClick(position - 1);
			}
		});
		SelectPcdzAdapter adapter = new SelectPcdzAdapter(this, true);
		PCDZAddressManager manager = new PCDZAddressManager(this);
		manager.openDatabase();
		mPcdzList = manager.getProvince();
		manager.closeDatabase();
		// getProvince may return null; an empty list keeps the adapter and handleItemClick away
		// from null.
		if (mPcdzList == null) {
			mPcdzList = new ArrayList<PCDZAddress>();
		}
		
		// Municipalities are picked directly, without a second city list
		HashSet<String> set = new HashSet<String>();
		set.add("北京");
		set.add("上海");
		set.add("天津");
		set.add("重庆");
		
		if (mPcdzList.size() > 0) {
			manager.groupByPinyin(mPcdzList);
			for (PCDZAddress item : mPcdzList) {
				// Names in the set are flagged as municipal with mCount forced to 0. Every other
				// item has the flag cleared explicitly, so no earlier value carries over.
				if (set.contains(item.mName)) {
					item.mIsMunicipality = true;
					item.mCount = 0;
				} else {
					item.mIsMunicipality = false;
				}
			}
		}	
		adapter.setData(mPcdzList);
		list.setAdapter(adapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Only RESULT_OK closes this screen; backing out of the sublist returns here to pick
	    // another province.
	    if(requestCode == REQUEST_SELECT_CITY) {
	            if(resultCode == RESULT_OK){
	        		finish();
	            }
	    }
	    else {
	            super.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	void handleItemClick(int position) {
		// Rejects the -1 a header position would give, and any index past the end of the list.
		if (position >= 0 && position < mPcdzList.size()) {
			PCDZAddress item = mPcdzList.get(position);
			if (item.mIsMunicipality) {
				onCitySelected(item.mName);	
			} else {
				Intent i = new Intent(this, SelectCitySecondActivity.class);			
				i.putExtra(EXTRA_PROVINCE_ID, item.mId);
				startActivityForResult(i, REQUEST_SELECT_CITY);
			}
		}
	}
	
	void onCitySelected(String cityName) {
		// Logs an analytics event named "selectcity", with the city as its value, before the
		// choice is stored.
		MobClickCombiner.onEvent(this, "selectcity", cityName);
		SelectActivity.setCity(cityName, this);
		PreferenceUtils.saveCityName(this, cityName);
		// RESULT_OK tells a caller that started this screen for result that a city was chosen.
		setResult(RESULT_OK);
		finish();
	}
}
