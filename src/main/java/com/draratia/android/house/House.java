/*
 * Application subclass holding app-wide constants and static state. This state covers refresh
 * status, sort mode, a debug flag and the application context. It also holds the AppContext
 * adapter handed to UpdateHelper. onCreate stores the context that getAppContext, APPCONTEXT and
 * init depend on. init reads the debug flag from manifest metadata and the saved sort mode.
 * addItemizeHistory turns a search condition plus the saved house filter into a search-history
 * row. getCurrentNetwork chooses the start mode from preferences or the active network.
 */
package com.draratia.android.house;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.util.ManifestData;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.data.SearchHistory;
import com.draratia.android.house.db.SearchHistoryDBManager;
import com.draratia.android.more.update.UpdateHelper;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class House extends Application {

    public static final String APP_NAME = "house";
    public static final int REFRESH_STATUS_RELOCATE = 0;
    public static final int REFRESH_STATUS_LOCATION_OR_FILTER_CHANGED = 1;

    public static final int REFRESH_STATUS_IDLE = 2;
    public static final int REFRESH_STATUS_SEARCH = 3;
    public static final int REFRESH_STATUS_LOCATION_SET_BUT_NOT_CURRENT = 4;
    public static final int REFRESH_STATUS_LOCATION_SET_AND_CURRENT = 5;
    public static final int REFRESH_STATUS_SEARCH_BY_SUBWAY = 6;
    public static final int REFRESH_STATUS_CITY_CHANGED = 7;

    /**
     * Mutable static shared by all screens; starts at REFRESH_STATUS_RELOCATE.
     */
    public static int refresh_status = REFRESH_STATUS_RELOCATE;

    public static final int SEARCH_NONE_CONDITION = -1;

    public static final int ACCOUNDING_BY_RESIDENT_AREA = 0;

    public static final int ATTRIBUTE_AGENCY = 1;
    public static final int ATTRIBUTE_PERSONAL = 2;

    public static final String BUNDLE_FLAG = "flag";
    public static final String BUNDLE_CITY = "city";
    public static final String BUNDLE_LATITUDE = "latitude";
    public static final String BUNDLE_LONGITUDE = "longitude";
    public static final String BUNDLE_NAME = "name";
    public static final String BUNDLE_ADDRESS = "address";
    public static final String BUNDLE_GROUP_ID = "group_id";
    public static final String BUNDLE_KEYWORD = "keyword";
    public static final String BUNDLE_PRICE = "price";
    public static final String BUNDLE_IMAGE = "image";
    public static final String BUNDLE_SOURCECOUNT = "sourcecoount";
    public static final String BUNDLE_DISTRICT = "district";

    public static final String BUNDLE_SEARCH_FORMAT = "searchformat";

    public static final String INIT_LAT = "39.920591";
    public static final String INIT_LON = "116.432791";
    public static final int TIMEOUT = 30 * 1000;
    public static final int DATABASE_VERSION = 1;

    /**
     * Evaluated once when the class loads.
     */
    public static final String APP_SDCARD_FOLDER = Environment
            .getExternalStorageDirectory().toString() + "/99fang/house";

    public static final String INTENT_INDEX = "index";
    public static final String INTENT_IMAGES = "detail_images";
    public static final String INTENT_DIR = "dir";
    public static final String INTENT_THUMBNAIL_TITLE = "thumb_title";
    public static final String INTENT_CATEGORY = "category";

    /**
     * Loaded from preferences in init.
     */
    public static int mSorting = 0;

    /**
     * Null until onCreate runs.
     */
    private static Context context;

    /**
     * Only MyLog reads this.
     */
    private static boolean debug = false;

    /**
     *在MANIFEST中添加DEBUG_99FANG标签
     *<meta-data android:name="DEBUG_99FANG" android:value="enable"/> 
     */
    public void init() {
        try {
            String debugStr = ManifestData.getString(this, "DEBUG_99FANG");
            // Case-insensitive: "ON" or "Enable" turn debug on; any other string leaves it false
            // without trying the boolean form.
            if (debugStr != null && (debugStr.equalsIgnoreCase("enable") || debugStr.equalsIgnoreCase("on") || debugStr.equalsIgnoreCase("1"))) {
                debug = true;
            }
        } catch (Exception e) {
            try {
                // Reached only if reading the value as a string throws, so a boolean metadata
                // value is still honoured.
                debug = ManifestData.getBoolean(this, "DEBUG_99FANG");
            } catch (Exception e1) {
                
            }
        }        
        // Uses the static context, so init must run after onCreate.
        mSorting = PreferenceUtils.getSorting(context);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is stored so static accessors hold no Activity.
        context = getApplicationContext();
        // APPCONTEXT is built at class load, before onCreate, but its methods read the context
        // only when called.
        UpdateHelper.init(APPCONTEXT);
    }

    // Image information
    public static String CATEGORY_LANDSCAPE = "landscape";
    public static String CATEGORY_FLAT_TYPE = "flat_type";
    public static String CATEGORY_ITEM = "item";

    public static Context getAppContext() {
        return context;
    }

    public static String getVersionName(Context context) {
        // Stays "-1" if the package info lookup fails.
        String versionName = "-1";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            // ignore
        }
        return versionName;
    }

    public static void MyLog(String tag, String msg) {
        // Debug messages go out at error level, and only when debug is true.
        if (debug) {
            Log.e(tag, msg);
        }
    }

    /**
     * Adapter that lets shared code reach this app's context, name, version and debug log.
     */
    public static AppContext APPCONTEXT = new AppContext() {

        @Override
        public Context getContext() {
            return getAppContext();
        }

        @Override
        public String getStringAppName() {
            return House.getAppContext().getString(R.string.app_name);
        }

        @Override
        public String getVersion() {
            return House.getVersionName(House.getAppContext());
        }

        @Override
        public void log(String where, String what) {
            House.MyLog(where, what);
        }

        @Override
        public String getAppName() {
            return APP_NAME;
        }

    };

    
    /**
    * 将查询条件添加进数据库
    */
    public static void addItemizeHistory(Context mContext, ItemizeCondition condition) {
        // The event is sent before the record is built, so it counts attempts, including
        // duplicates.
        MobClickCombiner.onEvent(mContext, "additemizehistory");
        String siteName = condition.mTitle;
        String city = condition.mCity;

        HouseFilter houseFilter = PreferenceUtils.getCurrentHouseFilter(mContext);
        int priceHight = houseFilter.mPriceHight;
        int priceLow = houseFilter.mPriceLow;
        int roomNum = houseFilter.mRoomNumber;
        int distanceLength = houseFilter.mDistanceLength;
        boolean isAgency = houseFilter.mIsAgency;
        boolean isPersonal = houseFilter.mIsPersonal;
        // -1 means both or neither.
        int agencyStatus = -1;
        if (isAgency && !isPersonal) {
            agencyStatus = ATTRIBUTE_AGENCY;
        } else if (!isAgency && isPersonal) {
            agencyStatus = ATTRIBUTE_PERSONAL;
        }

        int areaHight = houseFilter.mAreaHight;
        int areaLow = houseFilter.mAreaLow;

        // The left-top corner becomes the upper bounds and the right-bottom corner the lower
        // bounds.
        double ltLat = condition.mLtLat;
        double ltLon = condition.mLtLon;
        double rbLat = condition.mRbLat;
        double rbLon = condition.mRbLon;

        SearchHistory searchHistoryData = new SearchHistory();
        searchHistoryData.setmResultType(ACCOUNDING_BY_RESIDENT_AREA);
        searchHistoryData.setmLatitudeUpper(ltLat);
        searchHistoryData.setmLongitudeUpper(ltLon);
        searchHistoryData.setmLatitudeLower(rbLat);
        searchHistoryData.setmLongitudeLower(rbLon);
        searchHistoryData.setmAddressName(siteName);
        searchHistoryData.setmPriceUpper(priceHight);
        searchHistoryData.setmPriceLower(priceLow);
        searchHistoryData.setmRoomNumber(roomNum);
        searchHistoryData.setmDistance(distanceLength);
        searchHistoryData.setmAreaUpper(areaHight);
        searchHistoryData.setmAreaLower(areaLow);
        searchHistoryData.setmAgencyType(agencyStatus);
        searchHistoryData.setmCity(city);
        searchHistoryData.setmQ(condition.mQ);
        // Zoom and centre are zero for this area-based result type.
        searchHistoryData.setmZoom(0);
        searchHistoryData.setmLatitude(0);
        searchHistoryData.setmLongitude(0);
        searchHistoryData.mFloor = houseFilter.mFloor;
        searchHistoryData.mTime = houseFilter.mTime;
        searchHistoryData.mImage = houseFilter.mImage;

        Date d = new Date(System.currentTimeMillis());
        // The pattern comes from the month_day string resource, so the stored time follows the
        // locale's resource.
        SimpleDateFormat sf = new SimpleDateFormat(mContext.getString(R.string.month_day));
        searchHistoryData.setmRecentPublishTime(sf.format(d));
        SearchHistoryDBManager shdbm = new SearchHistoryDBManager(mContext);
        // insertSearch returning false is treated as a duplicate entry.
        if (shdbm.insertSearch(searchHistoryData)) {
            UIUtils.displayToast(mContext, R.string.subscript_sussess);
        } else {
            UIUtils.displayToast(mContext, R.string.duplicate_prompt);
        }
        // Closed after either outcome.
        shdbm.closeDatabase();
    }

    /**
     * A non-zero stored start mode is returned as is, without checking the network. Mode 0 means
     * automatic: Wi-Fi or mobile UMTS gives 1; any other mobile subtype, or no usable network,
     * gives 2.
     */
    public static int getCurrentNetwork(Context context) {
        
        int choice = PreferenceUtils.getStartMode(context);
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = manager.getActiveNetworkInfo();
        
        // 0: choose the mode from the active network
        if(choice != 0){
            return choice;//不需要切换，即使net=null,也不在乎
        }
        
        // In automatic mode, Wi-Fi gives 1, mobile UMTS gives 1, and mobile HSDPA or no network
        // gives 2.
        if (netInfo != null && netInfo.isAvailable()) {
            if (manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {//系统wifi
                choice = 1;
            } else if (manager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE
                    && TelephonyManager.NETWORK_TYPE_UMTS == manager.getActiveNetworkInfo()
                            .getSubtype()) {

                choice = 1;
            } else {
                choice = 2;
            }
        } else {
            choice = 2;
        }

        return choice;
    }
    
}
