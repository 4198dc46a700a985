/*
 * Lists the zones of the district picked in SelectDistrictActivity and makes the tapped zone the
 * search keyword. The district id is read from SelectActivity.mDistrictId; without a positive id
 * the list is empty. A tap logs a "manuallocate" event and copies the zone name into both
 * SelectActivity.mZone and mKeyword. It then returns RESULT_OK, so SelectDistrictActivity closes
 * as well.
 */
package com.draratia.android.house.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SelectPcdzAdapter;
import com.draratia.android.house.data.PCDZAddress;
import com.draratia.android.house.db.PCDZAddressManager;

import java.util.ArrayList;

public class SelectZoneActivity extends AbsActivity {
	private ArrayList<PCDZAddress> mPcdzList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_pcdz_activity);
		View goBack = findViewById(R.id.back_button);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Read once here; SelectDistrictActivity sets it before it starts this screen.
		int districtId = SelectActivity.mDistrictId;

		ListView listView = (ListView) findViewById(R.id.pcdz_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				handleItemClick(pos);
			}
		});
		
		SelectPcdzAdapter adapter = new SelectPcdzAdapter(this, false);
		
		if (districtId > 0) {
			PCDZAddressManager manager = new PCDZAddressManager(this);
			manager.openDatabase();
			mPcdzList = manager.getZoneByDistrict(districtId);
			manager.closeDatabase();
			
			// A null result becomes an empty list, so the adapter and handleItemClick's size check
			// never see null.
			if (mPcdzList == null) {
				mPcdzList = new ArrayList<PCDZAddress>();
			}
			// Grouping runs only when there are two or more zones.
			if (mPcdzList.size() > 1) {
				manager.groupByPinyin(mPcdzList);
			}
		} else {
			mPcdzList = new ArrayList<PCDZAddress>();
		}	
		adapter.setData(mPcdzList);
		listView.setAdapter(adapter);

		
		TextView title = (TextView) findViewById(R.id.activity_title);
		// The title shows the district name, which is set together with mDistrictId.
		title.setText(SelectActivity.mDistrict);
	}
	
	void handleItemClick(int pos) {
		// Positions outside mPcdzList are ignored.
		if (pos >= 0 && pos < mPcdzList.size()) {
			PCDZAddress item = mPcdzList.get(pos);
			MobClickCombiner.onEvent(this, "manuallocate", item.mName);
			SelectActivity.mZone = item.mName;
			// Here the zone name becomes the keyword, in place of the district name that
			// SelectDistrictActivity uses when a district has no zones.
			SelectActivity.mKeyword = SelectActivity.mZone;
			setResult(RESULT_OK);
			finish();
		}
	}
}
