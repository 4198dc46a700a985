/*
 * Persists the house-search app's settings in several named SharedPreferences files, each read or
 * written through a static getter and setter pair, and keeps a small amount of in-memory location
 * state. Most pairs touch one key, while the district setters cascade: saving a city can pick that
 * city's first district from PCDZAddressManager, and saving a district clears the business zone.
 * Search history and alerts are lists flattened into one delimited string, so every add rebuilds
 * that string. startLocating chains asynchronous work: a location fix starts
 * GetMarsLocationThread, whose result feeds addressFromLocation, which finally stores the located
 * city name.
 */
package com.draratia.android.house;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.draratia.android.common.location.MyLocationListener;
import com.draratia.android.common.location.MyLocationManager;
import com.draratia.android.common.location.address.AddressFromLocationHandler;
import com.draratia.android.common.location.address.AddressFromLocationListener;
import com.draratia.android.common.location.address.AddressFromLocationThread;
import com.draratia.android.common.location.data.LocationInfo;
import com.draratia.android.common.location.data.MapPoint;
import com.draratia.android.common.location.mars.GetMarsLocationHandler;
import com.draratia.android.common.location.mars.GetMarsLocationListener;
import com.draratia.android.common.location.mars.GetMarsLocationThread;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.house.data.HouseFilter;
import com.draratia.android.house.data.ItemizeCondition;
import com.draratia.android.house.data.SubwayLine;
import com.draratia.android.house.data.SubwayStation;
import com.draratia.android.house.db.PCDZAddressManager;

/**
 * Holds no instance state and has only static members, so callers use it directly with a Context,
 * and every setter writes through commit() before returning.
 */
public class PreferenceUtils {

    /**
     * Key for the SP_FIRST_START_HELP file; hasAppLaunched and saveAppLaunched use the app version
     * string as their key instead.
     */
    public static final String KEY_FIRST_START = "help_search_key";

    /**
     * Keys below are stored in the SP_APP_SETTING file unless a method picks another file; each
     * SP_ constant is a preferences file name and each KEY_ constant a key inside one of those
     * files.
     */
    public static final String KEY_SHOW_MAP_ZOOM_BUTTON = "show_map_zoom_button";
    public static final String KEY_SEARCH_START_MODE = "search_start_model";
    public static final String KEY_SORTING = "sorting";
    public static final String KEY_CURRENT_CITY = "current_city";
    public static final String KEY_CURRENT_DISTRICT = "current_district";

    /**
     * Stored beside KEY_CURRENT_DISTRICT so that a district name and its numeric id are always
     * written together by saveDistrictName.
     */
    public static final String KEY_CURRENT_DISTRICT_ID = "current_district_id";

    public static final String SP_FIRST_START_HELP = "first_start_help_sp";
    public static final String SP_APP_SETTING = "rent_setting";
    public static final String SP_CREATER_SHORT_CUT = "create_short_cut";

    /**
     * Business zone, keyword and temp keyword live in SP_LOCATION_SETTING with the city and
     * district.
     */
    public static final String KEY_CURRENT_BUSSINESS_ZONE = "current_bussiness";
    public static final String KEY_CURRENT_KEYWORD = "current_key_word";
    public static final String SP_LOCATION_SETTING = "sp_location_setting";

    public static final String KEY_CURRENT_TEMP_WORD = "current_temp_word";

    public static final String KEY_CLEAR_PIC = "clear_pic_setting";
    public static final String KEY_CONTACTINFO = "contactinfo";
    public static final String KEY_HAS_CONTACTINFO = "has_contactinfo";
    public static final String SP_CONTACTINFO = "sp_contactinfo";

    public static final String SP_APPALERT = "appalert";
    public static final String KEY_ENTRIES = "entries";
    /**
     * Alert entries are joined with this string, which has the same value as HISTORY_SEPARATOR;
     * String.split treats it as a regex, but it has no special characters, so it matches
     * literally.
     */
    public static final String ENTRY_SEPARATOR = "#<#";


    /**
     * Filter values are stored as separate int and boolean keys; getCurrentHouseFilter reads -1 or
     * false for any key never written.
     */
    public static final String SP_HOUSEFILTER_SETTING = "sp_house_filter";
    public static final String KEY_PRICE_LOW = "house_low";
    public static final String KEY_PRICE_HIGHT = "house_hight";
    public static final String KEY_AREA_LOW = "area_low";
    public static final String KEY_AREA_HIGHT = "area_hight";
    public static final String KEY_ROOM_NUMBER = "room_number";
    public static final String KEY_DISTANCE_LENGTH = "distance_length";
    public static final String KEY_PERSONAL = "is_personal";
    public static final String KEY_AGENCY = "is_agency";
    public static final String KEY_FLOOR = "floor";
    public static final String KEY_TIME = "time";
    public static final String KEY_IMAGE = "image";

