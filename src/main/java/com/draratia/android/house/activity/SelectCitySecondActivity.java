/*
 * Lists the cities of one province and stores the tapped city as the current one. The province id
 * arrives in the intent extra SelectCityActivity.EXTRA_PROVINCE_ID; without a positive id the list
 * stays empty. A tap logs a "setting_city" event and writes the name through
 * SelectActivity.setCity and PreferenceUtils.saveCityName. It then returns RESULT_OK, which
 * SelectCityActivity uses to close itself as well.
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
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SelectPcdzAdapter;
import com.draratia.android.house.data.PCDZAddress;
import com.draratia.android.house.db.PCDZAddressManager;

import java.util.ArrayList;

public class SelectCitySecondActivity extends AbsActivity {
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
		
		TextView title = (TextView) findViewById(R.id.activity_title);
		title.setText(R.string.choice_city);
		
		ListView listView = (ListView) findViewById(R.id.pcdz_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// This list has no header, so pos indexes mPcdzList directly.
				PCDZAddress item = mPcdzList.get(pos);
				MobClickCombiner.onEvent(SelectCitySecondActivity.this, "setting_city", item.mName);
				SelectActivity.setCity(item.mName, SelectCitySecondActivity.this);
				PreferenceUtils.saveCityName(SelectCitySecondActivity.this, item.mName);
				setResult(RESULT_OK);
				finish();
			}
		});
		SelectPcdzAdapter adapter = new SelectPcdzAdapter(this, false);
		// -1 is the fallback when the intent or the extra is missing; the test below treats it
		// like any other non-positive id.
		int provinceId = -1;
		Intent intent = getIntent();
		if (intent != null) {
			provinceId = intent.getIntExtra(SelectCityActivity.EXTRA_PROVINCE_ID, -1);
		}
		if (provinceId > 0) {
			PCDZAddressManager manager = new PCDZAddressManager(this);
			manager.openDatabase();
			mPcdzList = manager.getCityByProvince(provinceId);
			manager.closeDatabase();
			// A null result from the database becomes an empty list, so the click handler and the
			// adapter never get null.
			if (mPcdzList == null) {
				mPcdzList = new ArrayList<PCDZAddress>();
			}
			// Grouping is skipped for zero or one city.
			if (mPcdzList.size() > 1) {
				manager.groupByPinyin(mPcdzList);
			}
		} else {
			mPcdzList = new ArrayList<PCDZAddress>();
		}
		adapter.setData(mPcdzList);
		listView.setAdapter(adapter);
	}
}
