/*
 * Finds housing communities inside the visible map area and shows them as pins. The area comes
 * from the device location, an address or keyword from SelectActivity, a subway station, the last
 * saved position, or wherever the user pans or zooms. Map centering leads to getInfoAboutMap,
 * which reads the corner coordinates and reverse-geocodes the center on a background thread. It
 * saves a LocationInfo and calls startSearchThread, whose callback draws the pins in
 * showCommunityOnMap. Each network step first checks connectivity; offline, it records a RESUME_
 * code and shows a retry bar whose tap reruns that step. House.refresh_status carries state
 * between this view and the list view in both directions.
 */
package com.draratia.android.house.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;
import com.draratia.android.common.location.MyLocationListener;
import com.draratia.android.common.location.MyLocationManager;
import com.draratia.android.common.location.address.AddressFromLocationHandler;
import com.draratia.android.common.location.address.AddressFromLocationListener;
import com.draratia.android.common.location.address.AddressFromLocationThread;
import com.draratia.android.common.location.address.AddressToLocationHandler;
import com.draratia.android.common.location.address.AddressToLocationListener;
import com.draratia.android.common.location.address.AddressToLocationThread;
import com.draratia.android.common.location.data.LocationInfo;
import com.draratia.android.common.location.data.MapPoint;
import com.draratia.android.common.location.mars.GetMarsLocationHandler;
import com.draratia.android.common.location.mars.GetMarsLocationListener;
import com.draratia.android.common.location.mars.GetMarsLocationThread;
import com.draratia.android.common.location.mars.MarsLocationOverlay;
import com.draratia.android.common.location.mars.MarsLocationProvider;
import com.draratia.android.common.thread.TimerHandler;
import com.draratia.android.common.thread.TimerListener;
import com.draratia.android.common.thread.TimerThread;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.data.Community;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.SubwayStation;
import com.draratia.android.house.listener.MapMoveListener;
import com.draratia.android.house.thread.SearchHandler;
import com.draratia.android.house.thread.SearchListener;
import com.draratia.android.house.thread.SearchThread;
import com.draratia.android.house.view.HouseMapView;
import com.draratia.android.house.view.MyMapOverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own map-move listener, location listener and Mars location provider for the
 * location overlay.
 */
public class SearchOnMapActivity  extends MapActivity implements MapMoveListener, MyLocationListener,MarsLocationProvider{
	
	/**
	 * The stored context is cast to SearchActivity when switching to the list, so it must be one
	 * and must be set before that button is used.
	 */
	public void setSearchContext(Context context){
		mSearchContext = context;
	}
	
	private HouseMapView mMapView;
	/**
	 * Shown when a search returns zero communities; any touch on it hides it again.
	 */
	private View hintLayout;
	private Context mSearchContext = null; 
	private MyLocationOverlay mMyLocation;

	private ImageView mLocateMe ;     // 回到我当前位置的按钮
	private ImageView mSearchView ;   // 搜索按钮
	private TextView mGotoOtherView ; // 切换到列表界面的按钮
	//=======================================
	private TextView mNotifyBar ;   // 顶部通知条（用于给用户各种信息提示：某某正在定位、xxx地址的小区有nn条等等）
	/**
	 * Added to the map once and shared with every MyMapOverlayItem for its popups; hidden again on
	 * each redraw.
	 */
	private View     mOverlay ;     // 地图上自定义弹出View
	private MapController  mMapControl ;
	/**
	 * The map view's live overlay list, cleared and refilled by showCommunityOnMap.
	 */
	private List<Overlay>  mOverlayList ;
	private TextView  mFiterShow;

//--------------------------------------------------------

	private int mCommNumber ;          // 当前周围小区的个数 
	private String mCity;              // 查询用的城市
	private String mAddress;           // 通过reverseGeocode得到的地址
	private boolean mNeedRefreshOtherView = false ;     // 判断刷新其他界面的状态
	private boolean mIsInit = true;     // 地图是否初始化。初始化后不需要重新绘制数据
	private boolean mIsMyLocation = false;     // 是否是回到我的位置的状态
	/**
	 * False only between beginLocate starting a fix and onLocationChanged receiving it; the list
	 * button and onResume read it to decide whether locating is still pending.
	 */
	private boolean mHasLocated = true ;
	
