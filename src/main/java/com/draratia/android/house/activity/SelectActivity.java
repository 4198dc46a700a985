/*
 * Lets the user pick a house-search condition for the current city: a keyword with autocomplete
 * suggestions, a district or zone, a subway line and station, or a saved history entry. The
 * choices live in public static fields, so they outlast this activity and are shared with the
 * other screens. Before finishing, the activity sets either House.refresh_status or
 * ItemizeActivity.RESUME_ACTION, chosen by INVOKER, so the caller runs the matching search.
 * setCity reloads the city's districts and subway lines from the PCDZAddressManager database and
 * resets the other selections. onResume then rebuilds the tabs to fit that data and shows the
 * stored values.
 */
package com.draratia.android.house.activity;

import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.autocomplete.AutoCompleteItemData;
import com.draratia.android.common.autocomplete.AutoCompleteQueryHandler;
import com.draratia.android.common.autocomplete.AutoCompleteQueryThread;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.data.CityInfo;
import com.draratia.android.house.data.PCDZAddress;
import com.draratia.android.house.data.SubwayLine;
import com.draratia.android.house.data.SubwayStation;
import com.draratia.android.house.db.PCDZAddressManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the query listener so that results from the AutoCompleteQueryThread started in
 * invokeSuggestion come back through autoCompleteQueryObtained.
 */
