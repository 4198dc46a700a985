/*
 * Runs a house search for the condition and filter that the caller put in the static fields and
 * shows the results page by page. startSearchThread launches a SearchThread that resumes from the
 * handler's offset. Results come back through postSearch, which updates the end and loading flags
 * and the top notification bar, then splits the items into new and older groups and hands the list
 * to the adapter. Scrolling to the bottom fetches the next page. After a network or server
 * failure, tapping the bar retries the search.
 */
package com.draratia.android.house.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.draratia.android.common.app.IconActivity;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.ResultAdapter;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.Item;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.thread.SearchHandler;
import com.draratia.android.house.thread.SearchListener;
import com.draratia.android.house.thread.SearchThread;

import java.util.Arrays;

public class HistoryItemizeActivity extends IconActivity implements 
		SearchListener {
	private ListView mListView;

	private ResultAdapter mResultAdapter;

	private ResultFooter mFooter;

	private SearchHandler mSearchHandler;

	/**
	 * This flag and mIsLoading gate onScroll so that only one request runs at a time and none is
	 * sent after the last page.
	 */
	private boolean mIsEnd = false;

	private boolean mIsLoading = false;

	public static final int NOTIFY_GETTING_HOUSE = 1;

	public static final int NOTIFY_SUCCESS = 2;

	public static final int NOTIFY_SERVER_BUSY = 3;
	
	public static final int NOTIFY_NETWORK_UNAVAILABLE = 5;
	
	public static final int RESUME_START_SEARCH_THREAD = 4;

	public static final int RESUME_IDLE = -1;
	
	public long mNetworkResumeTime;

	/**
	 * Set to RESUME_START_SEARCH_THREAD when a search fails or cannot start. A tap on the notify
	 * bar then resets it to RESUME_IDLE and searches again.
	 */
	public int mNetworkOnResumeStatus = RESUME_IDLE;

	/**
	 * Goes false while a delayed hide is pending. The hide runnable sets it back to true.
	 */
	private boolean mNotifyVisible = true;

	private boolean mNotifyClickable = false;

	protected TextView mNotifyView;

	private Runnable mHideNotifyCallback = null;
	
	/**
	 * Both statics are shared by every instance and written by HistoryActivity before launch, and
	 * the search reads them on each page.
	 */
	public static HouseFilter houseFilter;
	
	public static ItemizeCondition condition = new ItemizeCondition();
	
	protected int mTotalItemNumber;

	protected String mAddress;
	
	protected TextView mTitleView;

	protected Context mContext = this;
	
	private View hintLayout;
	
	private int mSort = 1;
	
	private ImageView mGotoBackView;
	
	String[] mSortArray;
	
	/**
	 * Positions of the two category sections handed to the adapter. Only sortCategory writes them,
	 * and only on the branches that break out of its loop.
	 */
	int[] mCategoryIndice = new int[] { -1, -1 };

	String[] mCategoryNames = new String[2];

	int[] mCategoryCount = new int[] { 0, 0 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		init();
	}

	public void init() {
		setContentView(R.layout.history_itemize_activity);
		View footer = LayoutInflater.from(this).inflate(
				R.layout.listsearch_footer, null, false);
		mFooter = new ResultFooter(footer.findViewById(R.id.result_footer));
		mListView = (ListView) findViewById(R.id.listsearch_list);
		// The footer is added before setAdapter, which older Android versions require. It starts
		// hidden.
		mListView.addFooterView(footer, null, false);
		mFooter.hide();
		mResultAdapter = new ResultAdapter(this);
		setLifeCycleMonitor(mResultAdapter);
		mListView.setAdapter(mResultAdapter);
		
		/* 增加ListView的单击事件监听  */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				if(mSearchHandler == null)
					return;
				// List positions do not map one-to-one to items, so the adapter translates them.
				// Indices at or past getSumCount are not items and are ignored.
				int index = mResultAdapter.getVirtualViewItemIndex(position);
				if (index < mResultAdapter.getSumCount()) {
					Intent detailIntent = new Intent(HistoryItemizeActivity.this, ItemDetailActivity.class);
					detailIntent.putExtra("detail_origin_id", 
							((Item)mResultAdapter.getItem(index)).id);
					startActivity(detailIntent);
				}
			}
		});
		
		/* 为ListView增加OnScrollListener监听，实现“滚动到最底端时就加载” */
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {

			}

			// firstVisibleItem:当前能看见的第一个列表项id
			// visibleItemCount:当前能看见的列表项个数（小半个也算)
			// totalItemCount:列表项总数
			public void onScroll(AbsListView arg0, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The footer always counts in totalItemCount, so "> 1" skips an otherwise empty
				// list. For example, 20 items plus the footer give 21, and first 14 plus visible 7
				// equals 21, which triggers the next page.
				if (!mIsEnd && totalItemCount > 1 && !mIsLoading && totalItemCount == (firstVisibleItem + visibleItemCount)) {
					
					mNotifyView.setText(R.string.is_loading);
					mFooter.show();
					startSearchThread();
				} 
				
			}
		});
		
		mSearchHandler = new SearchHandler(HistoryItemizeActivity.this);
		mNotifyView = (TextView) findViewById(R.id.recent_view_topnotifybar);
		mNotifyView.setVisibility(View.GONE);
		// 单击重试的点击监听处理
		mNotifyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only the server-busy and network-unavailable notices set the bar clickable, and
				// a tap disarms it before retrying.
				if (!mNotifyClickable) {
					return;
				}
				mNotifyClickable = false;
				switch (mNetworkOnResumeStatus) {
				case RESUME_START_SEARCH_THREAD:
					mNetworkOnResumeStatus = RESUME_IDLE;
					startSearchThread();
					break;
				default:
					break;
				}
			}
		});
		
		mGotoBackView = (ImageView) findViewById(R.id.back_view);
		mGotoBackView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
		mTitleView = (TextView)findViewById(R.id.title);
		hintLayout = findViewById(R.id.hint_no_result);
		hintLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the no-result hint dismisses it and consumes the event.
				hintLayout.setVisibility(View.GONE);
				return true;
			}
		});
		// The first page is requested as soon as the views are ready.
		startSearchThread();
	}

	public void updateNotify(int action) {
		String str = null;
		mNotifyClickable = false;
		mNotifyView.setVisibility(View.VISIBLE);
		switch (action) {
		case NOTIFY_GETTING_HOUSE:
			mNotifyView.setText(R.string.info_is_gethouse);
			break;
		case NOTIFY_SUCCESS:
			// A zero total hides the bar. Otherwise the count is formatted into the message, and
			// in both cases the bar is scheduled to hide after 3 seconds.
			if (mTotalItemNumber == 0) {
				mNotifyView.setVisibility(View.GONE);
			} else {
				str = getString(R.string.notify_itemize_result);
				mNotifyView.setText(String.format(str, mTotalItemNumber));
			}
			hideTheNotify();
			break;
		case NOTIFY_SERVER_BUSY:
			mNotifyView.setText(R.string.service_unavailable);
			mNotifyClickable = true;
			break;
		case NOTIFY_NETWORK_UNAVAILABLE:
			mNotifyView.setText(R.string.network_unavailable_and_click_to_retry);
			mNotifyClickable = true;
			break;
		}
	}

	private void hideTheNotify() {
		mNotifyVisible = false;
		// Any pending hide is cancelled, so only the newest schedule runs.
		if (mHideNotifyCallback != null) {
			mNotifyView.removeCallbacks(mHideNotifyCallback);
		}
		mHideNotifyCallback = new Runnable() {
			public void run() {
				// The field is cleared only if no newer runnable has replaced this one.
				if (this == mHideNotifyCallback) {
					mHideNotifyCallback = null;
				}
				if (!mNotifyVisible) {
					mNotifyView.setVisibility(View.GONE);
				}
				mNotifyVisible = true;
			}
		};
		mNotifyView.postDelayed(mHideNotifyCallback, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending hide is dropped so it cannot run after the activity is destroyed.
		if (mNotifyView != null && mHideNotifyCallback != null) {
			mNotifyView.removeCallbacks(mHideNotifyCallback);
		}

	}

	private void startSearchThread() {
		// With no city, nothing is searched and no notice is shown.
		if(!StringUtils.isEmpty(condition.mCity)) {
			mTitleView.setText(condition.mTitle + getString(R.string.house));
			if (!NetworkUtils.isNetworkAvailable(this)) {
				// Offline, no thread starts. The retry state is armed instead, so a tap on the
				// notice searches again.
				this.mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
				updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
			} else {
				mIsLoading = true;
				updateNotify(NOTIFY_GETTING_HOUSE);
				// The handler's offset lets each call continue after the previous page.
				SearchThread thread = new SearchThread(mSearchHandler, condition.mRbLat,condition.mRbLon,condition.mLtLat,condition.mLtLon,condition.mCity,mSearchHandler.mOffset,houseFilter, -1, this, condition.mQ);
				thread.start();
			}
		}
	}
	
	@Override
	public void postSearch(boolean isSuccess,
			SearchHandler handler) {
		if (isSuccess) {
			mTotalItemNumber = mSearchHandler.getTotalNumber();
			if (!mSearchHandler.hasMore()) {
				mIsEnd = true;
			} else {
				mIsEnd = false;
			}
			mIsLoading = false;
			// An empty house list hides the bar and shows a toast instead of a count.
			if (mSearchHandler.getHouseList().size() == 0) {
				mNotifyView.setVisibility(View.GONE);
				UIUtils.displayToast(this, R.string.no_items);
			} else {
				updateNotify(NOTIFY_SUCCESS);
			}
		} else {
			// On failure, more pages are assumed, and the retry state is armed for a tap on the
			// bar.
			mIsEnd = false;
			mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
			updateNotify(NOTIFY_SERVER_BUSY); // house service error
		}
		mFooter.hide();
		// Categories are computed before setItemList so the indices match the list passed in.
		sortCategory();
		mResultAdapter
				.setItemList(mSearchHandler.getHouseList());
		mResultAdapter
				.setCategoryIndice(mCategoryIndice);
		mResultAdapter.setCategoryNames(mCategoryNames);
		mResultAdapter.notifyDataSetChanged();
	}

	// Splits the results into items published since the last visit and older ones
	private void sortCategory() {
		if (mSort == 1) {
			mCategoryNames[0] = getString(R.string.housesource_category_update);
			mCategoryNames[1] = getString(R.string.housesource_category_history);
			Arrays.fill(mCategoryCount, 0);
			int i = 0;
			while (i < mSearchHandler.getHouseList().size()) {
				Item item = mSearchHandler.getHouseList().get(i);
				
				// Appending "000" turns seconds into milliseconds as text, so 12345 becomes
				// 12345000. Both sides are scaled alike, and Long.valueOf throws on non-numeric
				// values.
				long publish = Long.valueOf(item.publishTime+"000");
				long recordtime = Long.valueOf(condition.mLowTime+"000");
				// Items are counted from the top until the first one older than the last visit. If
				// that first older item is at index 0, section 0 is renamed "no update" and index
				// 1 is 0. If 3 newer items come first, the indices become 0 and 4.
				if (publish >= recordtime) {
					mCategoryCount[1]++;
				} else {
					if (mCategoryCount[1] == 0) {
						mCategoryNames[0] = getString(R.string.housesource_category_noupdate);
						mCategoryIndice[1] = mCategoryCount[1];
						break;
					} else {
						mCategoryIndice[0] = mCategoryCount[0];
						mCategoryIndice[1] = mCategoryCount[1] + 1;
						break;
					}
				}
				i++;
			}
		}
	}
	
	/**
	 * Shows or hides the loading row appended below the results.
	 */
	class ResultFooter {
		private View mView;

		public ResultFooter(View view) {
			mView = view;
		}

		public void show() {
			mView.setVisibility(View.VISIBLE);
		}

		public void hide() {
			mView.setVisibility(View.GONE);
		}

	}
}