	private RelativeLayout   mGotoFilter;
	
	private boolean mIsNotifyVisible = true ;    // 是否在正确显示通知条， 应在显示后3秒消失

	/**
	 * True only while the bar shows a retryable message (codes 4 and 6); every updateNotifyBar
	 * call clears it first, so taps on other messages do nothing.
	 */
	private boolean mCanRefresh = false;

//--------------------------------------------------------------
	// 无网络时记录的待重试操作，点击通知条后重新执行
	public static final int RESUME_BEGIN_LOCATE = 0;
	public static final int RESUME_GET_HOUSE_FROM_FILE = 1 ;
	public static final int RESUME_GET_POINT_FROM_ADDRESS = 2;
	public static final int RESUME_GET_INFO_ABOUT_MAP = 3;
	public static final int RESUME_START_SEARCH_THREAD = 4;
	public static final int RESUME_SEARCH_BY_SUBWAY = 5;
	public static final int RESUME_IDLE = -1 ;
	/**
	 * A notify-bar code for updateNotifyBar, not a resume code; it shares numbering with the
	 * literal codes used there.
	 */
	public static final int NOTIFY_NETWORK_UNAVAILABLE = 6;
	/**
	 * Reset to RESUME_IDLE just before the retried step runs, so that step can record a new
	 * failure.
	 */
	public int mNetworkOnResumeStatus = RESUME_IDLE ;
	/**
	 * Only read for RESUME_GET_POINT_FROM_ADDRESS.
	 */
	public String mNetworkOnResumeAddress ;
//-------------------------------------------------------------------
	private String mQ = null;                            // 搜索关键字
	/**
	 * Degrees, written by getInfoAboutMap or restored by getHouseFromFile and read by
	 * startSearchThread; final so the anonymous callbacks see the same objects.
	 */
	private final MapPoint mUpLeftPoint = new MapPoint(); // 地图的左上角点 
	private final MapPoint mDownRightPoint = new MapPoint(); // 地图的右下角点
//-------------------------------------------------------------------
	
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		MobClickCombiner.onError(this);
		// Must precede setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_on_map_activity);
        init() ;
	}

	private void init(){
		mSearchView = (ImageView)findViewById(R.id.search_view);
		// The keyword or city chosen here comes back through SelectActivity's static fields and
		// House.refresh_status, handled in onResume.
		mSearchView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				MobClickCombiner.onEvent(SearchOnMapActivity.this, "search", "nearby_search");
				SelectActivity.enableSuggestion = false;
				SelectActivity.INVOKER = SelectActivity.INVOKER_SEARCH;
				Intent intent = new Intent(SearchOnMapActivity.this,SelectActivity.class);
				intent.putExtra("district", "");
				startActivity(intent);
			}
		});

		mMapView = (HouseMapView)findViewById(R.id.map_view_activity);
		mMapView.setMoveListener(this);
		boolean isZoom = PreferenceUtils.isShowZoom(this);
		if(isZoom){
			mMapView.setBuiltInZoomControls(true);			
		}
		else{
			mMapView.setBuiltInZoomControls(false);
		}
		mOverlayList = mMapView.getOverlays();
		mMapControl = mMapView.getController();
		// Replaced by the saved zoom whenever getHouseFromFile restores a position.
		mMapControl.setZoom(16);
		
		mOverlay = LayoutInflater.from(this).inflate(R.layout.overlay_row, null);
		mOverlay.setVisibility(View.GONE);
		mMapView.addView(mOverlay);
		
		// The overlay takes this activity as provider, so its position comes from getMarsLocation,
		// which is the stored converted fix.
		mMyLocation = new MarsLocationOverlay(this, mMapView,this);
		mMyLocation.enableMyLocation();
		
		mLocateMe = (ImageView)findViewById(R.id.locate_my);
		mLocateMe.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				mNeedRefreshOtherView = true;
				MobClickCombiner.onEvent(SearchOnMapActivity.this, "search_locateself");
				beginLocate();//开始定位
			}				
		});
		mNotifyBar = (TextView)findViewById(R.id.recent_view_topnotifybar);
		mNotifyBar.setOnClickListener(new View.OnClickListener(){
			public void onClick(View arg0) {
				if (!mCanRefresh)
					return;
				
				mCanRefresh = false;
				// Each case clears the status before calling, so a step that is still offline
				// records itself again.
				switch (mNetworkOnResumeStatus) {
				case RESUME_BEGIN_LOCATE:
					mNetworkOnResumeStatus = RESUME_IDLE;
					beginLocate();//开始定位
					break;
				case RESUME_GET_HOUSE_FROM_FILE:
					mNetworkOnResumeStatus = RESUME_IDLE;
					getHouseFromFile();
					break;
				case RESUME_GET_POINT_FROM_ADDRESS:
					mNetworkOnResumeStatus = RESUME_IDLE;
					getPointFromAddress(mNetworkOnResumeAddress);
					break;
				case RESUME_GET_INFO_ABOUT_MAP:
					mNetworkOnResumeStatus = RESUME_IDLE;
					getInfoAboutMap();
					break;
				case RESUME_START_SEARCH_THREAD:
					mNetworkOnResumeStatus = RESUME_IDLE;
					startSearchThread();
					break;
				case RESUME_SEARCH_BY_SUBWAY:
					mNetworkOnResumeStatus = RESUME_IDLE;
					searchBySubway();
					break;
				default:
					break;
				}
			}});
	    
	    mFiterShow = (TextView)findViewById(R.id.fiter_show);
	    updateFilterBar();
	    
	    mGotoOtherView = (TextView)findViewById(R.id.goto_other_imageview);
	    mGotoOtherView.setOnClickListener(new View.OnClickListener () {
	    	public void onClick(View v){
	    		// Maps the map state to a refresh code for the list view: relocate while locating
	    		// has not finished, set but not current after the map was moved away from my
	    		// location, set and current after returning to my location with changes, idle
	    		// when nothing changed.
	    		if(!mHasLocated){
	    			House.refresh_status = House.REFRESH_STATUS_RELOCATE;
	    		}
	    		else if(!mIsMyLocation&&mNeedRefreshOtherView){//用户不是通过定位查看房源 但是地图移动过则需要刷新
	    			House.refresh_status = House.REFRESH_STATUS_LOCATION_SET_BUT_NOT_CURRENT;
	    		}else if(mIsMyLocation&&mNeedRefreshOtherView){//回到我的位置 房源位置优先需要刷新
	    			House.refresh_status = House.REFRESH_STATUS_LOCATION_SET_AND_CURRENT;
	    		}else {
	    			House.refresh_status = House.REFRESH_STATUS_IDLE;
	    		}

				// Cleared after the handoff so a second switch without map changes reports idle;
				// mHasLocated is set so the list is not asked to relocate twice.
				mNeedRefreshOtherView = false ;
				mHasLocated = true;
				
	    		MobClickCombiner.onEvent(SearchOnMapActivity.this, "search_viewtype","list");
	    		((SearchActivity)mSearchContext).changeActivity(1);
	    	}
		});
	    
	    mGotoFilter =(RelativeLayout)findViewById(R.id.go_filter);
	    mGotoFilter.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				MobClickCombiner.onEvent(SearchOnMapActivity.this, "filterclick", "search_filterclick");
				Intent intent = new Intent(SearchOnMapActivity.this,com.draratia.android.house.activity.FilterActivity.class);
				startActivity(intent);
			}
		});
	    hintLayout = findViewById(R.id.hint_no_result);
	    // Returning true consumes the touch so it does not reach the map underneath.
	    hintLayout.setOnTouchListener(new View.OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {
				hintLayout.setVisibility(View.GONE);
				
				return true;
			}});
	    
		// 判断地图是不是第一次启动，并处理相应问题
		if(!PreferenceUtils.getInit(this)){ // 判断是否初始化
			// No init flag yet, so this is the first run and the device must be located.
			beginLocate();
		}else{
			// The list view reported it was showing my location, so the result text keeps the
			// my-location wording.
			if (House.refresh_status == House.REFRESH_STATUS_LOCATION_SET_AND_CURRENT)
			{
				mIsMyLocation = true;
			}
			getHouseFromFile();
		}
	}

	/**
	 * Codes 2, 3, 5 and 7 schedule the bar to hide; 4 and 6 stay and allow a retry tap; 0 and 1
	 * stay until the next update replaces them.
	 */
	private void updateNotifyBar(int flag)
	{
		mCanRefresh = false;

		mNotifyBar.setVisibility(View.VISIBLE);
		mIsNotifyVisible = true;
		switch (flag) {
		case 0:
			mNotifyBar.setText(getString(R.string.info_is_location));
			break;
		case 1:
			mNotifyBar.setText(getString(R.string.info_is_gethouse));
			break;
		case 2:
			mNotifyBar.setText(getString(R.string.info_success_location_fail_house));
			hideNotifyBar();
			break;
		case 3:
			// Both format strings take the address and the community count; only the wording
			// differs by whether the view is at my location.
			if (mIsMyLocation)
				mNotifyBar.setText(String.format(getString(R.string.topnotifybar_info_search_view), mAddress, mCommNumber));
			else
				mNotifyBar.setText(String.format(getString(R.string.topnotifybar_info_search_view2), mAddress, mCommNumber));
			hideNotifyBar();
			break;
		case 4:
			mNotifyBar.setText(getString(R.string.service_unavailable));
			mCanRefresh = true;
			break;
		case 5:
			mNotifyBar.setText(getString(R.string.cannot_get_location));
			hideNotifyBar();
			break;
		case NOTIFY_NETWORK_UNAVAILABLE:
			mNotifyBar.setText(getString(R.string.network_unavailable_and_click_to_retry));
			mCanRefresh = true;
			break;
		case 7:
			mNotifyBar.setText(getString(R.string.error_can_not_find_location));
			hideNotifyBar();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Hides only if no later updateNotifyBar set mIsNotifyVisible again; e.g. code 3 followed by
	 * code 1 before the timer fires leaves the searching message showing.
	 */
	private void hideNotifyBar()
	{
		mIsNotifyVisible = false;
        TimerThread thread = new TimerThread(3, new TimerHandler(new TimerListener() {
			public void timeOut() {
				if (!mIsNotifyVisible) {
					mNotifyBar.setVisibility(View.GONE);
				}
			}}));
		thread.start();
	}
	
	private void updateFilterBar(){
		HouseFilter hf = PreferenceUtils.getCurrentHouseFilter(this);
		// The filter's display string is parsed as HTML, so it may carry markup.
		mFiterShow.setText(Html.fromHtml(hf.toDisplayedString(this)));
	}

	@Override
	protected void onResume() {
		// Reapplied on every resume so a changed zoom-control preference takes effect without
		// restarting.
		boolean isZoom = PreferenceUtils.isShowZoom(this);
		if(isZoom){
			mMapView.setBuiltInZoomControls(true);			
		}
		else{
			mMapView.setBuiltInZoomControls(false);
		}
//      如果通过关键字查询 那么在onresume 之前就显示OK
		if(PreferenceUtils.getShowKeyword(this)){
			mQ = SelectActivity.mKeyword;
		}else{
		    mQ = null;
		}
		// On the first resume init has already loaded data, so the refresh switch is skipped.
		if (!mIsInit){
			updateFilterBar();
			
			// Cleared for every status; only REFRESH_STATUS_LOCATION_SET_AND_CURRENT restores it
			// below.
			mIsMyLocation = false;
			switch (House.refresh_status) 
			{
				case House.REFRESH_STATUS_RELOCATE:
					beginLocate();//开始定位
					break;
				case House.REFRESH_STATUS_LOCATION_OR_FILTER_CHANGED:               // 通过一般的刷新获得，只有一种可能
					getHouseFromFile();  
					mNeedRefreshOtherView = true;
					break;
				case House.REFRESH_STATUS_CITY_CHANGED:                // a new city: its communities, as for an empty keyword
				case House.REFRESH_STATUS_SEARCH:                // 通过关键字搜索小区
					if(!mHasLocated){    //还没有开始定位 则表明现在要用定位服务 应关闭						
						PreferenceUtils.setInit(this);
						mHasLocated = true;
						mIsMyLocation = false;
						MyLocationManager myLocationManager = MyLocationManager.getInstance(House.getAppContext());
				        myLocationManager.stopLocation();
					}
					mQ = SelectActivity.mKeyword;
					PreferenceUtils.setShowKeyword(this, true);
					String newAddress;
					// Empty keyword geocodes the city alone; otherwise city and keyword are joined
					// with no separator, e.g. city "A" and keyword "B" give "AB".
					if(StringUtils.isEmpty(mQ)){
						newAddress = SelectActivity.mCity;
					}
					else{
						newAddress = SelectActivity.mCity+SelectActivity.mKeyword;
					}
					getPointFromAddress(newAddress);
					mNeedRefreshOtherView = true;
					break;
				case House.REFRESH_STATUS_LOCATION_SET_BUT_NOT_CURRENT:
					getHouseFromFile();
					break ;
				case House.REFRESH_STATUS_LOCATION_SET_AND_CURRENT:
					mIsMyLocation = true;//将标记置为true
					getHouseFromFile();  
					break;
				case House.REFRESH_STATUS_SEARCH_BY_SUBWAY:
					searchBySubway();
					break;
				default :
					break ;
			}
		}
		
		// From here on, every resume applies House.refresh_status.
		mIsInit = false;
		// The location overlay follows the device again; onPause stopped it.
		mMyLocation.enableMyLocation();
		super.onResume();
		MobClickCombiner.onResume(this);
	}
	
	/**
	 * Does nothing when SelectActivity has no station set.
	 */
	private void searchBySubway(){
		if( !NetworkUtils.isNetworkAvailable(this))//无网络链接可用
		{
			this.mNetworkOnResumeStatus = RESUME_SEARCH_BY_SUBWAY;
			this.updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		}else{
			SubwayStation station = SelectActivity.mStation;
			if (station != null){
				MapPoint mp = new MapPoint();
				mp.lat = station.mLat ;
				mp.lon = station.mLon ;
				setMapCenter(mp) ;
			}
		}
	}
	
	
	@Override
    public void onPause() {
        super.onPause();
        // Pairs with enableMyLocation in onResume so location updates stop while the activity is
        // hidden.
        mMyLocation.disableMyLocation();
        MobClickCombiner.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按键不在此处理，交给上级Activity
		return false;
	}	 
	@Override
	public MapPoint getMarsLocation() {		
		// The overlay draws this stored position rather than the raw fix.
		return PreferenceUtils.getMarsLocation(this);
	}
	/**
	 * The overlay is disabled while the raw fix is converted on a background thread, then
	 * re-enabled in the callback after the converted point is saved. The final point object is
	 * what the callback overwrites on success.
	 */
	public void onLocationChanged(double lat, double lon, boolean success) {		
		House.MyLog("MyLocationManager", "map location received.");
		mMyLocation.disableMyLocation();
		PreferenceUtils.setInit(this);
		mHasLocated = true;//设置已经开始定位了
		final MapPoint point = new MapPoint();
		point.lat = lat;
		point.lon = lon;
        GetMarsLocationThread thread = new GetMarsLocationThread(House.APPCONTEXT,
	        		new GetMarsLocationHandler(new GetMarsLocationListener() {
						public void marsLocationObtained(double lat, double lon, boolean success) {
				        	if(success){
				        		// The Mars conversion result replaces the raw fix only on
				        		// success; otherwise the raw coordinates are saved and used as the
				        		// map center.
				        		point.lat = lat ;
				        		point.lon = lon ;
				        	}
							PreferenceUtils.saveMarsLocation(SearchOnMapActivity.this, point);
							mMyLocation.enableMyLocation();
							setMapCenter(point) ;							
						}}),
	    		point.lat,point.lon
	    		);
	        thread.start();		
	}
//---Implement the supper function---------
	protected boolean isLocationDisplayed() {
		return mMyLocation.isMyLocationEnabled();
	}
	protected boolean isRouteDisplayed(){
		return false;
	}
//--------------------------------------------------------------------------
	public void hideOver(){
	}
	
	// Callback from mapview after the map is moved ----------------------------------------------
	public void mapMoved(){		
		mIsMyLocation = false;
		mNeedRefreshOtherView = true;
		mQ = null;
		updateNotifyBar(1);
		PreferenceUtils.setShowKeyword(this,false); // 地图再次移动 就使用窗口进行搜索
		getInfoAboutMap();
	}
	/**
	 * Same handling as mapMoved, since a zoom changes the visible corners.
	 */
	public void onZoomChanged(){
		mIsMyLocation = false;
		mNeedRefreshOtherView = true;
		mQ = null;
		updateNotifyBar(1);
		PreferenceUtils.setShowKeyword(this,false); // 地图再次移动 就使用窗口进行搜索
		getInfoAboutMap();
	}
	
	// 开始定位-------------------------------------------------------------------------------------------    
	private void beginLocate(){
		// The result arrives later in onLocationChanged; until then mHasLocated stays false and
		// the bar shows the locating message.
		if( !NetworkUtils.isNetworkAvailable(this))//无网络链接可用
		{
			this.mNetworkOnResumeStatus = RESUME_BEGIN_LOCATE;
			this.updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		}else{
			mHasLocated = false;//还没有定位
			mIsMyLocation = true;//将查询标记置为true
			mQ = "";
			PreferenceUtils.setShowKeyword(this,false); // 搜索框标记

			SearchActivity.checkNetProvider(getParent());
			updateNotifyBar(0);
			
			MyLocationManager myLocationManager = MyLocationManager.getInstance(House.getAppContext());
			myLocationManager.registerListener(this);
		}
	}
	
	/**
	 * Restores center, zoom, corners, city and address from the saved LocationInfo and searches
	 * directly, with no projection read or reverse geocode.
	 */
	private void getHouseFromFile(){
		if( !NetworkUtils.isNetworkAvailable(this))//无网络链接可用
		{
			this.mNetworkOnResumeStatus = RESUME_GET_HOUSE_FROM_FILE;
			this.updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		}else{
			updateNotifyBar(1);// 正在搜索小区
			LocationInfo locationInfo = PreferenceUtils.getLocationInfo(this);
			mMapControl.setZoom(locationInfo.zoom);
			// Degrees to E6 integers, e.g. 39.9042 becomes 39904200.
			mMapControl.setCenter(new GeoPoint((int)(1e6*locationInfo.lat), (int)(1e6*locationInfo.lon)));
			mUpLeftPoint.lat = locationInfo.ulLat;
			mUpLeftPoint.lon = locationInfo.ulLon;
			mDownRightPoint.lat = locationInfo.drLat;
			mDownRightPoint.lon = locationInfo.drLon;
			mCity = locationInfo.city;
			mAddress = locationInfo.address;
			startSearchThread();	
		}
	}
	
	/**
	 * Forward-geocodes the address on a background thread; failure shows code 5, success recenters
	 * the map and runs the area search.
	 */
	private void getPointFromAddress(String address){
		if( !NetworkUtils.isNetworkAvailable(this))//无网络链接可用
		{
			this.mNetworkOnResumeStatus = RESUME_GET_POINT_FROM_ADDRESS;
			this.mNetworkOnResumeAddress = address;
			this.updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		}else{
			updateNotifyBar(1);// 正在搜索小区
			AddressToLocationThread thread = new AddressToLocationThread(House.APPCONTEXT,
        		new AddressToLocationHandler(new AddressToLocationListener() {
					public void locationObtained(double lat, double lon, boolean success) {
						//地址解析失败时给出提示
						if(!success){
						    updateNotifyBar(5);
						}
						else{	
							final MapPoint mp = new MapPoint();
							mp.lat = lat;
							mp.lon = lon;
							setMapCenter(mp);
						}
					}}),
        		address
			);
			thread.start();	
		}
	}
	
	private void setMapCenter(MapPoint mp){
		// Truncating cast to E6 integers, the unit GeoPoint takes.
		int lat = (int)(mp.lat*1e6);
		int lon = (int)(mp.lon*1e6);
		mMapControl.setCenter(new GeoPoint(lat,lon));
		updateNotifyBar(1);		
		// The corners are read from the projection after the new center is set, so the search box
		// follows the new position.
		getInfoAboutMap();//周边小区确认 首先获得小区经纬度矩形范围
	}
	
	// 获取周边小区情况，并保存当前位置信息-----------------------------------------
	private void getInfoAboutMap(){//获得周边小区信息	
		// 首先获得左上角坐标 和 右下角坐标
		if( !NetworkUtils.isNetworkAvailable(this))//无网络链接可用
		{
			this.mNetworkOnResumeStatus = RESUME_GET_INFO_ABOUT_MAP;
			this.updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		}else{
			Projection pr = mMapView.getProjection();
			// Pixel (0,0) is the top-left corner and (width,height) the bottom-right, so the two
			// points span the visible area.
			GeoPoint gp = pr.fromPixels(0, 0);
			// E6 integers become degrees, e.g. 39904200 / 1e6 = 39.9042.
			mUpLeftPoint.lat = gp.getLatitudeE6() / 1e6;
			mUpLeftPoint.lon = gp.getLongitudeE6() / 1e6;
			gp = pr.fromPixels(mMapView.getWidth(), mMapView.getHeight());
			mDownRightPoint.lat = gp.getLatitudeE6() / 1e6;
			mDownRightPoint.lon = gp.getLongitudeE6() / 1e6;
			
			final MapPoint center = new MapPoint(); // 中心点的LatLon
			// The center is the midpoint of the corners, e.g. latitudes 40.0 and 39.9 give 39.95.
			center.lat = (mUpLeftPoint.lat + mDownRightPoint.lat)/2;
			center.lon = (mUpLeftPoint.lon + mDownRightPoint.lon)/2;		
			
//			reverse Geocoding--广度和经度逆向转换为城市名和地址
			AddressFromLocationThread thread = new AddressFromLocationThread(House.APPCONTEXT,
	        		new AddressFromLocationHandler(new AddressFromLocationListener() {
						public void addressObtained(String city, String address, boolean success) {
							if(success){
								// Counts characters whose high byte is nonzero, meaning code
								// points of 0x100 or above. The city is taken only if every
								// character qualifies; a name in Latin letters counts zero and
								// leaves mCity unchanged.
								if(city!=null&&city.length()>0){
									int flag = 0;
									for( int i = 0 ; i <city.length() ;  i++)
									{
										char ch = city.charAt(i);
										short chint = (short)ch;
										if(((0xff00&chint) >> 8)>  0){
											flag++;
										}
									}
									if(flag == city.length())//全为汉字
									{
										mCity = city;
									}
								}
								mAddress = address;							
								LocationInfo locationInfo = new LocationInfo();
								locationInfo.lat = center.lat;
								locationInfo.lon = center.lon;
								locationInfo.ulLat = mUpLeftPoint.lat;
								locationInfo.ulLon = mUpLeftPoint.lon;
								locationInfo.drLat = mDownRightPoint.lat;
								locationInfo.drLon = mDownRightPoint.lon;
								locationInfo.address = mAddress;
								locationInfo.city = mCity;
								locationInfo.zoom = mMapView.getZoomLevel();
								PreferenceUtils.saveLocationInfo(SearchOnMapActivity.this,locationInfo);
								// 更新定位城市名
								PreferenceUtils.setLocatedCityName(mCity);
	    						House.MyLog("MyMapActivity.getInfoAboutMap()", "city=" + mCity
	    								+ ",address=" + mAddress);
							}else{
								mAddress = "";
								LocationInfo lastLocationInfo = PreferenceUtils.getLocationInfo(SearchOnMapActivity.this);
								mCity = lastLocationInfo.city;
								String lastAddress = lastLocationInfo.address;	
								// 网络获取失败，用上一次保存的定位结果
								LocationInfo locationInfo = new LocationInfo();
								locationInfo.lat = center.lat;
								locationInfo.lon = center.lon;
								locationInfo.ulLat = mUpLeftPoint.lat;
								locationInfo.ulLon = mUpLeftPoint.lon;
								locationInfo.drLat = mDownRightPoint.lat;
								locationInfo.drLon = mDownRightPoint.lon;
								locationInfo.address = lastAddress;
								locationInfo.city = mCity;
								locationInfo.zoom = mMapView.getZoomLevel();
								PreferenceUtils.saveLocationInfo(SearchOnMapActivity.this,locationInfo);
								// 更新定位城市名
								PreferenceUtils.setLocatedCityName(mCity);
							}		
							// Runs whether or not reverse geocoding succeeded, using whatever
							// mCity now holds.
							startSearchThread();
						}}),
	        		center
			);
			thread.start();	
		}	
	}

	private void startSearchThread(){
		if( !NetworkUtils.isNetworkAvailable(this))//无网络链接可用
		{
			this.mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
			this.updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
		}else{
			SearchHandler mapSearchHandler = new SearchHandler(new SearchListener() {
				public void postSearch(boolean success, SearchHandler handler) {
					if (success) { // Success.
						mCommNumber = handler.getTotalNumber();
						ArrayList<Community> communityList = handler.getCommunityList();
						showCommunityOnMap(communityList);
						updateNotifyBar(3);
						if(mCommNumber==0){
							hintLayout.setVisibility(View.VISIBLE);
						}
					} else { // Failure.
						mCommNumber = 0;
			            // Code 4 enables retry taps, and this status makes the tap rerun the
			            // search.
			            mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
						updateNotifyBar(4);
					}}});
			// Set before the search runs, so the list view sees the idle status even if the
			// search then fails.
			House.refresh_status = House.REFRESH_STATUS_IDLE;
			HouseFilter hf = PreferenceUtils.getCurrentHouseFilter(this);
			// Searches the current corner box with the city, the saved house filter and the
			// keyword mQ.
			SearchThread searchThread = new SearchThread(mapSearchHandler, mUpLeftPoint.lat,mUpLeftPoint.lon,
					mDownRightPoint.lat,mDownRightPoint.lon, mCity, 0, hf, -1L, House.getAppContext(), false,mQ); 
			searchThread.start();	
		}
	}
	
	private void showCommunityOnMap(ArrayList<Community> communityList) {
		int len = communityList.size();
		// Clearing removes the location overlay too, so it is added back first and the pins are
		// drawn above it.
		mOverlayList.clear();
		mOverlay.setVisibility(View.GONE);
		mMapView.getOverlays().add(mMyLocation);
		House.MyLog("MyMapActivity.showCommunityOnMap", "length=" + len);		
		Drawable drawable = getResources().getDrawable(R.drawable.pin_icon);
		// One overlay holds every community pin and shares the single popup view.
		MyMapOverlayItem itemList = new MyMapOverlayItem(drawable, this,mOverlay,mMapView);
		int lat, lon;
		for (int i = 0; i < len; i++) {
			lat = (int)(1E6 * communityList.get(i).lat);
			lon = (int)(1E6 * communityList.get(i).lon);
			OverlayItem overlayItem = new OverlayItem(new GeoPoint(lat, lon),
					null, null);
			itemList.addItem(overlayItem,communityList.get(i),true, 0);
		}

		if (mQ != null && len > 0) {// 仅用于转换到地图时刚好搜到一个符合keyword的小区
			// Only the first result is compared, so the popup opens only when it exactly matches
			// the keyword.
			if (mQ.equals(communityList.get(0).name)) {

				itemList.showPopup(0);
			}
		}
		
		if(len!=0) // 没有小区时不添加图层
			mOverlayList.add(itemList);
		mMapView.invalidate();	
	}
}
