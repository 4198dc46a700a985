/*
 * Shows nearby housing communities as a paged list, searching inside a latitude/longitude
 * rectangle held in mUpLeftPoint and mDownRightPoint. Each search path fills that rectangle and
 * then calls startSearchThread: a GPS fix (beginLocate, onLocationChanged, setUpDownPointByKm,
 * setAddressAndCity), a geocoded city and keyword (getPointFromAddress), a subway station
 * (searchBySubway), or the area saved in preferences (getHouseFromFile). The search results are
 * appended to mCommList and passed to the adapter, and scrolling to the bottom requests the next
 * page from mOffset. Any step that finds no network records itself in mNetworkOnResumeStatus, so a
 * tap on the notify bar reruns it. onResume reads the static House.refresh_status set by other
 * screens to decide whether to relocate, reload or keep the list.
 */
package com.draratia.android.house.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.location.LocationUtils;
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
import com.draratia.android.common.util.MapUtils;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.StringUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.adapter.SearchInListAdapter;
import com.draratia.android.house.data.Community;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.SubwayStation;
import com.draratia.android.house.thread.SearchHandler;
import com.draratia.android.house.thread.SearchListener;
import com.draratia.android.house.thread.SearchThread;

import java.util.ArrayList;

/**
 * Receives location fixes as a MyLocationListener once beginLocate registers it with
 * MyLocationManager.
 */
public class SearchInListActivity extends AbsActivity implements MyLocationListener
{
    private TextView                  mNotifyBar;
    private ListView                  mListView;
    private TextView                  mGotoOtherView;
    private ImageView                 mLocateMe;
    private ImageView                 mSearchView;
    private SearchInListAdapter       mSearchAdapter;
    private RelativeLayout            mGotoFilter;
    private TextView                  mFiterShow;
    /**
     * Must be set to the hosting SearchActivity before the switch-view button is tapped, because
     * that handler casts it to switch screens.
     */
    private Context                   mSearchContext;
    private String                    mAddress;
    private String                    mCity;
    private boolean                   mNeedRefreshOtherView = false;

    /**
     * True until the first onResume finishes; onCreate has already started loading by then, so
     * that first resume skips the refresh_status switch.
     */
    private boolean                   mIsInit               = true;
    private boolean                   mIsEnd                = false;
    private boolean                   mIsLoading            = false;
    /**
     * Set to false by beginLocate while a fix is pending, and back to true when the fix arrives or
     * a search replaces it.
     */
    private boolean                   mHasLocated           = true;
    private boolean                   mIsMyLocation         = false;
    /**
     * Set only by updateNotifyBar for the two failure messages; it gates the notify bar's
     * tap-to-retry.
     */
    private boolean                   mCanRefresh           = false;
    private int                       mCommNumber;
    /**
     * Paging position passed to each SearchThread; 0 starts a new result list, and postSearch
     * replaces it with the handler's offset after each successful page.
     */
    private int                       mOffset               = 0;
    /**
     * Search keyword: "" on the first resume, null for location-based searches, and otherwise
     * SelectActivity.mKeyword when the show-keyword preference is on.
     */
    private String                    mQ                    = null;
    /**
     * The two corners of the search rectangle are final and mutated in place, and every search
     * path writes all four coordinates before startSearchThread reads them.
     */
    private final MapPoint            mUpLeftPoint          = new MapPoint();
    private final MapPoint            mDownRightPoint       = new MapPoint();
    /**
     * Accumulates every page of the current search; each new search clears it and resets mOffset
     * to 0.
     */
    private final ArrayList<Community> mCommList            = new ArrayList<Community>();
    /**
     * The handler of the most recent search; postSearch compares against it to drop results from a
     * search that was replaced.
     */
    private SearchHandler             mSearchHandler;

