/*
 * Lists the subway lines of SelectActivity.mCity and stores the tapped line in
 * SelectActivity.mLine. genData loads the lines from the address database before the adapter is
 * filled. Picking a line clears SelectActivity.mStation and closes the screen without setting a
 * result.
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
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SelectSubwayLineAdapter;
import com.draratia.android.house.data.SubwayLine;
import com.draratia.android.house.db.PCDZAddressManager;

import java.util.List;

public class SelectSubwayLineActivity extends AbsActivity {
	List<SubwayLine> mLineList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  setContentView(R.layout.select_pcdz_activity);
		  
		  TextView title = (TextView) findViewById(R.id.activity_title);
		  title.setText(SelectActivity.mCity);
		  
		  ListView listView = (ListView) findViewById(R.id.pcdz_list);
		  
		  View goBack = findViewById(R.id.back_button);
		  goBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		  
		  SelectSubwayLineAdapter adapter = new SelectSubwayLineAdapter(this);
		  genData();
		  adapter.refresh(mLineList);
		  listView.setAdapter(adapter);
		  
		  listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Checks the position against the list size before indexing into it.
				if(position < mLineList.size())
				{
					SelectActivity.mLine = mLineList.get(position);
					// A station chosen on the previous line does not belong to the new line, so it
					// is cleared.
					SelectActivity.mStation = null;
					finish();
				}
			}
		});
	}
	
	/**
	 * Opens the database, reads the lines for the current city name, then closes it. Any exception
	 * is swallowed and leaves mLineList unchanged.
	 */
	private void genData() {
		try {
			PCDZAddressManager manager = new PCDZAddressManager(this);
			manager.openDatabase();
			mLineList = manager.getSubwayLineList(SelectActivity.mCity);
			manager.closeDatabase();	
		} catch (Exception e) {}
	}
}