    /**
     * Stored as strings rather than floats so that a double round-trips through String.valueOf and
     * Double.parseDouble without losing precision.
     */
    public static final String KEY_MARS_LAT = "mars_lat";
    public static final String KEY_MARS_LON = "mars_lon";

    public static final String KEY_INIT = "init";

    /**
     * SP_LOCATION_POINT holds the init flag, the stored map point and map box, the last view, and
     * the show-keyword flag.
     */
    public static final String SP_LOCATION_POINT = "location_point";
    public static final String KEY_ZOOM = "zoom";
    public static final String KEY_ADDRESS = "address";
    public static final String KEY_CITY = "city";
    public static final String KEY_LAT_LT = "latlt";
    public static final String KEY_LON_LT = "lonlt";
    public static final String KEY_LAT_RB = "latrb";
    public static final String KEY_LON_RB = "lonrb";
    public static final String KEY_LAT = "lat";
    public static final String KEY_LON = "lon";

    public static final String KEY_LAST_VIEW = "last_view";

    public static final String KEY_SIGN = "sign";

    /**
     * Same key text as KEY_HISTORY_KEYWORD, but the two live in different files (SP_LOCATION_POINT
     * and SP_HISTORY_RECORD), so they do not collide.
     */
    public static final String KEY_KEYWORD = "keyword";
    private static final String SP_HISTORY_RECORD = "histroy_record";
    private static final String HISTORY_SEPARATOR = "#<#";
    private static final String KEY_HISTORY_KEYWORD = "keyword";
    /**
     * saveHistoryRecord keeps the new entry plus at most 9 older ones; saveSubwayInHistory keeps
     * the new entry plus at most 8.
     */
    public static final int MAX_HISTORY_RECORD_NUMBER = 10;

    /**
     * Separates the city prefix from the rest of each history entry, and in subway entries also
     * separates the ids.
     */
    public static final String HISTORY_CITY_SEPARATOR = "#city#";

    /**
     * Itemize-condition keys; KEY_CITY and the corner keys are reused here, but in the
     * SP_ITEMIZE_CONDITION file.
     */
    public static final String KEY_Q = "q";
    public static final String KEY_TITLE = "title";
    public static final String SP_ITEMIZE_CONDITION = "itemize_condition";

    public static final String KEY_LOW_TIME = "low_time";

    /**
     * Kept in the default SharedPreferences file, not in any of the named SP_ files.
     */
    private static final String KEY_PCDZ_VERSION = "pcdz_version";

    /**
     * Raw coordinates from the last successful location fix, set by the startLocating listener or
     * setMyLocation; they stay 0.0 until one of those runs.
     */
    private static double mMyLocationLat;
    private static double mMyLocationLon;

    /**
     * Volatile because the location callback writes it while other code reads it through
     * hasLocated.
     */
    private static volatile boolean mLocatingFlag = false;

