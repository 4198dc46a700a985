/*
 * Shows a paged list of house items for a search condition that is kept in the static condition
 * field and saved to preferences. Each fetch runs a SearchThread with the current offset. Its
 * SearchListener callback appends the page to mItemList and rebinds ResultAdapter. Other screens
 * set RESUME_ACTION and SelectActivity's static city, keyword and station, and onResume reads them
 * to pick the next search. mIsLoading lets only one fetch start at a time. A top notify bar
 * reports progress, result counts and failures, and a tap on it retries a search that failed.
 */
package com.draratia.android.house.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.location.LocationUtils;
import com.draratia.android.common.location.data.MapPoint;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.ResultAdapter;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.Item;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.data.SubwayStation;
import com.draratia.android.house.db.PCDZAddressManager;
import com.draratia.android.house.thread.SearchHandler;
import com.draratia.android.house.thread.SearchListener;
import com.draratia.android.house.thread.SearchThread;
import com.draratia.android.house.view.PullListListener;
import com.draratia.android.house.view.PullToRefreshListView;

import java.util.ArrayList;

public class ItemizeActivity extends AbsActivity implements PullListListener {
	/**
	 * Static, so it lives beyond one instance of this screen. initView replaces it from
	 * preferences, and the search methods change it and save it back before fetching.
	 */
	public static ItemizeCondition condition;

	private TextView mTitleView;
	private ImageView mSearchView;
	private ListView mListView;
	private PullToRefreshListView mPullList;
	private TextView mNotifyBar;
	private ImageView mRecordImageView;

	private RelativeLayout mGotoFilter;
	private TextView mFiterShow;

	private ResultAdapter mSearchAdapter;
	/**
	 * Set by pullToRefresh so that the next successful result replaces the rows instead of being
	 * appended to them.
	 */
	private boolean mIsPullRefresh;

	/**
	 * The first onResume comes right after onCreate, which has already started a search. This flag
	 * makes that first resume skip the RESUME_ACTION handling.
	 */
	private boolean mIsInit = true;
	/**
	 * Set after an empty page or a failed request, and it stops scroll-triggered loads.
	 * startSearchThread clears it again.
	 */
	private boolean mIsEnd = false;
    private boolean mIsLoading = false;

    /**
     * Paging offset passed to SearchThread. clearList and pullToRefresh reset it to 0, and a
     * successful result sets it to the handler's getOffset.
     */
    private int mOffset = 0;
    private final ArrayList<Item> mItemList = new ArrayList<Item>();

    private ResultFooter mFooter;

    public static final int ACTION_IDLE = 0;
    public static final int ACTION_CITY_CHANGED = 1;
    public static final int ACTION_SEARCH_BY_SUBWAY = 2;
    public static final int ACTION_SEARCH_BY_KEYWORD = 3;
    public static final int ACTION_FILTER_CHANGED = 4;
    public static final int ACTION_SUBSCRIBE = 5;
    public static final int ACTION_FIRST_LAUNCH = 6;

    /**
     * Set by other screens, and by initView when no city is known. onResume handles it and sets it
     * back to ACTION_IDLE so the same action does not repeat on a later resume.
     */
    public static int RESUME_ACTION = ACTION_IDLE;

    public static final int NOTIFY_GETTING_HOUSE = 1;
    public static final int NOTIFY_SUCCESS = 2;
    public static final int NOTIFY_SERVER_BUSY = 3;
    public static final int NOTIFY_NETWORK_UNAVAILABLE = 5;

    /**
     * Total count from the last non-empty page, shown in the success notice. It is zeroed on each
     * resume and on failure, and a count of 0 hides the bar instead of showing it.
     */
    private int mCommNumber;
    /**
     * False while a delayed hide from hideTheNotify is pending, and true again once that hide
     * runs.
     */
    private boolean mNotifyVisible = true;
    private boolean mNotifyClickable = false;
    private Runnable mHideNotifyCallback = null;

    public long mNetworkResumeTime;

    public static final int RESUME_IDLE = -1;
    public static final int RESUME_START_SEARCH_THREAD = 4;