public class SelectActivity extends AbsActivity
						 implements AutoCompleteQueryHandler.AutoCompleteQueryListener {
	
	private TabHost mTab;
	private TabSpec mTab0;
	private TabSpec mTab1;
	private TabSpec mSubwayTab;
	
	/**
	 * Bit mask of the TAB_STATUS_* flags for the tabs that are attached right now. It starts at
	 * ALL because init adds all three tabs, and onResume compares against it to decide whether to
	 * rebuild.
	 */
	private int mTabStatus = TAB_STATUS_ALL;

	/**
	 * Values of INVOKER. They pick which caller flag finishSelectAndStartSearch,
	 * startSearchBySubway and onActivityResult set; with INVOKER_ANONYMOUSE neither flag is set.
	 */
	public static final int INVOKER_ANONYMOUSE = -1; // 不需要填充的内容
	public static final int INVOKER_ITEMIZE = 1; // 列表降序选择
	public static final int INVOKER_SEARCH = 0; // 搜索选择
	
	public static final int DISTRICT_REQUEST_CODE = 1;
	public static final int ZONE_REQUEST_CODE = 2;
	public static final int STATION_REQUEST_CODE = 3;
	
	/**
	 * Single-bit flags, so ALL is 1|2|4 = 7 and any mix can be tested with &.
	 */
	public static final int TAB_STATUS_COMMUNITY = 1;
	public static final int TAB_STATUS_ZONE = 1<<1;
	public static final int TAB_STATUS_SUBWAY = 1<<2;
	public static final int TAB_STATUS_ALL = TAB_STATUS_COMMUNITY | TAB_STATUS_ZONE | TAB_STATUS_SUBWAY;
	
	private ImageView mClearView;
	private ImageView mBackImageView;
	private Button mOkButton;
	private AutoCompleteTextView mCommunityView;
	private View mDistrictLayout;
	private View mZoneLayout;
	private View mNoZoneLayout;
	private View mLineLayout;
	private View mStationLayout;
	private View mCityLayout;
	
	private TextView mDistrictView;
	private TextView mZoneView;
	private TextView mLineView;
	private TextView mStationView;
	private TextView mCityView;
	
	private LinearLayout mHistoryLayout;
	
	private Context mContext;
	private AutoCompleteQueryHandler mQueryHandler;
	/**
	 * Replaced on every suggestion result; the item click listener reads the tapped string from
	 * it, so it is non-null whenever the dropdown has been shown.
	 */
	ArrayAdapter<String> mAdapter;
	
	/**
	 * Selection state is static, so it survives finish() and is kept between visits; setCity
	 * clears most of it when the city changes.
	 */
	public static SubwayLine mLine;
	public static SubwayStation mStation;
	public static String mCommunity = "";
	public static String mDistrict = "";
	public static String mZone = "";
	public static String mKeyword = "";
	public static String mCity;
	public static int mDistrictId;
	/**
	 * Cleared before a picker screen is opened, so the setText of mCommunity in onResume does not
	 * fire a suggestion query; tapping the text field sets it again.
	 */
	public static boolean enableSuggestion = true;
	
	/**
	 * Logical tab index (0 keyword, 1 zone, 2 subway), not the position inside the TabHost;
	 * onResume maps it to a position when some tabs are missing.
	 */
	public static int seletedTab = 0;
	
	//标识从哪里打开的
	public static int INVOKER = INVOKER_ANONYMOUSE;
	
	//当选择城市时更新的数据
	public static CityInfo mCityInfo = new CityInfo();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);

		mQueryHandler = new AutoCompleteQueryHandler(this, this);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.select_activity);
		mContext = this;		
		init();
	}
	
	private void init() {
		mTab = (TabHost) findViewById(R.id.tabhost);		
		// The TabHost needs a LocalActivityManager in setup; each tab's content is a layout id
		// from select_activity.
		LocalActivityManager localActivityManager = new LocalActivityManager(this, true);
		mTab.setup(localActivityManager);
		
		// "Keyword"
		RelativeLayout tab = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.select_tab, null);
		TextView tabLabel = (TextView) tab.findViewById(R.id.tab_label);
		tabLabel.setText(getString(R.string.tab_keyword));
		// The tab tag is the localized label, and onTabChanged matches on these same strings.
		mTab0 = mTab.newTabSpec(getString(R.string.tab_keyword))
				   .setIndicator(tab)
				   .setContent(R.id.tab_layout_0);
		mTab.addTab(mTab0);
		
		// "Zone"
		tab = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.select_tab, null);
		tabLabel = (TextView) tab.findViewById(R.id.tab_label);
		tabLabel.setText(getString(R.string.tab_zone));
		mTab1 = mTab.newTabSpec(getString(R.string.tab_zone))
				   .setIndicator(tab)
				   .setContent(R.id.tab_layout_1);
		mTab.addTab(mTab1);
		
		// "Subway"
		tab = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.select_tab, null);
		tabLabel = (TextView) tab.findViewById(R.id.tab_label);
		tabLabel.setText(getString(R.string.tab_subway));
		mSubwayTab = mTab.newTabSpec(getString(R.string.tab_subway))
				   .setIndicator(tab)
				   .setContent(R.id.tab_layout_2);
		mTab.addTab(mSubwayTab);
		mTabStatus = TAB_STATUS_ALL;
		
		mTab.setOnTabChangedListener(new OnTabChangeListener() {
			
			@Override
			public void onTabChanged(String tabId) {
				// An unknown tag leaves seletedTab unchanged.
				if (tabId.equalsIgnoreCase(getString(R.string.tab_keyword))) {
					seletedTab =  0;
				} else if (tabId.equalsIgnoreCase(getString(R.string.tab_zone))) {
					seletedTab = 1;
				} else if (tabId.equalsIgnoreCase(getString(R.string.tab_subway))) {
					seletedTab = 2;
				}
			}
		});
		
		mClearView = (ImageView) findViewById(R.id.clear_txt_iv);
		mOkButton = (Button) findViewById(R.id.ok_button);
		mCommunityView = (AutoCompleteTextView) findViewById(R.id.search_edittext);
		mCommunityView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				//因为有可能从其他界面返回，重新查询
				enableSuggestion = true;
				// The text is unchanged, so the TextWatcher will not fire; this re-queries so
				// results left stale after returning from another screen are replaced.
				invokeSuggestion(mCommunityView.getText());
			}
		});
		mCommunityView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				invokeSuggestion(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mCommunityView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Suggestions are shown as "name(count)"; this strips the count, e.g.
				// "Wangjing(12)" becomes "Wangjing".
				String keyword = filterSearchContidion(mAdapter.getItem(position));
				// Because enableSuggestion is true here, this setText also starts one more
				// suggestion query just before finish.
				mCommunityView.setText(keyword);
				mCommunityView.setSelection(mCommunityView.getText().length());
				mKeyword = keyword;
				finishSelectAndStartSearch();
				finish();
			}
		});
		
		mHistoryLayout = (LinearLayout) findViewById(R.id.history_record_ll);
		mClearView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCommunityView != null
						&& mCommunityView.getText().length() > 0)
					mCommunityView.setText("");
				
			}
		});
		
		mOkButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// toString is never null, so only the length test matters. Empty text means a
				// whole-city search with mKeyword "", and mCommunity keeps its old value.
				if (mCommunityView.getText().toString() != null
						&& mCommunityView.getText().toString().length() > 0) {
					mCommunity = mCommunityView.getText().toString().trim();
					mKeyword = mCommunity;
				} else {
					mKeyword = "";
				}
				MobClickCombiner.onEvent(mContext, "neighborhood", mKeyword);
				finishSelectAndStartSearch();
				finish();
			}
		});
		
		mBackImageView = (ImageView) findViewById(R.id.back);
		mBackImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// setCity returns early when this city is already loaded, so earlier selections are kept;
		// otherwise it resets them.
		String city = PreferenceUtils.getCurrentCityName(this);
		if(city == null || city.length() == 0)
		{
			city = getString(R.string.defalut_city);
		}
		setCity(city, this);

		mCityLayout = (View)findViewById(R.id.select_city);
		mCityView = (TextView)findViewById(R.id.city_name);
		mCityLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableSuggestion = false;
				Intent i = new Intent(SelectActivity.this, SelectCityActivity.class);
				startActivity(i);
			}
		});
		// Hidden, but its click listener is still set.
		mCityLayout.setVisibility(View.INVISIBLE);
		
		
		mDistrictLayout = (View)findViewById(R.id.district_layout);
		mDistrictView = (TextView)findViewById(R.id.district_textview);
		mDistrictLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableSuggestion = false;
				Intent i = new Intent(SelectActivity.this, SelectDistrictActivity.class);
				// District, zone and station are started for a result that onActivityResult
				// handles. The line picker at 306 is not, so picking a line only refreshes the
				// display in onResume.
				startActivityForResult(i, DISTRICT_REQUEST_CODE);
				
			}
		});
		mNoZoneLayout = findViewById(R.id.no_zone_layout);
		mZoneLayout = (View)findViewById(R.id.zone_layout);
		mZoneView = (TextView)findViewById(R.id.zone_textview);
		mZoneLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableSuggestion = false;
				Intent i = new Intent(SelectActivity.this, SelectZoneActivity.class);
				startActivityForResult(i, ZONE_REQUEST_CODE);
				
			}
		});
		
		mLineLayout = (View)findViewById(R.id.subway_line_layout);
		mLineView = (TextView)findViewById(R.id.subway_line_textview);
		mLineLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableSuggestion = false;
				Intent i = new Intent(SelectActivity.this, SelectSubwayLineActivity.class);
				startActivity(i);				
			}
		});
		
		mStationLayout = (View)findViewById(R.id.subway_station_layout);
		mStationView = (TextView)findViewById(R.id.subway_station_textview);
		mStationLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enableSuggestion = false;
				Intent i = new Intent(SelectActivity.this, SelectSubwayStationActivity.class);
				startActivityForResult(i, STATION_REQUEST_CODE);
				
			}
		});

		//show history infor
		String[] historyRecordStrs = PreferenceUtils.getHistoryRecord(this);
		// The history is read once here, so entries saved during this visit appear only after the
		// activity is recreated.
		initHistoryRecord(historyRecordStrs);
	}

	/**
	 * Removes every parenthesized run of digits, including empty "()", anywhere in the string,
	 * e.g. "A(3)B()" becomes "AB".
	 */
	private static String filterSearchContidion(String conditionStr) {
		Pattern pattern = Pattern.compile("\\(\\d*\\)");
		Matcher mat2 = pattern.matcher(conditionStr);
		return mat2.replaceAll("");
	}

	private void initHistoryRecord(String historyKeyWorldStr[])
	{
		// No entries, or a single empty string, hides the history block. One entry gets the
		// all-round background, and longer lists use head, center and end backgrounds so the rows
		// join into one card.
		if(null == historyKeyWorldStr || historyKeyWorldStr.length == 0 || (historyKeyWorldStr.length == 1 && historyKeyWorldStr[0].length() == 0)) 
			mHistoryLayout.setVisibility(View.GONE);
		else if(historyKeyWorldStr.length == 1)
		{
			addLocationHistory(0, mHistoryLayout, R.drawable.linearlayout_background, historyKeyWorldStr);
		}
		else
		{
			for(int i = 0; i<historyKeyWorldStr.length; i++)
			{
				if(i == 0) 
					addLocationHistory(i, mHistoryLayout, R.drawable.head_linearlayout_background, historyKeyWorldStr);
				else if(i == historyKeyWorldStr.length - 1)
					addLocationHistory(i, mHistoryLayout, R.drawable.end_linearlayout_background, historyKeyWorldStr);
				else
					addLocationHistory(i, mHistoryLayout, R.drawable.center_linearlayout_background, historyKeyWorldStr);
			}
		}
	}

	// 选择完信息之后结束SelectActivity界面
	private void finishSelectAndStartSearch() {
		//应该是搜索
		if(INVOKER == INVOKER_SEARCH)
			House.refresh_status = House.REFRESH_STATUS_SEARCH;
		else if(INVOKER == INVOKER_ITEMIZE)
			ItemizeActivity.RESUME_ACTION = ItemizeActivity.ACTION_SEARCH_BY_KEYWORD;
		
		// An empty keyword is saved with the city name as its keyword; addLocationHistory turns it
		// back into "" when that entry is clicked.
		PreferenceUtils.saveCityName(SelectActivity.this, mCity);
		if (mKeyword.equals("")) {
			PreferenceUtils.saveHistoryRecord(SelectActivity.this, mCity, mCity);
		} else {
			PreferenceUtils.saveHistoryRecord(SelectActivity.this, mKeyword,
					mCity);
		}
	}
	
	// 选择完信息之后结束SelectActivity界面
	private void startSearchBySubway(){
		//应该是搜索
		if(INVOKER == INVOKER_SEARCH)
			House.refresh_status = House.REFRESH_STATUS_SEARCH_BY_SUBWAY;
		else if(INVOKER == INVOKER_ITEMIZE)
			ItemizeActivity.RESUME_ACTION = ItemizeActivity.ACTION_SEARCH_BY_SUBWAY;
		
		// Needs a non-null mStation, which the station branch of addLocationHistory supplies from
		// the database.
		MobClickCombiner.onEvent(mContext, "subway_station", mStation.mName);
		PreferenceUtils.saveSubwayInHistory(SelectActivity.this, mLine, mStation, mCity);
		PreferenceUtils.saveCityName(SelectActivity.this, mCity);
	}

	// 往scrollView中添加历史记录 "北京#city#昌平北七家"
	private void addLocationHistory(int keywordId,
			LinearLayout historyLinearLayout, int backgroundId,
			String[] historyKeyWorldStr) {
		LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(
				R.layout.history_record_item, null);
		ll.setBackgroundResource(backgroundId);

		// An entry has 2 parts (city, keyword) or 4 parts (city, label, line id, station id).
		// Entries with no separator are skipped before any view is added.
		String[] cityPositionStrs = historyKeyWorldStr[keywordId].split("#city#");
		if (cityPositionStrs == null || cityPositionStrs.length <= 1)
			return;

		if (cityPositionStrs.length == 2) {
			final String cityName = cityPositionStrs[0];
			final String tempKeyWord = cityPositionStrs[1];

			TextView textView = (TextView) ll.findViewById(R.id.txt_id);
			textView.setText(tempKeyWord);

			ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCity = cityName;
					// A whole-city search was saved under the city's name.
					mKeyword = tempKeyWord.equals(cityName) ? "" : tempKeyWord;
					MobClickCombiner.onEvent(mContext, "search_history", mKeyword);
					finishSelectAndStartSearch();
					finish();
				}
			});
		}else if(cityPositionStrs.length == 4){
			final String cityName = cityPositionStrs[0];
			final String tempKeyWord = cityPositionStrs[1];
			// The ids are parsed when the list is built, not when a row is clicked, so a
			// non-numeric id throws during init.
			final int lineId = Integer.valueOf(cityPositionStrs[2]);
			final int stationId = Integer.valueOf(cityPositionStrs[3]);
			
			TextView textView = (TextView) ll.findViewById(R.id.txt_id);
			textView.setText(tempKeyWord);

			ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mCity = cityName;
					mKeyword = "";
					// The database is opened only for this lookup and closed straight after,
					// before the search flags are set.
					PCDZAddressManager pcdzManager = new PCDZAddressManager(SelectActivity.this);
					pcdzManager.openDatabase();
					mLine = pcdzManager.getSubwayLineById(lineId);
					mStation = pcdzManager.getSubwayStationById(stationId);
					pcdzManager.closeDatabase();
					startSearchBySubway();
					finish();
				}
			});
		}

		mHistoryLayout.addView(ll);
	}
	
	/**
	 * Always replaces mCityInfo. When mCity is empty or has no positive id in the database, only
	 * the name (or nothing) is filled, and the lists keep CityInfo's defaults. A null district or
	 * line list is replaced by an empty one so callers can use size().
	 */
	public static void loadCityInfo(Context context)
	{
		mCityInfo = new CityInfo();
		if(mCity != null && mCity.length() > 0) {
			mCityInfo.mCityName = mCity;
			PCDZAddressManager manager = new PCDZAddressManager(context);
			manager.openDatabase();
			int cityId = manager.getCityIdByCityName(mCity);
			if(cityId > 0){
				mCityInfo.mCityId = cityId;
				ArrayList<PCDZAddress> list = manager.getDistrictByCity(cityId);
				if(list == null) {
					list = new ArrayList<PCDZAddress>();
				}
				// Pinyin grouping is done only when there is more than one district to order.
				if(list.size() > 1) {
					manager.groupByPinyin(list);
				}
				mCityInfo.mDistrictList = list;
				mCityInfo.mLineList = manager.getSubwayLineList(mCity);
				if(mCityInfo.mLineList == null) {
					mCityInfo.mLineList = new ArrayList<SubwayLine>();
				}
				
			}
			manager.closeDatabase();
		}
	}
	
	public static void setCity(String city, Context context)
	{
		// Same city and matching loaded info: return without touching the selections or the
		// refresh flags.
		if(mCity != null && mCity.equals(city) && mCityInfo != null && city.equals(mCityInfo.mCityName)){
			return;
		}
		mCity = city;
		loadCityInfo(context);
		PreferenceUtils.saveCityName(context, city);
		// Defaults to the first district, e.g. the first row of getDistrictByCity; -1 marks that
		// the city has no districts.
		if(mCityInfo.mDistrictList.size() > 0){
			PCDZAddress item = mCityInfo.mDistrictList.get(0);
			mDistrict = item.mName;
			mDistrictId = item.mId;
		} else {
			mDistrict = "";
			mDistrictId = -1;
		}
		mZone = "";
		mKeyword = "";
		if(mCityInfo.mLineList.size() > 0){
			mLine = mCityInfo.mLineList.get(0);
		} else {
			mLine = null;
		}
		mStation = null;
		// Both callers are flagged, since either one may be showing results for the old city.
		House.refresh_status = House.REFRESH_STATUS_CITY_CHANGED;
		ItemizeActivity.RESUME_ACTION = ItemizeActivity.ACTION_CITY_CHANGED;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Computes which tabs the data supports, e.g. a city with districts but no subway lines
		// gives 1|2 = 3.
		int status = TAB_STATUS_COMMUNITY;
		if(mCityInfo.mDistrictList.size() > 0){
			status |= TAB_STATUS_ZONE;
		}
		if(mLine != null) {
			status |= TAB_STATUS_SUBWAY;
		}
		// Tabs are rebuilt only on a change, from the saved specs, so the keyword tab always comes
		// first.
		if(status != mTabStatus) {
			mTabStatus = status;
			mTab.clearAllTabs();
			mTab.addTab(mTab0);
			if((mTabStatus & TAB_STATUS_ZONE) > 0) {
				mTab.addTab(mTab1);
			}
			if((mTabStatus & TAB_STATUS_SUBWAY) > 0) {
				mTab.addTab(mSubwayTab);
			}
			mTab.requestLayout();
			mTab.invalidate();
		}
		
		// Maps logical tab to position. With no zone tab but a subway tab, indices become {0,0,1},
		// so seletedTab 2 selects position 1; with no subway tab, {0,1,0}.
		int[] indices ={0,1,2};
		if((mTabStatus & TAB_STATUS_SUBWAY) == 0) {
			indices[2] = 0;
		}
		if((mTabStatus & TAB_STATUS_ZONE) == 0) {
			indices[1] = 0;
			if(indices[2] == 2) indices[2] = 1;
		}
		// seletedTab is public static, so it is bounded here before being used as an index.
		if(seletedTab >= indices.length) {
			seletedTab = 0;
		}
		int tabIndex = indices[seletedTab];
		// A second guard: falls back to the first tab if the mapped position is not attached.
		if(mTab.getTabWidget().getTabCount() > tabIndex) {
			mTab.setCurrentTab(tabIndex);
		} else {
			mTab.setCurrentTab(0);
		}
		
		mCityView.setText(mCity);
		mDistrictView.setText(mDistrict);
		mZoneView.setText(mZone);
		// setText fires the TextWatcher; the query is skipped when a picker cleared
		// enableSuggestion.
		mCommunityView.setText(mCommunity);
		mCommunityView.setSelection(mCommunityView.getText().length());

		if(mCityInfo.mDistrictList.size() > 0) {
			// Reuses the cached district while its id still matches mDistrictId; otherwise it
			// searches the list and caches the result, which may be null.
			PCDZAddress district = mCityInfo.mDistrict;
			if(district == null || district.mId != mDistrictId) {
				district = null;
				for(PCDZAddress dist : mCityInfo.mDistrictList){
					if(dist.mId == mDistrictId){
						district = dist;
						break;
					}
				}
				mCityInfo.mDistrict = district;
			}
			// A district whose mCount is 0 shows the no-zone layout instead of the zone picker.
			if(district != null && district.mCount == 0) {
				mZoneLayout.setVisibility(View.GONE);
				mNoZoneLayout.setVisibility(View.VISIBLE);
			} else {
				mZoneLayout.setVisibility(View.VISIBLE);
				mNoZoneLayout.setVisibility(View.GONE);
			}
		}
		

		if(mLine != null){
			mLineView.setText(mLine.mName);
		} else {
			mLineView.setText("");
		}
		if(mStation != null){
			mStationView.setText(mStation.mName);
		} else {
			mStationView.setText("");
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// District and zone results share one path: on RESULT_OK they flag a keyword search,
		// record the current mKeyword in history and close.
		switch(requestCode) {
		case DISTRICT_REQUEST_CODE:
			// fall through
		case ZONE_REQUEST_CODE:
			if(resultCode == RESULT_OK) {
				//应该是搜索
				if(INVOKER == INVOKER_SEARCH)
					House.refresh_status = House.REFRESH_STATUS_SEARCH;
				else if(INVOKER == INVOKER_ITEMIZE)
					ItemizeActivity.RESUME_ACTION = ItemizeActivity.ACTION_SEARCH_BY_KEYWORD;
				MobClickCombiner.onEvent(mContext, "business_area", mKeyword);
				PreferenceUtils.saveHistoryRecord(SelectActivity.this, mKeyword, mCity);
				finish();
			}
			break;
		case STATION_REQUEST_CODE:
			if(resultCode == RESULT_OK){
				//应该是搜索
				if(INVOKER == INVOKER_SEARCH)
					House.refresh_status = House.REFRESH_STATUS_SEARCH_BY_SUBWAY;
				else if(INVOKER == INVOKER_ITEMIZE)
					ItemizeActivity.RESUME_ACTION = ItemizeActivity.ACTION_SEARCH_BY_SUBWAY;
				
				// A station search uses no keyword; mStation.mName must be non-null for the event
				// call.
				mKeyword = "";
				MobClickCombiner.onEvent(mContext, "subway_station", mStation.mName);
				PreferenceUtils.saveSubwayInHistory(SelectActivity.this, mLine, mStation, mCity);
				finish();
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void invokeSuggestion(CharSequence s) {
		// Ignores empty text and the suppressed state set before opening a picker.
		if (s == null || s.toString().length() == 0 || !enableSuggestion)
			return;
		// asynchronous call
		AutoCompleteQueryThread thread = new AutoCompleteQueryThread(this,
				mQueryHandler, PreferenceUtils.getCurrentCityName(this), s
						.toString(), "Fang");
		thread.start();
	}

	@Override
	public void autoCompleteQueryObtained(String name) {
		// An empty name means no result, and the current dropdown is left as it is.
		if (!name.equals("")) {
			List<AutoCompleteItemData> list = mQueryHandler.getItemList();
			String[] showStr = new String[list.size()];
			int i = 0;
			for (AutoCompleteItemData acid : list) {
				if (acid != null) {
					// Builds "suggestion(number)", the form that filterSearchContidion undoes when
					// an item is picked.
					showStr[i] = acid.suggestion + "(" + acid.number + ")";
					i++;
				}
			}
			mAdapter = new ArrayAdapter<String>(this,
					R.layout.auto_complete_item, showStr);
			mCommunityView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
			mCommunityView.showDropDown();
		}
	}
}
