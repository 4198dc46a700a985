/*
 * Lists the stations of the line in SelectActivity.mLine and stores the tapped one in
 * SelectActivity.mStation. Stations are read from the address database only when a line is set;
 * otherwise mStationList stays null and is passed to the adapter as it is. A tap logs a
 * "metro_locate" event with the station name and finishes with RESULT_OK.
 */
package com.draratia.android.house.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SelectSubwayStationAdapter;
import com.draratia.android.house.data.SubwayStation;
import com.draratia.android.house.db.PCDZAddressManager;

import java.util.List;

public class SelectSubwayStationActivity extends AbsActivity {
	private List<SubwayStation> mStationList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_pcdz_activity);
		
		ImageView goBack = (ImageView) findViewById(R.id.back_button);
		goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView listView = (ListView) findViewById(R.id.pcdz_list);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// This list has no header, so pos indexes mStationList directly.
				MobClickCombiner.onEvent(SelectSubwayStationActivity.this, "metro_locate",mStationList.get(pos).mName);
				SelectActivity.mStation = mStationList.get(pos);
				setResult(RESULT_OK);
				finish();
			}
		});
		
		SelectSubwayStationAdapter adapter = new SelectSubwayStationAdapter(this);
		
		// mLine is set by SelectSubwayLineActivity; when it is null, no database query runs.
		if (SelectActivity.mLine != null) {
			PCDZAddressManager manager = new PCDZAddressManager(this);
			manager.openDatabase();
			mStationList = manager.getSubwayStationList(SelectActivity.mLine);
			manager.closeDatabase();
		}
		
		adapter.refresh(mStationList);
		listView.setAdapter(adapter);
		
		TextView title = (TextView) findViewById(R.id.activity_title);
		// The title shows the line chosen in SelectSubwayLineActivity, when one was chosen.
		if (SelectActivity.mLine != null) {
			title.setText(SelectActivity.mLine.mName);
		}
	}
}
