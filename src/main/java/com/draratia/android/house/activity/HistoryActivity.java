/*
 * Lists saved search conditions and lets the user reopen or delete them. A long press vibrates and
 * asks for confirmation, then deletes the row through SearchHistoryDBManager and refreshes the
 * adapter. A tap copies the saved condition into the static houseFilter and condition fields of
 * HistoryItemizeActivity and then starts it. After the start, the row's last-visit time is
 * stamped, and the "new" badge on tab 2 of the host group is set or cleared. The badge calls do
 * nothing until setMainContext has supplied the host.
 */
package com.draratia.android.house.activity;

import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SearchConditionAdapter;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.data.SearchHistory;
import com.draratia.android.house.db.SearchHistoryDBManager;

public class HistoryActivity extends AbsActivity {
	
	private ListView mSearchConditionListView;
	private SearchConditionAdapter mSearchConditionAdapter;
	
	private Context mContext;
	
	/**
	 * Stays null until setMainContext is called, and the badge methods skip their work while it is
	 * null. It is cast to MainActivity when used, so the host must be one.
	 */
	private ActivityGroup mMainContext;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_history_activity);
		mContext = this;
		init();
	}
	
	private void init(){
		mSearchConditionListView = (ListView) findViewById(R.id.search_list_view);
		mSearchConditionAdapter = new SearchConditionAdapter(mContext);
		mSearchConditionListView.setAdapter(mSearchConditionAdapter);
		View emptyIv = findViewById(R.id.empty_view);
		ImageView image = (ImageView)findViewById(R.id.empty_view_image);
		image.setImageResource(R.drawable.empty_history);
		// When the adapter reports zero rows, the list hides and the empty-history image shows in
		// its place.
		mSearchConditionListView.setEmptyView(emptyIv);
		genHistoryListViewEvent();
	}

	public void setMainContext(ActivityGroup mainContext){
		this.mMainContext = mainContext;
	}
	
	/**
	 * 监听器
	 */
	private void genHistoryListViewEvent(){
		mSearchConditionListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					View view, final int position, long id) {
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				// A 100 ms buzz confirms the long press before the dialog opens.
				vibrator.vibrate(100);
				new AlertDialog.Builder(mContext).setTitle(R.string.delete_history)
                .setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// The position captured at long-press time is read again only when the
							// user confirms.
							SearchHistory shd = (SearchHistory) mSearchConditionAdapter.getItem(position);
							int localId = shd.getmLocalId();
							// A new manager is opened for each delete and closed straight after
							// it, so no connection outlives this click.
							SearchHistoryDBManager shdbm = new SearchHistoryDBManager(mContext);
							shdbm.deleteSearchHistoryDataById(localId);
							shdbm.closeDatabase();
							// The rows move up, so their counts move with them and are fetched again.
							mSearchConditionAdapter.removeUpdateNumber(position);
							mSearchConditionAdapter.setIsUpdate();
							mSearchConditionAdapter.notifyDataSetChanged();
							// Deleting the last row leaves nothing that could be new, so the badge
							// is cleared.
							if(mSearchConditionAdapter.getCount() == 0) {
								clearNotify();
							}
							MobClickCombiner.onEvent(HistoryActivity.this, "history_item", "delete");
						} catch (Exception e) {

						}
					}
                    }).setNegativeButton(R.string.cancel,null).show();
				// Returning true consumes the long press, so the item-click listener does not also
				// fire.
				return true;
			}
		});
		
		mSearchConditionListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				invokeSearchingActivity(position);
				MobClickCombiner.onEvent(HistoryActivity.this, "history_item", "click");
			}
			
		});
	}
	/**
	 * 开启搜索页面
	 * @param position
	 */
	protected void invokeSearchingActivity(int position) {
		SearchHistory history = (SearchHistory)mSearchConditionAdapter.getItem(position);
		HouseFilter houseFilter = new HouseFilter();
		houseFilter.mAreaHight = history.getmAreaUpper();
		houseFilter.mAreaLow = history.getmAreaLower();
		houseFilter.mDistanceLength = history.getmDistance();
		
		int agencyStatus = history.getmAgencyType();
		
		// Any agency type but agency only or personal only clears both flags.
		if (agencyStatus == House.ATTRIBUTE_AGENCY) {
			houseFilter.mIsAgency = true;
			houseFilter.mIsPersonal = false;
		} else if (agencyStatus == House.ATTRIBUTE_PERSONAL) {
			houseFilter.mIsPersonal = true;
			houseFilter.mIsAgency = false;
		} else {
			houseFilter.mIsPersonal = false;
			houseFilter.mIsAgency = false;
		}
		
		houseFilter.mPriceHight = history.getmPriceUpper();
		houseFilter.mPriceLow = history.getmPriceLower();
		houseFilter.mRoomNumber = history.getmRoomNumber();
		houseFilter.mFloor = history.mFloor;
		houseFilter.mTime = history.mTime;
		houseFilter.mImage = history.mImage;
		// Both values are handed over through static fields that HistoryItemizeActivity reads when
		// it starts its search, so they must be set before startActivity. The condition object is
		// shared and changed in place.
		HistoryItemizeActivity.houseFilter = houseFilter;
		
		ItemizeCondition condition = HistoryItemizeActivity.condition;
		condition.mLtLat = history.getmLatitudeLower();
		condition.mLtLon = history.getmLongitudeLower();
		condition.mRbLat = history.getmLatitudeUpper();
		condition.mRbLon = history.getmLongitudeUpper();
		condition.mTitle = history.getmAddressName();
		condition.mCity = history.getmCity();
		
		// A blank or whitespace-only query such as "  " becomes "", so no stray spaces reach the
		// search.
		if (history.getmQ() != null && history.getmQ().trim().length() > 0) {
			condition.mQ = history.getmQ();
		} else {
			condition.mQ = "";
		}
		// Long.valueOf throws if the stored last time is not numeric. The value is what
		// HistoryItemizeActivity compares publish times against.
		condition.mLowTime = Long.valueOf(history.getmLastTime());

		Intent i = new Intent(mContext, HistoryItemizeActivity.class);
		
		startActivity(i);
		
		if (mSearchConditionAdapter != null) {
			int id = mSearchConditionAdapter.getId(position);
			SearchHistoryDBManager shdbm = new SearchHistoryDBManager(House.getAppContext());
			// The time is stored as whole seconds in a string, for example 12345678 ms gives
			// "12345".
			shdbm.updateLastTime("" + System.currentTimeMillis() / 1000, id);
			shdbm.closeDatabase();
			// The visited row's new-item count is zeroed, and then the badge reflects whether any
			// other row still has new items.
			mSearchConditionAdapter.setUpdateNumberTo0(position);
			if (mSearchConditionAdapter.hasNew()) {
				pitchNotify();
			} else {
				clearNotify();
			}
		}
		
	}
	
	public void pitchNotify (){
		
		if(mMainContext!=null){
			// The badge is posted to the UI thread, so these methods may be called from other
			// threads.
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					((MainActivity)mMainContext).setTabMessage(2, "new");
				}
				
			});
		}
	}
	
	public void clearNotify (){
		
		if(mMainContext!=null){
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					((MainActivity)mMainContext).setTabMessage(2, "");
				}
				
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super, so this activity handles no keys itself, the back
		// key included.
		return false;
	}

	@Override
	protected void onResume() {
		// The counts are fetched again on every resume. The badge is only raised here, never
		// cleared.
		mSearchConditionAdapter.setIsUpdate();
		mSearchConditionAdapter.notifyDataSetChanged();
		if (mSearchConditionAdapter.hasNew()) {
			pitchNotify();
		} 
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}


}