    /**
     * Returns true when the key was never written, so zoom buttons show by default.
     */
    public static final boolean isShowZoom(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_SHOW_MAP_ZOOM_BUTTON, true);
    }

    /**
     * commit() writes synchronously; its boolean result is ignored here and in every other setter.
     */
    public static void setShowZoom(Context context, boolean showZoom){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_SHOW_MAP_ZOOM_BUTTON, showZoom).commit();
    }

    /**
     * Returns 0 when no start mode has been saved; the meaning of each int is decided by callers.
     */
    public static final int getStartMode(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);

        return sp.getInt(KEY_SEARCH_START_MODE, 0);
    }

    public static void setStartMode(Context context, int startMode){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_SEARCH_START_MODE, startMode).commit();
    }

    /**
     * Returns 0 when no sorting has been saved, so a fresh install starts with sorting 0.
     */
    public static final int getSorting(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING, Context.MODE_PRIVATE);

        return sp.getInt(KEY_SORTING, 0);
    }

    public static void setSorting(Context context, int sorting){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_SORTING, sorting).commit();
    }

    /**
     * Writes the city first, then fills in a default district when the city changed or the stored
     * district reads as null or -1; the old value is read before the write so the change can be
     * detected.
     */
    public static void saveCityName(Context context, String cityName){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING, 
                Context.MODE_PRIVATE);
        String oldCity = sp.getString(KEY_CURRENT_CITY, "");
        Editor editor = sp.edit();
        editor.putString(KEY_CURRENT_CITY, cityName);
        editor.commit();
        // The null and -1 checks depend on what getCurrentDistrictName and getCurrentDistrictId
        // return, and when nothing is stored those return the database defaults for the new city.
        if(!oldCity.equals(cityName) || 
                getCurrentDistrictName(context) == null || 
                getCurrentDistrictId(context) == -1){
            // The database is opened only for the two lookups and closed before saving, so no
            // connection stays open across saveDistrictName.
            PCDZAddressManager acm = new PCDZAddressManager(context);
            acm.openDatabase();
            // Reads the city back from preferences, which equals cityName because it was just
            // committed.
            String currentCityName = PreferenceUtils.getCurrentCityName(context);
            String defaultDistrictName = acm.getCityFirstDistrictName(currentCityName);
            int defaultDistrictId = acm.getCityFirstDistrictId(currentCityName, defaultDistrictName);
            acm.closeDatabase();
            // saveDistrictName also clears the business zone, so changing the city resets district
            // and zone together.
            saveDistrictName(context, defaultDistrictName, defaultDistrictId);
        }
    }

    /**
     * When nothing is stored, the default city comes from the app's string resources.
     */
    public static String getCurrentCityName(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING, 
                Context.MODE_PRIVATE);
        return sp.getString(KEY_CURRENT_CITY, context.getString(R.string.defalut_city));
    }

    /**
     * Name and id are committed in one editor, then the zone is cleared because a zone chosen
     * under the previous district no longer applies.
     */
    public static void saveDistrictName(Context context, String districtName, int districtId){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(KEY_CURRENT_DISTRICT, districtName);
        editor.putInt(KEY_CURRENT_DISTRICT_ID, districtId);
        editor.commit();
        saveZone(context, "");
    }

    /**
     * The database lookup runs on every call, even when a district is stored, because the default
     * must be computed before getString can fall back on it.
     */
    public static String getCurrentDistrictName(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        PCDZAddressManager acm = new PCDZAddressManager(context);
        acm.openDatabase();
        String currentCityName = PreferenceUtils.getCurrentCityName(context);
        String defaultDistrictName = acm.getCityFirstDistrictName(currentCityName);
        acm.closeDatabase();
        // For example, with no stored district and a current city whose first district in the
        // database is D, this returns D; once saveDistrictName has run, it returns the stored
        // name.
        return sp.getString(KEY_CURRENT_DISTRICT, defaultDistrictName);
    }
    
    /**
     * Same approach as getCurrentDistrictName: the first district's id in the current city is
     * looked up and used only when no id is stored.
     */
    public static int getCurrentDistrictId(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        PCDZAddressManager acm = new PCDZAddressManager(context);
        acm.openDatabase();
        String currentCityName = PreferenceUtils.getCurrentCityName(context);
        String defaultDistrictName = acm.getCityFirstDistrictName(currentCityName);
        int defaultDistrictId = acm.getCityFirstDistrictId(currentCityName, defaultDistrictName);
        acm.closeDatabase();
        return sp.getInt(KEY_CURRENT_DISTRICT_ID, defaultDistrictId);
    }

    /**
     * Called with "" by saveDistrictName; an empty string is also what getCurrentZone returns when
     * nothing is stored.
     */
    public static void saveZone(Context context, String bussinessName){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(KEY_CURRENT_BUSSINESS_ZONE, bussinessName);
        editor.commit();
    }

    public static String getCurrentZone(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        return sp.getString(KEY_CURRENT_BUSSINESS_ZONE, "");
    }

    /**
     * The temp keyword and the current keyword are two separate keys in the same file; callers
     * decide when each is used.
     */
    public static void saveTempKeyWord(Context context, String tempKeyWord){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(KEY_CURRENT_TEMP_WORD, tempKeyWord);
        editor.commit();
    }

    public static String getCurrentTempKeyWord(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        return sp.getString(KEY_CURRENT_TEMP_WORD, "");
    }

    public static void saveKeyWord(Context context, String keyWord){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(KEY_CURRENT_KEYWORD, keyWord);
        editor.commit();
    }

    public static String getCurrentKeyWord(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_SETTING,
                Context.MODE_PRIVATE);
        return sp.getString(KEY_CURRENT_KEYWORD, "");
    }

    /**
     * Writes every field of houseFilter in a single commit, so a partly updated filter is never
     * stored.
     */
    public static void saveHouseFilter(Context context, HouseFilter houseFilter){
        final SharedPreferences sp = context.getSharedPreferences(SP_HOUSEFILTER_SETTING,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();

        editor.putInt(KEY_PRICE_HIGHT, houseFilter.mPriceHight);
        editor.putInt(KEY_PRICE_LOW, houseFilter.mPriceLow);
        editor.putInt(KEY_AREA_HIGHT, houseFilter.mAreaHight);
        editor.putInt(KEY_AREA_LOW, houseFilter.mAreaLow);
        editor.putInt(KEY_ROOM_NUMBER, houseFilter.mRoomNumber);
        editor.putInt(KEY_DISTANCE_LENGTH, houseFilter.mDistanceLength);
        editor.putBoolean(KEY_PERSONAL, houseFilter.mIsPersonal);
        editor.putBoolean(KEY_AGENCY, houseFilter.mIsAgency);
        editor.putInt(KEY_FLOOR, houseFilter.mFloor);
        editor.putInt(KEY_TIME, houseFilter.mTime);
        editor.putInt(KEY_IMAGE, houseFilter.mImage);
        editor.commit();
    }

    /**
     * Builds a fresh HouseFilter on each call; ints default to -1 and both booleans to false for
     * any key never saved.
     */
    public static HouseFilter getCurrentHouseFilter(Context context){
        HouseFilter hf = new HouseFilter();
        final SharedPreferences sp = context.getSharedPreferences(SP_HOUSEFILTER_SETTING,
                Context.MODE_PRIVATE);
        hf.mPriceHight = sp.getInt(KEY_PRICE_HIGHT, -1);
        hf.mPriceLow = sp.getInt(KEY_PRICE_LOW, -1);
        hf.mAreaHight = sp.getInt(KEY_AREA_HIGHT, -1);
        hf.mAreaLow = sp.getInt(KEY_AREA_LOW, -1);
        hf.mRoomNumber = sp.getInt(KEY_ROOM_NUMBER, -1);
        hf.mDistanceLength = sp.getInt(KEY_DISTANCE_LENGTH, -1);
        hf.mIsAgency = sp.getBoolean(KEY_AGENCY, false);
        hf.mIsPersonal = sp.getBoolean(KEY_PERSONAL, false);
        hf.mFloor = sp.getInt(KEY_FLOOR, -1);
        hf.mTime = sp.getInt(KEY_TIME, -1);
        hf.mImage = sp.getInt(KEY_IMAGE, -1);

        return hf;
    }

    /**
     * False until setInit has run once; no method here sets it back to false.
     */
    public static boolean getInit(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_INIT, false);
    }

    public static void setInit(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_INIT, true).commit();
    }
    
    /**
     * Each coordinate is stored as text with String.valueOf so the full double is kept.
     */
    public static void saveMarsLocation(Context context, MapPoint mapPoint){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(KEY_MARS_LAT, String.valueOf(mapPoint.lat));
        editor.putString(KEY_MARS_LON, String.valueOf(mapPoint.lon));
        editor.commit();
    }

    /**
     * Falls back to the House.INIT_LAT and House.INIT_LON strings, which Double.parseDouble must
     * be able to parse.
     */
    public static MapPoint getMarsLocation(Context context){
        MapPoint mapPoint = new MapPoint();

        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
          mapPoint.lat = Double.parseDouble(sp.getString(KEY_MARS_LAT, House.INIT_LAT));
          mapPoint.lon =  Double.parseDouble(sp.getString(KEY_MARS_LON, House.INIT_LON));
        return mapPoint;
    }

    /**
     * Stores the center point, the upper-left and lower-right corners, the address, the city and
     * the zoom in one commit.
     */
    public static void saveLocationInfo(Context context,
            LocationInfo info) {
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(KEY_LAT_LT, String.valueOf(info.ulLat));
        editor.putString(KEY_LON_LT, String.valueOf(info.ulLon));
        editor.putString(KEY_LAT_RB, String.valueOf(info.drLat));
        editor.putString(KEY_LON_RB, String.valueOf(info.drLon));

        editor.putString(KEY_LAT, String.valueOf(info.lat));
        editor.putString(KEY_LON, String.valueOf(info.lon));

        editor.putString(KEY_ADDRESS, info.address);
        editor.putString(KEY_CITY, info.city);

        editor.putInt(KEY_ZOOM, info.zoom);
        editor.commit();

    }

    /**
     * Reads back what saveLocationInfo wrote; when unset, all six coordinates default to the same
     * initial point, the address to "", the city to the resource default and the zoom to 16.
     */
    public static LocationInfo getLocationInfo(Context context){
        LocationInfo info = new LocationInfo();

        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
          info.lat = Double.parseDouble(sp.getString(KEY_LAT, House.INIT_LAT));
          info.lon = Double.parseDouble(sp.getString(KEY_LON, House.INIT_LON));

        info.ulLat = Double.parseDouble(sp.getString(KEY_LAT_LT, House.INIT_LAT));
        info.ulLon = Double.parseDouble(sp.getString(KEY_LON_LT, House.INIT_LON));
        info.drLat = Double.parseDouble(sp.getString(KEY_LAT_RB, House.INIT_LAT));
        info.drLon = Double.parseDouble(sp.getString(KEY_LON_RB, House.INIT_LON));

        info.address= sp.getString(KEY_ADDRESS, "");
        info.city = sp.getString(KEY_CITY, context.getString(R.string.defalut_city));
        info.zoom = sp.getInt(KEY_ZOOM, 16);

        return info;
    }

    /**
     * Stores an int view identifier; getLastView returns 0 if none was saved.
     */
    public static void setLastView(Context context, int view){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_LAST_VIEW, view).commit();
    }

    public static int getLastView(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        return sp.getInt(KEY_LAST_VIEW, 0);
    }
    
    /**
     * Stored under KEY_KEYWORD in SP_LOCATION_POINT; defaults to false.
     */
    public static void setShowKeyword(Context context, boolean show){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_KEYWORD, show).commit();
    }

    public static boolean getShowKeyword(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_LOCATION_POINT,
                Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_KEYWORD, false);
    }
    
    /**
     * Returns 0 until setShortcutSign stores another value in the SP_CREATER_SHORT_CUT file.
     */
    public static int getShortcutSign(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_CREATER_SHORT_CUT,
                Context.MODE_PRIVATE);
        return sp.getInt(KEY_SIGN, 0);
    }

    public static void setShortcutSign(Context context, int sign){
        final SharedPreferences sp = context.getSharedPreferences(SP_CREATER_SHORT_CUT,
                Context.MODE_PRIVATE);
        sp.edit().putInt(KEY_SIGN, sign).commit();
    }
    
    /**
     * The key is the app version, so the flag is kept per version and a new version reads false
     * again; passing false does nothing and does not clear an earlier true.
     */
    public static void saveAppLaunched(Context context, boolean hasLaunched){
        final SharedPreferences sp = context.getSharedPreferences(SP_FIRST_START_HELP,
                Context.MODE_PRIVATE);
        if(hasLaunched){
            sp.edit().putBoolean(House.APPCONTEXT.getVersion(), true).commit();
        }
    }
    
    /**
     * Looks up the current version's key, so it reports only launches of this same version.
     */
    public static boolean hasAppLaunched(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_FIRST_START_HELP,
                Context.MODE_PRIVATE);
        return sp.getBoolean(House.APPCONTEXT.getVersion(), false);
    }

    /**
     * Rebuilds the stored history with the new entry "city#city#historyStr" first, followed by
     * older entries in their stored order, which moves a repeated search to the top instead of
     * duplicating it.
     */
    public static void saveHistoryRecord(Context context, String historyStr, String city) {
        final SharedPreferences sp = context.getSharedPreferences(SP_HISTORY_RECORD,
                Context.MODE_PRIVATE);
        // An empty store splits into one empty string, so existStrs always has at least one
        // element.
        String[] existStrs = sp.getString(KEY_HISTORY_KEYWORD, "").split(HISTORY_SEPARATOR);
        StringBuilder resultStr = new StringBuilder();
        resultStr.append(city + HISTORY_CITY_SEPARATOR + historyStr + HISTORY_SEPARATOR);
        // Examines at most 9 old entries; a skipped duplicate still counts toward those 9, so
        // fewer may be kept. For example, with 12 stored entries, only the first 9 are examined
        // and the last 3 are dropped.
        int minLength = Math.min(MAX_HISTORY_RECORD_NUMBER - 1, existStrs.length);
        for (int i = 0; i < minLength; i++) {
            // Only exact matches of the full city-prefixed entry are removed, so the same words
            // saved under another city stay as separate entries.
            if (!existStrs[i].equals(city + HISTORY_CITY_SEPARATOR + historyStr)) {
                resultStr.append(existStrs[i] + HISTORY_SEPARATOR);
            }
        }

        Editor editor = sp.edit();
        editor.putString(KEY_HISTORY_KEYWORD, resultStr.toString()).commit();
    }

    /**
     * Subway entries share the history list with keyword entries but carry four fields joined by
     * the city separator: city, line name plus station name, line id, and station id.
     */
    public static void saveSubwayInHistory(Context context, SubwayLine line, SubwayStation station,
            String city) {
        final SharedPreferences sp = context.getSharedPreferences(SP_HISTORY_RECORD,
                Context.MODE_PRIVATE);
        String[] existStrs = sp.getString(KEY_HISTORY_KEYWORD, "").split(HISTORY_SEPARATOR);

        StringBuilder resultStr = new StringBuilder();
        // For example, city C, line L1 with id 3 and station S with id 7 produce
        // "C#city#L1S#city#3#city#7".
        resultStr.append(city);
        resultStr.append(HISTORY_CITY_SEPARATOR);
        resultStr.append(line.mName);
        resultStr.append(station.mName);
        resultStr.append(HISTORY_CITY_SEPARATOR);
        resultStr.append(line.mId);
        resultStr.append(HISTORY_CITY_SEPARATOR);
        resultStr.append(station.mId);

        // The entry is captured before the separator is appended, so the duplicate check compares
        // bare entries.
        String entry = resultStr.toString();
        resultStr.append(HISTORY_SEPARATOR);

        // Keeps at most 8 older entries, so a subway save leaves at most 9 entries in total.
        int minLength = Math.min(MAX_HISTORY_RECORD_NUMBER - 2, existStrs.length);
        for (int i = 0; i < minLength; i++) {
            if (!existStrs[i].equals(entry)) {
                resultStr.append(existStrs[i] + HISTORY_SEPARATOR);
            }
        }

        Editor editor = sp.edit();
        editor.putString(KEY_HISTORY_KEYWORD, resultStr.toString()).commit();
    }

    /**
     * Entries are returned newest first; String.split drops trailing empty strings, but an empty
     * store still yields one empty element.
     */
    public static String[] getHistoryRecord(Context context) {
        final SharedPreferences sp = context.getSharedPreferences(SP_HISTORY_RECORD,
                Context.MODE_PRIVATE);
        return sp.getString(KEY_HISTORY_KEYWORD, "").split(HISTORY_SEPARATOR);
    }

    /**
     * Flag in SP_APP_SETTING; false when it was never saved.
     */
    public static void saveClearPicStatus(Context context, boolean statusFlag){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_CLEAR_PIC, statusFlag).commit();
    }

    public static boolean getClearPicStatus(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_APP_SETTING,
                Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_CLEAR_PIC, false);
    }

    /**
     * Stored apart from the contact text, so callers must set both keys themselves.
     */
    public static boolean getHasContactInfo(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_CONTACTINFO,
                Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_HAS_CONTACTINFO, false);
    }
    public static void setHasContactInfo(Context context, boolean statusFlag){
        final SharedPreferences sp = context.getSharedPreferences(SP_CONTACTINFO,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_HAS_CONTACTINFO, statusFlag).commit();
    }
    /**
     * Returns null, not "", when no contact info was saved.
     */
    public static String getContactInfo(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_CONTACTINFO,
                Context.MODE_PRIVATE);
        return sp.getString(KEY_CONTACTINFO, null);
    }

    public static void setContactInfo(Context context, String content) {
        final SharedPreferences sp = context.getSharedPreferences(SP_CONTACTINFO,
                Context.MODE_PRIVATE);
        sp.edit().putString(KEY_CONTACTINFO, content).commit();
    }

    /**
     * Returns the raw joined string, or null when no alert was ever stored.
     */
    public static String getAppAlert(Context context){
        final SharedPreferences sp = context.getSharedPreferences(SP_APPALERT,
                Context.MODE_PRIVATE);
        return sp.getString(KEY_ENTRIES, null);
    }

    /**
     * Null covers both a missing value and one that is empty or only whitespace, such as the ""
     * saveAppAlert writes when no alerts remain.
     */
    public static String[] getAppAlertAsEntries(Context context){
        String str = getAppAlert(context);
        if(str == null || str.trim().length() == 0){
            return null;
        }
        return str.split(ENTRY_SEPARATOR);
    }

    /**
     * Appends to the end of the list; the first add stores the alert alone, with no separator in
     * front.
     */
    public static void addAppAlert(Context context, String alert){
        final SharedPreferences sp = context.getSharedPreferences(SP_APPALERT,
                Context.MODE_PRIVATE);

        String str = sp.getString(KEY_ENTRIES, null);
        if(str == null){
            sp.edit().putString(KEY_ENTRIES, alert).commit();
        }else{
            sp.edit().putString(KEY_ENTRIES, str + ENTRY_SEPARATOR + alert).commit();
        }
    }

    /**
     * Overwrites the whole list with alerts from startIndex on; for example, alerts [a, b, c] with
     * startIndex 1 store "b#<#c". A startIndex at or past the end stores "".
     */
    public static void saveAppAlert(Context context, String[] alerts, int startIndex){
        final SharedPreferences sp = context.getSharedPreferences(SP_APPALERT,
                Context.MODE_PRIVATE);

        String str = "";
        // A separator goes before every entry except the first one kept, so no leading or trailing
        // separator is written.
        for(int i = startIndex; i < alerts.length; i++){
            if(i > startIndex){
                str += ENTRY_SEPARATOR;
            }
            str+=alerts[i];
        }

        sp.edit().putString(KEY_ENTRIES, str).commit();
    }

    /**
     * The four corner coordinates are stored as text made by string concatenation, to be read back
     * with Double.parseDouble.
     */
    public static void saveItemizeCondition(Context context, ItemizeCondition condition){
        final SharedPreferences sp = context.getSharedPreferences(SP_ITEMIZE_CONDITION,
                Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putString(KEY_CITY, condition.mCity);

        editor.putString(KEY_TITLE, condition.mTitle);
        editor.putString(KEY_Q, condition.mQ);

        editor.putLong(KEY_LOW_TIME, condition.mLowTime);

        editor.putString(KEY_LAT_LT, "" + condition.mLtLat);
        editor.putString(KEY_LON_LT, "" + condition.mLtLon);
        editor.putString(KEY_LAT_RB, "" + condition.mRbLat);
        editor.putString(KEY_LON_RB, "" + condition.mRbLon);

        editor.commit();
    }

    /**
     * When nothing is saved, strings default to "", mLowTime to -1 and each corner to 0.0.
     */
    public static ItemizeCondition loadItemizeCondition(Context context){
        ItemizeCondition condition = new ItemizeCondition();
        final SharedPreferences sp = context.getSharedPreferences(SP_ITEMIZE_CONDITION,
                Context.MODE_PRIVATE);
        condition.mCity = sp.getString(KEY_CITY, "");
        condition.mTitle = sp.getString(KEY_TITLE, "");
        condition.mQ = sp.getString(KEY_Q, "");

        condition.mLowTime = sp.getLong(KEY_LOW_TIME, -1);

        condition.mLtLat = Double.parseDouble(sp.getString(KEY_LAT_LT, "0"));
        condition.mLtLon = Double.parseDouble(sp.getString(KEY_LON_LT, "0"));
        condition.mRbLat = Double.parseDouble(sp.getString(KEY_LAT_RB, "0"));
        condition.mRbLon = Double.parseDouble(sp.getString(KEY_LON_RB, "0"));

        return condition;
    }
    
    /**
     * Start time of the current locating run, used only to log elapsed milliseconds in the
     * callbacks; it is reset on each startLocating call.
     */
    static long mLocateTm = System.currentTimeMillis();
    
    
    /**
     * Does nothing unless the network is available and no city has been located yet; otherwise it
     * registers a new listener with the shared MyLocationManager on every call.
     */
    public static void startLocating(final Context context) {
        mLocateTm = System.currentTimeMillis();
        if (NetworkUtils.isNetworkAvailable(context)
                && (mLocatedCityName == null || mLocatedCityName.length() <= 0)) {
            MyLocationManager manager = MyLocationManager.getInstance(context);
            manager.registerListener(new MyLocationListener() {

                @Override
                public void onLocationChanged(double lat, double lon, boolean success) {
                    long t1 = System.currentTimeMillis();
                    Log.d("Rent", "pre locating time: " + (t1 - mLocateTm));
                    if (success) {
                        // Marks a successful fix and keeps the raw coordinates before the second
                        // lookup runs, so hasLocated and getMyLocationLat reflect this fix even if
                        // the later steps fail.
                        mLocatingFlag = true;
                        mMyLocationLat = lat;
                        mMyLocationLon = lon;
                        // Called with coordinates converted by GetMarsLocationThread; only a
                        // successful conversion goes on to the address lookup.
                        GetMarsLocationListener l = new GetMarsLocationListener() {

                            @Override
                            public void marsLocationObtained(double lat, double lon, boolean success) {
                                long t2 = System.currentTimeMillis();
                                Log.d("Rent", "mars locating time: " + (t2 - mLocateTm));
                                if (success) {
                                    PreferenceUtils.addressFromLocation(lat, lon);
                                }
                            }

                        };

                        // Runs the conversion on a new thread and delivers the result through
                        // GetMarsLocationHandler, which passes it to the listener above.
                        GetMarsLocationThread thread = new GetMarsLocationThread(
                                House.APPCONTEXT, new GetMarsLocationHandler(l), lat, lon);
                        thread.start();
                    }
                }
            });
        }
    }
    
    /**
     * Final step of the chain begun by startLocating: it resolves an address for the given point
     * and stores the city name only when that name passes the check below.
     */
    static void addressFromLocation(final double lat, final double lon) {


        // Checks the network again because this step runs after the earlier asynchronous lookups.
        if (NetworkUtils.isNetworkAvailable(House.getAppContext())) {

            AddressFromLocationListener l = new AddressFromLocationListener() {

                @Override
                public void addressObtained(String city, String address, boolean success) {
                    Log.d("Rent", "address from location " + city);
                    long tm = System.currentTimeMillis();
                    Log.d("Rent", "locating time: " + (tm - mLocateTm));
                    // A failed lookup, a null city or an empty city leaves mLocatedCityName
                    // unchanged.
                    if (success && city != null && city.length() != 0) {
                        boolean allChinese = true;

                        // a character with a non-zero high byte is taken as Chinese
                        for (int i = 0; i < city.length(); i++) {
                            char ch = city.charAt(i);
                            // The cast to short is sign-extended when it is masked, but the 0xff00
                            // mask keeps only the high byte, so the result lies between 0 and
                            // 0xff.
                            short chint = (short) ch;
                            // For example, 0x0041 gives 0 and rejects the whole name, while 0x4E2D
                            // gives 0x4E and passes.
                            if (((0xff00 & chint) >> 8) <= 0) {
                                allChinese = false;
                                break;
                            }
                        }

                        // Only a name with every character passing is stored, which also stops
                        // startLocating from running again.
                        if (allChinese) {
                            setLocatedCityName(city);
                        }
                    }

                }

            };

            // Wraps the coordinates in a MapPoint because AddressFromLocationThread takes a center
            // point.
            MapPoint center = new MapPoint();
            center.lat = lat;
            center.lon = lon;

            AddressFromLocationThread thread = new AddressFromLocationThread(
                    House.APPCONTEXT, new AddressFromLocationHandler(l), center);
            thread.start();

        }
    }
    
    
    /**
     * Lets callers set or clear the flag that the location callback sets to true.
     */
    public static void setLocated(boolean flag){
        mLocatingFlag = flag;
    }
    
    public static boolean hasLocated(){
        return mLocatingFlag;
    }
    
    /**
     * Overwrites the coordinates kept from the last fix; they are held only in memory.
     */
    public static void setMyLocation(double lat, double lon){
        mMyLocationLat = lat;
        mMyLocationLon = lon;
    }
    
    public static double getMyLocationLat(){
        return mMyLocationLat;
    }
    
    public static double getMyLocationLon(){
        return mMyLocationLon;
    }

    /**
     * Stays null until addressFromLocation or setLocatedCityName stores a name; while it is null
     * or empty, startLocating keeps registering listeners.
     */
    private static String mLocatedCityName = null;
    
    public static String getLocatedCityName(){
        return mLocatedCityName;
    }
    
    /**
     * Setting null or "" here lets startLocating run again on its next call.
     */
    public static void setLocatedCityName(String name){
        mLocatedCityName = name;
    }
    
    /**
     * Returns 0 when no version was saved.
     */
    public static int getPcdzVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PCDZ_VERSION, 0);
    }
    
    /**
     * Writes to the same default preferences file that getPcdzVersion reads.
     */
    public static void savePcdzVersion(Context context, int version) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(PreferenceUtils.KEY_PCDZ_VERSION, version).commit();
    }
}