    /**
     * Becomes RESUME_START_SEARCH_THREAD when a search could not run or failed. The notify bar's
     * click handler uses it to retry.
     */
    public int mNetworkOnResumeStatus = RESUME_IDLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // add for mob click
	    enableMobClick(true);

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.itemize_activity);

		initView();
	}

	private void initView() {

	    mRecordImageView = (ImageView) findViewById(R.id.record_cordition);
	    mRecordImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobClickCombiner.onEvent(ItemizeActivity.this, "earch_addsearchhistory");
                House.addItemizeHistory(ItemizeActivity.this, condition);
            }
        });

        mTitleView = (TextView)findViewById(R.id.title);

		mSearchAdapter = new ResultAdapter(this);
		mPullList = (PullToRefreshListView)findViewById(R.id.listsearch_list);

		// Registers this activity as the PullListListener, so pulls reach pullToRefresh and
		// goFirstList.
		mPullList.setPullRefresh(this, 0);
		mIsPullRefresh = false;
		mListView = mPullList.getAdapterView();

        View footer = LayoutInflater.from(this).inflate(R.layout.result_footer,
                null, false);
        mFooter = new ResultFooter(footer.findViewById(R.id.result_footer));
        // The footer is added before setAdapter and is not selectable, so a tap on it never
        // reaches the item click handler.
        mListView.addFooterView(footer, null, false);
        mFooter.hide();
		mListView.setAdapter(mSearchAdapter);

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
			}
			public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Loads the next page when the last counted row becomes visible and neither paging
				// nor a fetch blocks it. For example, 21 counted rows with the first visible at 13
				// and 8 visible gives 13 + 8 = 21, which equals the total and starts a load.
				if (!mIsEnd && totalItemCount > 0
						&& ! mIsLoading
						&& totalItemCount == firstVisibleItem + visibleItemCount) {
				    // Shows the loading text and the footer at once. startSearchThread then
				    // replaces the text with the fetching or no-network notice.
				    mNotifyBar.setText(R.string.is_loading);
				    mFooter.show();
					startSearchThread();
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// The list position is mapped through the adapter, and only indices below
				// getSumCount open the detail screen.
				int viewIndex = mSearchAdapter.getVirtualViewItemIndex(position);
				if (viewIndex < mSearchAdapter.getSumCount()) {
					Intent i = new Intent(ItemizeActivity.this, ItemDetailActivity.class);
					i.putExtra("detail_origin_id", ((Item) mSearchAdapter.getItem(viewIndex)).id);
					startActivity(i);
				}
			}
		});

		mSearchView = (ImageView)findViewById(R.id.search_view);
		mSearchView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			    MobClickCombiner.onEvent(ItemizeActivity.this, "search", "itemize_search");
			    SelectActivity.INVOKER = SelectActivity.INVOKER_ITEMIZE;
				Intent i = new Intent(ItemizeActivity.this, SelectActivity.class);
				startActivity(i);
			}
		});

		mNotifyBar = (TextView) findViewById(R.id.recent_view_topnotifybar);
        mNotifyBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Only the failure notices make the bar clickable. Both flags are cleared before
                // the retry, so a second tap cannot start a second search.
                if (mNotifyClickable) {
                    mNotifyClickable = false;
                    switch (mNetworkOnResumeStatus) {
                        case RESUME_START_SEARCH_THREAD:
                            mNetworkOnResumeStatus = RESUME_IDLE;
                            startSearchThread();
                            break;
                    }
                }
            }
        });

        mGotoFilter = (RelativeLayout)findViewById(R.id.go_filter);
        mGotoFilter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobClickCombiner.onEvent(ItemizeActivity.this, "filterclick", "itemize_filterclick");
                SelectActivity.INVOKER = SelectActivity.INVOKER_ITEMIZE;
                Intent i = new Intent(ItemizeActivity.this, FilterActivity.class);
                startActivity(i);
            }
        });
        mFiterShow = (TextView)findViewById(R.id.fiter_show);
        // The filter summary comes from stored preferences and does not depend on the condition
        // loaded below.
        updateFilterBar();

        // An empty city means no search has been set up yet, so the located city is tried first.
        condition = PreferenceUtils.loadItemizeCondition(this);

        if (StringUtils.isEmpty(condition.mCity)) {
            // 检测是否有定位城市，如果有定位则搜索,没有定位则选择城市
            String locatedCityName = PreferenceUtils.getLocatedCityName();
            int cityId = 0;
            if (!StringUtils.isEmpty(locatedCityName)) {
                PCDZAddressManager pcdzManager = new PCDZAddressManager(this);
                pcdzManager.openDatabase();
    	        // A cityId above 0 means the located name was found in the address database.
    	        cityId = pcdzManager.getCityIdByCityName(locatedCityName);
    	        pcdzManager.closeDatabase();
            }
            if (cityId > 0) {
                // The located city is stored only if the user has not chosen one. searchByKeyword
                // then copies SelectActivity.mCity into the condition.
                if (StringUtils.isEmpty(SelectActivity.mCity)) {
                    SelectActivity.setCity(locatedCityName, this);
                }
                searchByKeyword("");
            } else {
                // With no usable city, the city picker opens after a 500 ms delay. The
                // ACTION_FIRST_LAUNCH case in onResume then runs the first search when the user
                // comes back.
                RESUME_ACTION = ACTION_FIRST_LAUNCH;
                mSearchView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Intent i = new Intent(ItemizeActivity.this, SelectCityActivity.class);
                        startActivity(i);
                    }
                }, 500);
            }
        } else {
            startSearchThread();
        }
        mItemList.clear();
	}

    /**
     * Each call makes the bar visible and not clickable. Only the server-busy and
     * network-unavailable states make it clickable for a retry. On success, a count of 0 hides the
     * bar at once, and any other count is formatted into the notice and hidden later.
     */
    public void updateNotify(int topActionBarStatus) {
        mNotifyClickable = false;
        mNotifyBar.setVisibility(View.VISIBLE);
        String displayTxt;
        switch (topActionBarStatus) {
            case NOTIFY_GETTING_HOUSE:
                displayTxt = getString(R.string.info_is_gethouse);
                mNotifyBar.setText(displayTxt);
                break;
            case NOTIFY_SUCCESS:
                if (mCommNumber == 0) {
                    mNotifyBar.setVisibility(View.GONE);
                } else {
                    String format = getString(R.string.notify_itemize_result);
                    displayTxt = String.format(format, mCommNumber);
                    mNotifyBar.setText(displayTxt);
                }
                hideTheNotify();
                break;
            case NOTIFY_SERVER_BUSY:
                displayTxt = getString(R.string.service_unavailable);
                mNotifyBar.setText(displayTxt);
                mNotifyClickable = true;
                break;
            case NOTIFY_NETWORK_UNAVAILABLE:
                displayTxt = getString(R.string.network_unavailable);
                mNotifyBar.setText(displayTxt);
                mNotifyClickable = true;
                break;
        }
    }

    /**
     * Cancels any pending hide and posts a new one 3000 ms later, so only the latest success
     * notice times out. The runnable clears mHideNotifyCallback only if it is still the current
     * callback, so an older one cannot clear a newer one.
     */
    private void hideTheNotify() {
        mNotifyVisible = false;
        if (mHideNotifyCallback != null) {
            mNotifyBar.removeCallbacks(mHideNotifyCallback);
        }
        mHideNotifyCallback = new Runnable() {
            public void run() {
                if (this == mHideNotifyCallback) {
                    mHideNotifyCallback = null;
                }
                if (!mNotifyVisible) {
                    mNotifyBar.setVisibility(View.GONE);
                }
                mNotifyVisible = true;
            }
        };
        mNotifyBar.postDelayed(mHideNotifyCallback, 3000);
    }

	private void updateFilterBar() {
	    HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(this);
	    mFiterShow.setText(Html.fromHtml(filter.toDisplayedString(this)));
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Removes the pending hide so it does not run against the bar after the activity is
	    // destroyed.
	    if (mNotifyBar != null && mHideNotifyCallback != null) {
            mNotifyBar.removeCallbacks(mHideNotifyCallback);
        }
	}

	@Override
	protected void onResume() {
	    // Reset before any new search, so a result without a count never shows an old total.
	    mCommNumber = 0;
	    if (!mIsInit) {
	        updateFilterBar();
	        // The filter bar is refreshed on each later resume, so changes made on FilterActivity
	        // appear here.
	        switch (RESUME_ACTION) {
            case ACTION_IDLE:
                break;
            case ACTION_CITY_CHANGED:
                // A search runs only when the picked city differs, ignoring case. For example, a
                // stored "Shanghai" against a picked "shanghai" starts no search.
                if (condition.mCity == null
                        || !condition.mCity.equalsIgnoreCase(SelectActivity.mCity)) {
                    // 如果城市有变化的话，搜索按钮全缺省
                    condition.mCity = SelectActivity.mCity;
                    searchByKeyword("");
                }
                RESUME_ACTION = ACTION_IDLE;
                break;
            case ACTION_SEARCH_BY_KEYWORD:
                // The action is reset before the search so that a later resume does not repeat it.
                RESUME_ACTION = ACTION_IDLE;
                searchByKeyword(SelectActivity.mKeyword);
                break;
            case ACTION_SEARCH_BY_SUBWAY:
                RESUME_ACTION = ACTION_IDLE;
                searchBySubway();
                break;
            case ACTION_FIRST_LAUNCH:
                // A default city is set first, and searchByKeyword replaces it with
                // SelectActivity.mCity if the user picked one in the city screen.
                condition.mCity = getString(R.string.defalut_city);
                searchByKeyword("");
                RESUME_ACTION = ACTION_IDLE;
                break;
	       case ACTION_FILTER_CHANGED:
	           RESUME_ACTION = ACTION_IDLE;
	           clearList();
	           startSearchThread();
	           break;
	        }
	    }
	    mIsInit = false;
		super.onResume();
	}

	/**
	 * The title becomes the keyword, or the city when the keyword is empty. For example, q "" in
	 * city X gives the title X, and the search bar shows it with the house suffix.
	 */
	private void searchByKeyword(String q) {
	    if (!StringUtils.isEmpty(SelectActivity.mCity)) {
	        condition.mCity = SelectActivity.mCity;
	    }
	    condition.mQ = q;
        if (StringUtils.isEmpty(condition.mQ)) {
            condition.mTitle = condition.mCity;
        } else {
            condition.mTitle = condition.mQ;
        }
	    // resetLatLon is called and mLowTime is set to -1 before saving, so both the stored
	    // condition and the next SearchThread use these reset values.
	    condition.resetLatLon();
	    condition.mLowTime = -1;
	    PreferenceUtils.saveItemizeCondition(this, condition);

	    // The rows are cleared and the offset reset before the fetch, so the new results start at
	    // page one and at the top of the list.
	    clearList();
	    mListView.setSelection(0);
	    startSearchThread();
	}
	/**
	 * Does nothing when no station was picked. Otherwise it builds a box around the station. The
	 * offsets from LocationUtils are divided by 1E6 to get degrees, then added for the top-left
	 * corner and subtracted for the bottom-right. For example, lat 39.9 with min.lat 27 gives a
	 * top latitude of 39.900027 and a bottom latitude of 39.899973.
	 */
	private void searchBySubway() {
	    SubwayStation station = SelectActivity.mStation;
	    if (station != null) {
	        double lat = station.mLat;
	        double lon = station.mLon;
            int dis = 3;
            MapPoint min = LocationUtils.getGeoPointFromCurrentPointByMeter(lat, lon, dis);
            condition.mLtLat = lat + min.lat * 1.0d/1E6;
            condition.mLtLon = lon - min.lon * 1.0d/1E6;
            condition.mRbLat = lat - min.lat * 1.0d/1E6;
            condition.mRbLon = lon + min.lon * 1.0d/1E6;
            condition.mCity = SelectActivity.mCity;
            condition.mQ = "";
            condition.mTitle = station.mName;
            condition.mLowTime = -1;
            PreferenceUtils.saveItemizeCondition(this, condition);

            clearList();
            mListView.setSelection(0);
            startSearchThread();
	    }
	}
	/**
	 * Rebinds the now empty list and offset 0, so the adapter and the next fetch both start over.
	 */
	private void clearList() {
	    mItemList.clear();
        mOffset = 0;
        mSearchAdapter.setItemList(mItemList);
        mSearchAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false for every key without calling super, so the Activity's default key
		// handling does not run for this screen.
		return false;
	}

    /**
     * Scrolls back to the first row. requestCode is ignored.
     */
    public void goFirstList(int requestCode) {
        mListView.setSelection(0);
    }

    /**
     * Restarts from offset 0, and the successful result then replaces the rows. If a fetch is
     * already running, startSearchThread does nothing.
     */
    public void pullToRefresh(int requestCode) {
        mIsPullRefresh = true;
        mOffset = 0;
        startSearchThread();
    }

    /**
     * Does nothing while a fetch is running. Without a network it only records a pending retry and
     * shows the clickable notice, and no thread starts.
     */
    private void startSearchThread() {
        if (!mIsLoading) {
            if (!NetworkUtils.isNetworkAvailable(this)) {
                mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
                updateNotify(NOTIFY_NETWORK_UNAVAILABLE);
            } else {
                mTitleView.setText(condition.mTitle + getString(R.string.house));
                mIsEnd = false;
                mIsLoading = true;
                updateNotify(NOTIFY_GETTING_HOUSE);
                SearchHandler handler = new SearchHandler(new SearchListener() {
                    @Override
                    public void postSearch(boolean success, SearchHandler searchHandler) {
                        if (success) {
                            // A pull refresh replaces the existing rows with this page and ends
                            // the pull spinner.
                            if (mIsPullRefresh) {
                                mItemList.clear();
                                mIsPullRefresh = false;
                                mPullList.onRefreshComplete();
                            }
                            mItemList.addAll(searchHandler.getHouseList());
                            // An empty page ends paging and shows a toast. A non-empty page keeps
                            // paging open and records the total for the notice.
                            if (searchHandler.getHouseList().size() == 0) {
                                mIsEnd = true;
                                UIUtils.displayToast(House.getAppContext(), R.string.nothingmore);
                            } else {
                                mIsEnd = false;
                                mCommNumber = searchHandler.getTotalNumber();
                            }
                            // The next page starts from the offset the handler reports.
                            mOffset = searchHandler.getOffset();
                            updateNotify(NOTIFY_SUCCESS);
                        } else {
                            mIsEnd = true;
                            mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
                            updateNotify(NOTIFY_SERVER_BUSY);
                            mCommNumber = 0;
                            // A failed pull refresh ends its spinner. mIsPullRefresh stays set: the
                            // retry from the bar starts at offset 0 and replaces the rows.
                            mPullList.onRefreshComplete();
                        }
                        // Runs for both success and failure. mIsLoading must be cleared here, or
                        // every later startSearchThread call would return without fetching.
                        mSearchAdapter.setItemList(mItemList);
                        mSearchAdapter.notifyDataSetChanged();
                        mIsLoading = false;
                        mFooter.hide();
                    }
                });
                // The filter is read again on each fetch, so a filter changed elsewhere applies to
                // the next page.
                HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(this);
                SearchThread thread = new SearchThread(handler, condition.mRbLat,
                        condition.mRbLon, condition.mLtLat, condition.mLtLon,
                        condition.mCity, mOffset, filter, condition.mLowTime,
                        this, condition.mQ);
                thread.start();
            }
        }
    }

    /**
     * Wraps the inflated list footer so the scroll and result code can show or hide it while
     * loading.
     */
    class ResultFooter {
        private View mView;

        public ResultFooter(View view) {
            this.mView = view;
        }

        public void show() {
            this.mView.setVisibility(View.VISIBLE);
        }

        public void hide() {
            this.mView.setVisibility(View.GONE);
        }
    }
}