    /**
     * The RESUME_ codes name the step to rerun after a network failure, and updateNotifyBar also
     * takes them to pick the progress or result text.
     */
    public static final int           RESUME_IDLE           = -1;
    public static final int           RESUME_BEGIN_LOCATE   = 0;
    public static final int           RESUME_GET_HOUSE_FROM_FILE = 1;
    public static final int           RESUME_GET_POINT_FROM_ADDRESS = 2;
    public static final int           RESUME_SET_ADDRESS_AND_CITY = 3;
    public static final int           RESUME_START_SEARCH_THREAD = 4;
    public static final int           RESUME_SEARCH_BY_SUBWAY = 5;
    /**
     * Read only by updateNotifyBar; its value 4 is shared with RESUME_START_SEARCH_THREAD, which
     * the retry switch reads instead.
     */
    public static final int           NOTIFY_SERVICE_UNAVAILABLE = 4;
    public static final int           NOTIFY_NETWORK_UNAVAILABLE = 6;
    
    /**
     * Holds the step to retry; each retryable step stores its own RESUME_ code here before showing
     * the network-unavailable message.
     */
    public int                        mNetworkOnResumeStatus = RESUME_IDLE; 
    public String                     mNetworkOnResumeAddress; 
    
    public void setSearchContext(Context context)
    {
        this.mSearchContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        enableMobClick(true);
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must be kept.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_in_list_activity);
        initView();
    }

    private void initView()
    {
        // The adapter gets its data only through refresh in postSearch, so the list stays empty
        // until the first search returns.
        this.mSearchAdapter = new SearchInListAdapter(this);

        this.mListView = (ListView)findViewById(R.id.listsearch_list);
        this.mListView.setAdapter(this.mSearchAdapter);
        this.mListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {

            @Override
            public void onScrollStateChanged(AbsListView arg0, int arg1)
            {
            }
            
            @Override
            public void onScroll(AbsListView arg0, int first, int visible,
                    int total)
            {
                // load the next page once the last item is visible
                if (!SearchInListActivity.this.mIsEnd && total > 0 && !SearchInListActivity.this.mIsLoading)
                {
                    // With an empty list first, visible and total are all 0 and this test would
                    // pass, so the total > 0 check is what stops paging before any data arrives;
                    // mIsLoading keeps repeated scroll events from starting a second load.
                    if (total == first + visible)
                    {
                        SearchInListActivity.this.mNotifyBar.setText(R.string.is_loading);
                        startSearchThread();
                    }
                }
            }     
        });
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id)
            {
                // Clicks at positions beyond mCommList are ignored. The Bundle keys below,
                // misspellings included, are the names ResultActivity receives, so they must stay
                // in step with it.
                if (SearchInListActivity.this.mCommList.size() > 0 && position < SearchInListActivity.this.mCommList.size())
                {
                    // Setting idle before opening the detail screen means the next onResume keeps
                    // this list and its offset unless the other screen changes the status.
                    House.refresh_status = House.REFRESH_STATUS_IDLE;
                    Intent i = new Intent(SearchInListActivity.this,ResultActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("searchformat", 0);
                    b.putInt("price", SearchInListActivity.this.mCommList.get(position).housePrice);
                    b.putString("keyword", SearchInListActivity.this.mCommList.get(position).name);
                    b.putLong("group_id", SearchInListActivity.this.mCommList.get(position).groupId);
                    b.putString("city", SearchInListActivity.this.mCommList.get(position).city);
                    b.putInt("sourcecoount", SearchInListActivity.this.mCommList.get(position).sourceCount);
                    b.putDouble("latitude", SearchInListActivity.this.mCommList.get(position).lat);
                    b.putDouble("longitude", SearchInListActivity.this.mCommList.get(position).lon);
                    b.putString("image", SearchInListActivity.this.mCommList.get(position).thumbnail);
                    b.putString("address", SearchInListActivity.this.mCommList.get(position).address);
                  
                    i.putExtras(b);
                    startActivity(i);
                }
            }
        });

        this.mSearchView = (ImageView)findViewById(R.id.search_view);
        this.mSearchView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MobClickCombiner.onEvent(SearchInListActivity.this, "search", "nearby_search");
                // Configures SelectActivity through its static fields before starting it; the
                // keyword, city, line or station chosen there are read back from those statics in
                // onResume.
                SelectActivity.enableSuggestion = false;
                SelectActivity.INVOKER = SelectActivity.INVOKER_SEARCH;
                Intent i = new Intent(SearchInListActivity.this,SelectActivity.class);
                i.putExtra("district", "");
                startActivity(i);
            }
        });

        this.mNotifyBar = (TextView)findViewById(R.id.recent_view_topnotifybar);
        this.mNotifyBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // mCanRefresh is cleared first so a second tap does nothing while the retried step
                // runs.
                if (mCanRefresh)
                {
                    mCanRefresh = false;
                    // Each case resets the status to idle before rerunning its step, so a repeated
                    // failure records its code again and a success leaves nothing to retry.
                    switch(mNetworkOnResumeStatus)
                    {
                    case RESUME_BEGIN_LOCATE:
                        mNetworkOnResumeStatus = RESUME_IDLE;
                        beginLocate();
                        break;
                    case RESUME_GET_HOUSE_FROM_FILE:
                        mNetworkOnResumeStatus = RESUME_IDLE;
                        getHouseFromFile();
                        break;
                    case RESUME_GET_POINT_FROM_ADDRESS:
                        mNetworkOnResumeStatus = RESUME_IDLE;
                        getPointFromAddress(mNetworkOnResumeAddress);
                        break;
                    case RESUME_SET_ADDRESS_AND_CITY:
                        mNetworkOnResumeStatus = RESUME_IDLE;
                        setAddressAndCity();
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
                    }
                }
            }

        });
        this.mGotoOtherView = (TextView)findViewById(R.id.goto_other_imageview);
        this.mGotoOtherView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Chooses how the map view refreshes: relocate if a fix is still pending,
                // otherwise a location-set status when locate-me or a search changed the area
                // here, otherwise idle.
                if(!mHasLocated)
                {
                    House.refresh_status = House.REFRESH_STATUS_RELOCATE;
                }
                else if(!mIsMyLocation && mNeedRefreshOtherView)
                {
                    House.refresh_status = House.REFRESH_STATUS_LOCATION_SET_BUT_NOT_CURRENT;
                }
                else if(mIsMyLocation && mNeedRefreshOtherView)
                {
                    House.refresh_status = House.REFRESH_STATUS_LOCATION_SET_AND_CURRENT;
                }
                else
                {
                    House.refresh_status = House.REFRESH_STATUS_IDLE;
                }
                // The flags are reset so a second switch without new changes passes idle;
                // mHasLocated is forced true because the pending fix has been handed over as the
                // relocate status.
                mNeedRefreshOtherView = false;
                mHasLocated = true;
                MobClickCombiner.onEvent(SearchInListActivity.this, "search_viewtype", "map");
                ((SearchActivity)SearchInListActivity.this.mSearchContext).changeActivity(0);
            }
        });

        this.mLocateMe = (ImageView)findViewById(R.id.locate_my);
        this.mLocateMe.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping locate-me marks the other view for refresh, so switching views
                // afterwards passes a location-set status.
                mNeedRefreshOtherView = true;
                MobClickCombiner.onEvent(SearchInListActivity.this, "search_locateself");
                beginLocate();
            }
        });

        this.mGotoFilter = (RelativeLayout)findViewById(R.id.go_filter);
        this.mGotoFilter.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                MobClickCombiner.onEvent(SearchInListActivity.this, "filterclick", "search_filterclick");
                
                Intent filterIntent = new Intent(SearchInListActivity.this, FilterActivity.class);
                startActivity(filterIntent);
            }
        });

        this.mFiterShow = (TextView)findViewById(R.id.fiter_show);
        updateFilterBar();

        // The list starts empty; the branch below picks the first search: a GPS fix, or the area
        // saved by an earlier run.
        this.mCommList.clear();

        /*
         * 没有init证明没有定位过 需要从定位开始
         */
        if (!PreferenceUtils.getInit(this))
        {
            beginLocate();
        }
        else
        {
            // The set-and-current status means the saved area came from the user's own location,
            // which selects the notify text.
            if(House.refresh_status == House.REFRESH_STATUS_LOCATION_SET_AND_CURRENT)
            {
                mIsMyLocation = true;
            }
            getHouseFromFile();
        }
    }

    /**
     * mCanRefresh is cleared on every call and set again only for the service and network failure
     * messages, so any newer message turns tap-to-retry off.
     */
    private void updateNotifyBar(int status)
    {
        mCanRefresh = false;
        this.mNotifyBar.setVisibility(View.VISIBLE);
        switch(status)
        {
        case RESUME_BEGIN_LOCATE:
            this.mNotifyBar.setText(getString(R.string.info_is_location));
            break;
        case RESUME_GET_HOUSE_FROM_FILE:
            this.mNotifyBar.setText(getString(R.string.info_is_gethouse));
            break;
        case RESUME_GET_POINT_FROM_ADDRESS:
            this.mNotifyBar.setText(getString(R.string.info_success_location_fail_house));
            break;
        case RESUME_SET_ADDRESS_AND_CITY:
            // The result summary fills in mAddress and mCommNumber, and its wording depends on
            // whether the area is the user's own location.
            if (this.mIsMyLocation)
            {
                this.mNotifyBar.setText(String.format(getString(R.string.topnotifybar_info_search_view),this.mAddress,
                    this.mCommNumber));
            }
            else
            {
                this.mNotifyBar.setText(String.format(getString(R.string.topnotifybar_info_search_view2),this.mAddress,
                    this.mCommNumber)); 
            }
            break;
        // Code 7 shows the cannot-find-location text, and getPointFromAddress passes 5, which
        // shows the cannot-get-location text.
        case 7:
            this.mNotifyBar.setText(getString(R.string.error_can_not_find_location));
            break;
        case NOTIFY_SERVICE_UNAVAILABLE:
            mNotifyBar.setText(getString(R.string.service_unavailable));
            mCanRefresh = true;
            break;
        case RESUME_SEARCH_BY_SUBWAY:
            this.mNotifyBar.setText(getString(R.string.cannot_get_location));
            break;
        case NOTIFY_NETWORK_UNAVAILABLE:
            mNotifyBar.setText(getString(R.string.network_unavailable_and_click_to_retry));
            mCanRefresh = true;
            break;
        default:
        }
    }
    private void updateFilterBar()
    {
        // toDisplayedString returns HTML markup, so Html.fromHtml is needed to render it as styled
        // text.
        HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(this);
        this.mFiterShow.setText(Html.fromHtml(filter.toDisplayedString(this)));
    }

    @Override
    protected void onResume()
    {
        // The count in the notify text is zeroed until the next successful page sets it again.
        this.mCommNumber = 0;
        if (!this.mIsInit)
        {
            this.mQ = PreferenceUtils.getShowKeyword(this) ? SelectActivity.mKeyword : null;
        }
        else
        {
            this.mQ = "";
        }
        // The current offset is kept aside so the idle branch can restore it and paging continues
        // where it stopped.
        int tmpForOffset = mOffset;
        mOffset = 0;
        if (!this.mIsInit)
        {
            updateFilterBar();

            // Cleared on every later resume; only the set-and-current and subway branches turn it
            // back on.
            this.mIsMyLocation = false;

            switch(House.refresh_status)
            {
            case House.REFRESH_STATUS_RELOCATE:
                this.beginLocate();
                break;
            case House.REFRESH_STATUS_IDLE:
                mOffset = tmpForOffset;
                break;
            case House.REFRESH_STATUS_LOCATION_OR_FILTER_CHANGED:
                this.mCommList.clear();
                mListView.setSelection(0);
                // mOffset must be 0 before getHouseFromFile, because the SearchThread it starts
                // takes the offset when it is built.
                mOffset = 0;
                getHouseFromFile();
                mNeedRefreshOtherView = true;
                mOffset = tmpForOffset;
                break;
            case House.REFRESH_STATUS_CITY_CHANGED: // a new city: its communities, as for an empty keyword
            case House.REFRESH_STATUS_SEARCH:
            {
                // A fix from beginLocate is still pending, so location updates are stopped and the
                // searched place replaces the user's own location.
                if (!this.mHasLocated)
                {
                    PreferenceUtils.setInit(this);
                    this.mHasLocated = true;
                    this.mIsMyLocation = false;
                    MyLocationManager manager = MyLocationManager.getInstance(this.getApplicationContext());
                    manager.stopLocation();
                }

                this.mCommList.clear();
                mListView.setSelection(0);
                mOffset = 0;
                this.mQ = SelectActivity.mKeyword;
                PreferenceUtils.setShowKeyword(this, true);
                // The city is placed in front of the keyword for geocoding: an empty keyword
                // geocodes the city alone, otherwise the two strings are joined.
                String keyword;
                if (StringUtils.isEmpty(this.mQ)) 
                {
                    keyword = SelectActivity.mCity;
                }
                else
                {
                    keyword = SelectActivity.mCity + SelectActivity.mKeyword;
                }
                getPointFromAddress(keyword);
                mNeedRefreshOtherView = true;

                break;
            }
            case House.REFRESH_STATUS_LOCATION_SET_BUT_NOT_CURRENT:
                this.mCommList.clear();
                mListView.setSelection(0);
                mOffset = 0;
                getHouseFromFile();
                break;
            case House.REFRESH_STATUS_LOCATION_SET_AND_CURRENT:
                mIsMyLocation = true;
                this.mCommList.clear();
                mListView.setSelection(0);
                mOffset = 0;
                getHouseFromFile();
                break;
            case House.REFRESH_STATUS_SEARCH_BY_SUBWAY:
                mIsMyLocation = true;
                searchBySubway();
                break;
            default:
                // Do nothing
            }
        }

        this.mIsInit = false;

        super.onResume();
    }
    
    /**
     * Searches around SelectActivity.mStation and saves that area as the current location; nothing
     * happens when no station is set.
     */
    private void searchBySubway()
    {
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            mNetworkOnResumeStatus = RESUME_SEARCH_BY_SUBWAY;
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
            return;
        }
        SubwayStation station = SelectActivity.mStation;
        if (station != null)
        {
            double lat = station.mLat;
            double lon = station.mLon;
            MapView mapView = null;
            // The box is 3 units out from the station in each direction, with the offset in
            // millionths of a degree: with lat 39.9 and offset lat 27000, the top edge is 39.927
            // and the bottom 39.873.
            MapPoint offsetPoint = LocationUtils.getGeoPointFromCurrentPointByMeter(lat, lon, 3);
            double ltLat = lat + offsetPoint.lat*1.0/1E6;
            double ltLon = lon - offsetPoint.lon*1.0/1E6;
            double rbLat = lat - offsetPoint.lat*1.0/1E6;
            double rbLon = lon + offsetPoint.lon*1.0/1E6;
            if (!MapUtils.isAvailableMap() || mapView == null)
            {
                mapView = null;
            }
            if (mapView != null)
            {
                mapView.getController().setCenter(new GeoPoint((int)(lat*1E6), (int)(lon*1E6)));
                Projection pr = mapView.getProjection();
                GeoPoint pt = pr.fromPixels(0, 0);
                double ltLat2 = pt.getLatitudeE6()/1E6*1.0;
                double ltLon2 = pt.getLongitudeE6()/1E6*1.0;
                pt = pr.fromPixels(mapView.getWidth(), mapView.getHeight());
                double rbLat2 = pt.getLatitudeE6()/1E6*1.0;
                double rbLon2 = pt.getLongitudeE6()/1E6*1.0;
                if ((int)(Math.abs(ltLat2 - rbLat2)*1E6) < offsetPoint.lat)
                {
                    ltLat = ltLat2;
                    rbLat = rbLat2;
                }
                if ((int)(Math.abs(ltLon2 - rbLon2)*1E6) < offsetPoint.lon)
                {
                    ltLon = ltLon2;
                    rbLon = rbLon2;
                }
            }
            
            // Upper-left has the larger latitude and smaller longitude, matching the corners
            // setUpDownPointByKm builds.
            mUpLeftPoint.lat = ltLat;
            mUpLeftPoint.lon = ltLon;
            mDownRightPoint.lat = rbLat;
            mDownRightPoint.lon = rbLon;
            
            PreferenceUtils.saveCityName(this, SelectActivity.mCity);
            mCity = SelectActivity.mCity;
            mAddress = SelectActivity.mLine.mName + station.mName;
            mNeedRefreshOtherView = true;
            // The station area is written to the saved LocationInfo so getHouseFromFile and later
            // resumes reload the same rectangle.
            LocationInfo info = PreferenceUtils.getLocationInfo(this);
            info.address = mAddress;
            info.city = SelectActivity.mCity;
            info.drLat = rbLat;
            info.drLon = rbLon;
            info.ulLat = ltLat;
            info.ulLon = ltLon;
            info.lat = lat;
            info.lon = lon;
            PreferenceUtils.saveLocationInfo(this, info);
            
            // The searching text is shown while the list restarts from offset 0.
            updateNotifyBar(RESUME_GET_HOUSE_FROM_FILE);
            this.mCommList.clear();
            mListView.setSelection(0);
            mOffset = 0;
            startSearchThread();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returns false without calling super, so no key is reported as handled and the
        // superclass's onKeyDown is skipped.
        return false;
    }

    @Override
    public void onLocationChanged(double lat, double lon, boolean success)
    {
        House.MyLog("MyLocationManager", "list location received.");
        // Marks that a location has been obtained, so the next onCreate loads the saved area
        // instead of locating again.
        PreferenceUtils.setInit(this);
        this.mHasLocated = true;

        final MapPoint point = new MapPoint();
        point.lat = lat;
        point.lon = lon;
        // The raw fix is converted on a background thread; point is final so the callback can
        // overwrite it with the converted coordinates.
        GetMarsLocationThread thread = new GetMarsLocationThread(House.APPCONTEXT,new GetMarsLocationHandler(new GetMarsLocationListener()
        {
            @Override
            public void marsLocationObtained(double lat, double lon,
                    boolean success)
            {
                // If conversion fails the raw coordinates are kept, so the search still runs on
                // the unconverted fix.
                if (success)
                {
                    point.lat = lat;
                    point.lon = lon;
                }
                PreferenceUtils.saveMarsLocation(SearchInListActivity.this, point);
                // Continues the locate chain: build the rectangle, then look up the address, then
                // search.
                setUpDownPointByKm(point.lat, point.lon);
            }

        }), point.lat, point.lon);
        thread.start();
    }

    /**
     * Reloads the rectangle, city and address last saved by setAddressAndCity or searchBySubway
     * and searches there without locating or geocoding.
     */
    private void getHouseFromFile()
    {
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            mNetworkOnResumeStatus = RESUME_GET_HOUSE_FROM_FILE;
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
            return;
        }
        updateNotifyBar(RESUME_GET_HOUSE_FROM_FILE);

        LocationInfo info = PreferenceUtils.getLocationInfo(this);
        this.mUpLeftPoint.lat = info.ulLat;
        this.mUpLeftPoint.lon = info.ulLon;
        this.mDownRightPoint.lat = info.drLat;
        this.mDownRightPoint.lon = info.drLon;
        this.mCity = info.city;

        this.mAddress = info.address;

        startSearchThread();

    }

    private void beginLocate()
    {
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            mNetworkOnResumeStatus = RESUME_BEGIN_LOCATE;
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
            return;
        }
        // A new locate restarts the list from the first page.
        this.mCommList.clear();
        mListView.setSelection(0);
        mOffset = 0;
        this.mHasLocated = false;
        this.mIsMyLocation = true;
        // Location searches carry no keyword, and with show-keyword off later resumes keep mQ
        // null.
        this.mQ = null;
        PreferenceUtils.setShowKeyword(this, false);
        SearchActivity.checkNetProvider(this.getParent());
        updateNotifyBar(RESUME_BEGIN_LOCATE);

        // Registration starts the wait for onLocationChanged; the searching-for-location text
        // stays until then.
        MyLocationManager manager = MyLocationManager.getInstance(House.getAppContext());
        manager.registerListener(this);
    }

    private void getPointFromAddress(String keyword)
    {
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            mNetworkOnResumeStatus = RESUME_GET_POINT_FROM_ADDRESS;
            // The keyword is kept so a retry from the notify bar geocodes the same text.
            mNetworkOnResumeAddress = keyword;
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
            return;
        }
        updateNotifyBar(RESUME_GET_HOUSE_FROM_FILE);

        AddressToLocationThread thread = new AddressToLocationThread(House.APPCONTEXT,new AddressToLocationHandler(new AddressToLocationListener()
        {
            @Override
            public void locationObtained(double lat, double lon, boolean success)
            {
                if (success)
                {
                    setUpDownPointByKm(lat, lon); 
                }
                else
                {
                    // On a failed lookup the chain stops here and no search is started.
                    updateNotifyBar(5);
                }
            }
        }),keyword);
        thread.start();
    }
    
    /**
     * Builds a square rectangle centred on the point, using the filter's distance or 3 when the
     * filter holds -1. With lat 31.2 and an offset lat of 27000, the corners are 31.227 and
     * 31.173.
     */
    private void setUpDownPointByKm(double lat, double lon)
    {
        int km = 3;
        HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(this);
        if(filter.mDistanceLength != -1)
        {
            km = filter.mDistanceLength;
        }
        MapPoint point = LocationUtils.getGeoPointFromCurrentPointByMeter(lat, lon, km);
        // calculate the upleft and down right point
        this.mUpLeftPoint.lat = lat + point.lat*1.0/1E6;
        this.mUpLeftPoint.lon = lon - point.lon*1.0/1E6;
        this.mDownRightPoint.lat = lat - point.lat*1.0/1E6;
        this.mDownRightPoint.lon = lon + point.lon*1.0/1E6;
        
        // setAddressAndCity recovers the centre as the midpoint of the corners: (31.227 + 31.173)
        // / 2 = 31.2.
        setAddressAndCity();
    }
    
    /**
     * Reverse-geocodes the rectangle's centre, saves the area and city, then always starts the
     * search, whether or not the lookup succeeded.
     */
    private void setAddressAndCity()
    {
        if (!NetworkUtils.isNetworkAvailable(this))
        {
            mNetworkOnResumeStatus = RESUME_SET_ADDRESS_AND_CITY;
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
            return;
        }
        final MapPoint center = new MapPoint();
        center.lat = (this.mUpLeftPoint.lat + this.mDownRightPoint.lat)/2;
        center.lon = (this.mUpLeftPoint.lon + this.mDownRightPoint.lon)/2;
        AddressFromLocationThread thread = new AddressFromLocationThread(House.APPCONTEXT, new AddressFromLocationHandler(new AddressFromLocationListener()
        {
            @Override
            public void addressObtained(String city, String address, boolean success)
            {
                if(success)
                {
                    // Save the city and address info
                    LocationInfo info = PreferenceUtils.getLocationInfo(SearchInListActivity.this);
                    // The previous zoom is carried into the new record so the saved map zoom is
                    // not lost.
                    int zoom = info.zoom;
                    SearchInListActivity.this.mCity = city;
                    SearchInListActivity.this.mAddress = address;  
                    LocationInfo newInfo = new LocationInfo();
                    newInfo.lat = center.lat;
                    newInfo.lon = center.lon;
                    newInfo.ulLat = mUpLeftPoint.lat;
                    newInfo.ulLon = mUpLeftPoint.lon;
                    newInfo.drLat = mDownRightPoint.lat;
                    newInfo.drLon = mDownRightPoint.lon;
                    newInfo.address = mAddress;
                    newInfo.city = mCity;
                    newInfo.zoom = zoom;
                    PreferenceUtils.saveLocationInfo(SearchInListActivity.this, newInfo);
                    PreferenceUtils.setLocatedCityName(mCity);
                    House.MyLog("MyMapActivity.getInfoAboutMap()", "city=" + mCity +",address=" + mAddress);
                }
                else
                {
                    // On failure the address shown is cleared, while the saved record keeps the
                    // last known address and city together with the new rectangle.
                    SearchInListActivity.this.mAddress = "";
                    LocationInfo info = PreferenceUtils.getLocationInfo(SearchInListActivity.this);
                    SearchInListActivity.this.mCity = info.city;
                    String lastAddress = info.address;
                    int zoom = info.zoom;
                    LocationInfo newInfo = new LocationInfo();
                    newInfo.lat = center.lat;
                    newInfo.lon = center.lon;
                    newInfo.ulLat = mUpLeftPoint.lat;
                    newInfo.ulLon = mUpLeftPoint.lon;
                    newInfo.drLat = mDownRightPoint.lat;
                    newInfo.drLon = mDownRightPoint.lon;
                    newInfo.address = lastAddress;
                    newInfo.city = mCity;
                    newInfo.zoom = zoom;
                    PreferenceUtils.saveLocationInfo(SearchInListActivity.this, newInfo);
                    PreferenceUtils.setLocatedCityName(mCity);
                }
                startSearchThread();
            }
        }), center);
        thread.start(); 
    }

    /**
     * Only one page request runs at a time: mIsLoading is set before the thread starts and cleared
     * in postSearch on both outcomes, so scroll events during a load are ignored. A new search
     * starts from offset 0 even so, and postSearch drops the page of the search it replaced.
     */
    private void startSearchThread()
    {
        // A running load blocks only paging requests (offset not 0); a fresh search at offset 0
        // still starts while another is in flight.
        if (mIsLoading && mOffset != 0) return;

        if (!NetworkUtils.isNetworkAvailable(this))
        {
            mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
            updateNotifyBar(NOTIFY_NETWORK_UNAVAILABLE);
            return;
        }
        // Cleared so onScroll can request further pages of this search until an empty page
        // arrives.
        this.mIsEnd = false;
        mIsLoading = true;
        SearchHandler searchHandler = new SearchHandler(new SearchListener()
        {
            @Override
            public void postSearch(boolean success, SearchHandler handler)
            {
                // A successful page from a replaced search is dropped, while a failure is handled
                // whichever search it came from.
                if (success && handler != mSearchHandler) return;
                if(success)
                {
                    SearchInListActivity.this.mCommList.addAll(handler.getCommunityList());
                    // An empty page marks the end, which stops onScroll paging; the total count is
                    // updated only from non-empty pages.
                    if(handler.getCommunityList().size() == 0)
                    {
                        SearchInListActivity.this.mIsEnd = true;
                        SearchInListActivity.this.mSearchAdapter.setIsEnd(true);
                    }
                    else
                    {
                        SearchInListActivity.this.mIsEnd = false;
                        SearchInListActivity.this.mSearchAdapter.setIsEnd(false);
                        SearchInListActivity.this.mCommNumber = handler.getTotalNumber();
                    }
                    SearchInListActivity.this.mOffset = handler.getOffset();
                    updateNotifyBar(RESUME_SET_ADDRESS_AND_CITY);
                }
                else
                {
                    SearchInListActivity.this.mIsEnd = true;
                    SearchInListActivity.this.mSearchAdapter.setIsEnd(true);
                    // Records the search as the step to retry, and since mOffset is unchanged a
                    // tap requests the same page again.
                    mNetworkOnResumeStatus = RESUME_START_SEARCH_THREAD;
                    updateNotifyBar(NOTIFY_SERVICE_UNAVAILABLE);
                    SearchInListActivity.this.mCommNumber = 0;
                }
                // The adapter gets the whole accumulated list and the filter's distance, read
                // fresh in case the filter changed during the search.
                HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(SearchInListActivity.this);
                SearchInListActivity.this.mSearchAdapter.refresh(SearchInListActivity.this.mCommList,filter.mDistanceLength);
                SearchInListActivity.this.mSearchAdapter.notifyDataSetChanged();
                // Cleared last, after the adapter has been updated, so the next scroll can request
                // another page.
                mIsLoading = false;
            }

        });
        // After any search starts here, the next onResume takes the idle branch, which keeps the
        // list and the offset, unless another screen changes refresh_status first.
        House.refresh_status = House.REFRESH_STATUS_IDLE;
        // Set before the thread starts, so postSearch can always compare a result with the latest
        // handler.
        mSearchHandler = searchHandler;
        HouseFilter filter = PreferenceUtils.getCurrentHouseFilter(this);
        // Passes the rectangle, city, offset, filter and keyword as they are now; changes made
        // after this line do not affect this request.
        SearchThread thread = new SearchThread(searchHandler, mUpLeftPoint.lat, mUpLeftPoint.lon, mDownRightPoint.lat, mDownRightPoint.lon,
            mCity, mOffset, filter, -1L, House.getAppContext(), false,mQ);
        thread.start();
    }
    
}
