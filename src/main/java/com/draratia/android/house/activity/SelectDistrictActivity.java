/*
 * Lists the districts of the current city and records the picked district in SelectActivity's
 * static fields. The rows come straight from SelectActivity.mCityInfo.mDistrictList, so that data
 * must already be loaded before this screen opens. A district with zones (mCount > 0) opens
 * SelectZoneActivity for result. A district without zones becomes the search keyword at once. In
 * both cases this screen ends with RESULT_OK; the zone screen's result is passed on through
 * onActivityResult.
 */
package com.draratia.android.house.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SelectPcdzAdapter;
import com.draratia.android.house.data.PCDZAddress;

import java.util.List;

public class SelectDistrictActivity extends AbsActivity {
	private static final int REQUEST_SELECT_ZONE = 1;
	private List<PCDZAddress> mPcdzList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_pcdz_activity);
		
		// The city name falls back from SelectActivity.mCity to the saved preference and then to
		// an empty string, so the title and setCity never get null.
		String city = SelectActivity.mCity;
		if (city == null) {
			city = PreferenceUtils.getCurrentCityName(this);
		}
		if (city == null) {
			city = "";
		}
		// Writes the resolved name back, so SelectActivity.mCity is filled even when the name came
		// from preferences.
		SelectActivity.setCity(city, this);
		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setText(city);
		
		View goBack = findViewById(R.id.back_button);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		SelectPcdzAdapter adapter = new SelectPcdzAdapter(this, true);
		mPcdzList = SelectActivity.mCityInfo.mDistrictList;
		ListView listView = (ListView) findViewById(R.id.pcdz_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				handleItemClick(position);
			}
		});
		adapter.setData(mPcdzList);
		listView.setAdapter(adapter);
	}
	
	void handleItemClick(int position) {
		if (position >= 0 && position < mPcdzList.size()) {
			PCDZAddress item = mPcdzList.get(position);
			// mDistrictId must be set before SelectZoneActivity starts, because its onCreate reads
			// it to load the zones. mZone is cleared so a zone from an earlier pick does not
			// linger.
			SelectActivity.mDistrict = item.mName;
			SelectActivity.mDistrictId = item.mId;
			SelectActivity.mZone = "";
			if (item.mCount > 0) {
				Intent i = new Intent(this, SelectZoneActivity.class);
				startActivityForResult(i, REQUEST_SELECT_ZONE);
			} else {
				// Without zones the district itself is what gets searched.
				SelectActivity.mKeyword = item.mName;
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Backing out of the zone list, with no RESULT_OK, keeps this list open for another pick.
	    if(requestCode == REQUEST_SELECT_ZONE) {
	            if(resultCode == RESULT_OK){
	                    setResult(RESULT_OK);
	                    finish();
	            }
	    }
	    else {
	            super.onActivityResult(requestCode, resultCode, data);
	    }
	}
}
