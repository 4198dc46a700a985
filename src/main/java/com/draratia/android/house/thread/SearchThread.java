/*
 * Builds one house-search request URL per instance from a HouseFilter, a city, paging values and,
 * in some constructors, a map bounding box, keyword and time floor; when run, it fetches that URL
 * and posts the raw JSON to a Handler. Each constructor appends query fragments to a StringBuilder
 * and leaves the offset, the city and sometimes the group or coordinate placeholders as format
 * specifiers. A single String.format at the end fills those placeholders in order. run() passes
 * mUrl to the base class and accepts the reply only when its "message" is "success". The resulting
 * Message carries the body plus the result type, time floor and city chosen at construction.
 */
package com.draratia.android.house.thread;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.house.House;
import com.draratia.android.house.data.HouseFilter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此后台服务,从网站获取信息并发送给主线程.
 */
public class SearchThread extends AbstractThread {
    /**
     * Values of the sort argument of the first constructor: SORT_TIME, SORT_PRICE_ASC and
     * SORT_PRICE_DESC add sort=0, 1 and 2 in that order, and SORT_DEFAULT adds nothing.
     */
    public static final int SORT_DEFAULT     = 0;
    public static final int SORT_TIME        = 1;
    public static final int SORT_PRICE_ASC   = 2;
    public static final int SORT_PRICE_DESC  = 3;

    /**
     * Values compared with filter.mTime: the two non-default values set time_lower to now minus 7
     * or 3 days in seconds, and any other value adds no time range unless a caller time is given.
     */
    public static final int TIME_DEFAULT     = 0;
    public static final int TIME_WITHIN_7_DAYS     = 1;
    public static final int TIME_WITHIN_3_DAYS     = 2;

    /**
     * Compared with filter.mImage; only IMAGE_HAS_IMAGES adds pic_type=1.
     */
    public static final int IMAGE_DEFAULT     = 0;
    public static final int IMAGE_HAS_IMAGES     = 1;
    /**
     * Floor values are sent as their own number in floor_type; FLOOR_TYPE_DEFAULT, like -1, sends
     * nothing.
     */
    public static final int FLOOR_TYPE_DEFAULT = 0;
    public static final int FLOOR_TYPE_1     = 1;
    public static final int FLOOR_TYPE_LOW     = 2;
    public static final int FLOOR_TYPE_MIDDLE     = 3;
    public static final int FLOOR_TYPE_HIGH     = 4;
    public static final int FLOOR_TYPE_CEIL     = 5;

    /**
     * Set by the two bounding-box constructors and left null by the first, so the "city" extra of
     * the first constructor's Message is null.
     */
    private String mCity;
    private final String mUrl;
    private final int mResultType; // 0 有地图， 1 有列表
    private final long mTime;//请求的数据在这个时间之后的, -1 表示未指定

    /**
     * Constructor
     * 
     * @param handler  用于向UI界面发送message
     * @param groupId  分组id
     * @param pageNum  偏移量
     * @param count    未使用
     * @param filter   过滤器
     * @param city     搜索的城市
     * @param sort     排序方式
     */
    public SearchThread(Handler handler, long groupId, int pageNum, int count, HouseFilter filter,
            String city, int sort) {
        // The count argument is never read; no count is sent here, while the other constructors
        // fix it at 40 or 20.
        super(House.APPCONTEXT, handler);
        mResultType = 1;
        mTime = -1;
        // The group_id, offset and city specifiers stay in the text until the final format, which
        // fills them in that order.
        String base = "http://api.listing.example/core/1/search?channel=house&group_id=%d&offset=%d&city=%s";
        String priceLower = "&price_lower=%d";
        String priceHigh = "&price_upper=%d";
        String agencyType = "&agency_type=%d";
        String room = "&room_number=%d";
        StringBuilder url = new StringBuilder(base);


        // Each filter field uses -1 for "not set", and its parameter is then omitted.
        if (filter.mPriceLow != -1) {
            url.append(String.format(priceLower, filter.mPriceLow));
        }

        if (filter.mPriceHight != -1) {
            url.append(String.format(priceHigh, filter.mPriceHight));
        }

        // agency_type is sent only when exactly one of the two flags is true; when both flags are
        // true or both are false, nothing is sent.
        if (filter.mIsAgency && !filter.mIsPersonal) {
            url.append(String.format(agencyType, House.ATTRIBUTE_AGENCY));
        }

        if (!filter.mIsAgency && filter.mIsPersonal) {
            url.append(String.format(agencyType, House.ATTRIBUTE_PERSONAL));
        }

        if (filter.mRoomNumber != -1) {
            url.append(String.format(room, filter.mRoomNumber));
        }

        if (filter.mAreaLow != -1) {
            url.append("&area_lower=" + filter.mAreaLow);
        }

        if (filter.mAreaHight != -1) {
            url.append("&area_upper=" + filter.mAreaHight);
        }

        // A sort value outside the four constants also adds nothing.
        if (sort != SORT_DEFAULT) {
            if (sort == SORT_TIME)
                url.append("&sort=0");
            else if (sort == SORT_PRICE_ASC)
                url.append("&sort=1");
            else if (sort == SORT_PRICE_DESC)
                url.append("&sort=2");
        }

        // time_upper is fixed at the current Unix time in seconds when the object is built, not
        // when run() executes, and time_lower is filled at once. For 7 days, time_lower is now
        // minus 604800; with now at 1000000 it is 395200.
        String time = "&time_upper=" + System.currentTimeMillis()/1000 +"&time_lower=%s";
        if (filter.mTime == TIME_WITHIN_7_DAYS) {
            long timeLow = System.currentTimeMillis()/1000 - 3600*24*7; // 7 days
            url.append(String.format(time, timeLow+""));
        } else if (filter.mTime == TIME_WITHIN_3_DAYS) {
            long timeLow = System.currentTimeMillis()/1000 - 3600*24*3; // 3 days
            url.append(String.format(time, timeLow+""));
        }

        if (filter.mImage == IMAGE_HAS_IMAGES) {
            url.append("&pic_type=1");
        }

        // The two checks together skip both -1 and 0, so any other value is sent as is.
        if (filter.mFloor != -1) {
            if (filter.mFloor != FLOOR_TYPE_DEFAULT) {
                url.append("&floor_type=" + filter.mFloor);
            }
        }

        // The order must match group_id, offset and city in base.
        Object[] param = new Object[]{
                Long.valueOf(groupId),
                Integer.valueOf(pageNum),
                city,
         };
        mUrl = String.format(url.toString(), param);
        // Logs the final URL at error level on every construction.
        Log.e("1 search url", mUrl);
    }


    /**
     * Constructor of SearchTask
     * 
     * @param latLow   结果在这个纬度之上的
     * @param lngLow   结果在这个经度之上的
     * @param latHigh  结果在这个纬度之下的
     * @param lngHigh  结果在这个经度之下的
     * @param city     搜索的城市
     * @param index    页数
     * @param filter   过滤器
     * @param time     上一个的请求的数据在这个时间之后的
     * @param context  上下文
     * @param key      搜索的关键词
     */
    public SearchThread(Handler handler, double latLow, double lngLow, double latHigh,
            double lngHigh, String city, int index, HouseFilter filter, long time, Context context, String key) {
        super(House.APPCONTEXT, handler);
        mResultType = 1;
        // A time other than -1 overrides the filter's day range and is also returned as low_time
        // in the result Message.
        mTime = time;
        mCity = city;

        // Only offset and city remain as specifiers in base; sort=0 and count=40 are fixed here.
        String base = "http://api.listing.example/core/1/item_search?sort=0&channel=house&offset=%d&count=40&city=%s";

        StringBuilder url = new StringBuilder(base);

        String priceLower = "&price_lower=%d";
        String priceHigh = "&price_upper=%d";
        String agencyType = "&agency_type=%d";
        String room = "&room_number=%d";

        if (filter.mPriceLow != -1) {
            url.append(String.format(priceLower, filter.mPriceLow));
        }

        if (filter.mPriceHight != -1) {
            url.append(String.format(priceHigh, filter.mPriceHight));
        }

        if (filter.mIsAgency && !filter.mIsPersonal) {
            url.append(String.format(agencyType, House.ATTRIBUTE_AGENCY));
        }

        if (!filter.mIsAgency && filter.mIsPersonal) {
            url.append(String.format(agencyType, House.ATTRIBUTE_PERSONAL));
        }

        if (filter.mRoomNumber != -1) {
            url.append(String.format(room, filter.mRoomNumber));
        }

        if (filter.mAreaLow != -1) {
            url.append("&area_lower=" + filter.mAreaLow);
        }

        if (filter.mAreaHight != -1) {
            url.append("&area_upper=" + filter.mAreaHight);
        }

        String timeUpper = "&time_upper=" + System.currentTimeMillis()/1000 +"&time_lower=%s";
        // The caller's time takes priority: when it is not -1, filter.mTime is ignored and time
        // becomes time_lower directly.
        if (time != -1) {
            url.append(String.format(timeUpper, time+""));
        } else if (filter.mTime == TIME_WITHIN_7_DAYS) {
            long timeLow = System.currentTimeMillis()/1000 - 3600*24*7; // 7 days
            url.append(String.format(timeUpper, timeLow+""));
        } else if (filter.mTime == TIME_WITHIN_3_DAYS) {
            long timeLow = System.currentTimeMillis()/1000 - 3600*24*3; // 3 days
            url.append(String.format(timeUpper, timeLow+""));
        }

        if (filter.mImage == IMAGE_HAS_IMAGES) {
            url.append("&pic_type=1");
        }

        if (filter.mFloor != -1) {
            if (filter.mFloor != FLOOR_TYPE_DEFAULT) {
                url.append("&floor_type=" + filter.mFloor);
            }
        }

        // The device, app name and platform parameters are added only when a Context is given.
        if (context != null) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imeistring = tm.getDeviceId();
            url.append( "&uuid=" + imeistring);//uuid

            String appID = House.APPCONTEXT.getAppName();
            url.append( "&app_name="+ appID);//app_name

            url.append( "&platform=0");//platform
        }

        // The keyword is sent percent-encoded, its % doubled for the format below.
        if (key != null && key.length() > 0) {
            // For the key "a b", Uri.encode gives a%20b, which becomes a%%20b here and a%20b again
            // after the final format.
            url.append("&q=" + Uri.encode(key).replace("%", "%%"));
        }
        String latlng = "&latitude_lower=%d&longitude_lower=%d&latitude_upper=%d&longitude_upper=%d";
        // The bounding box is appended only when all four values are positive; otherwise the query
        // carries no coordinates.
        if (latLow > 0 && lngLow > 0 && latHigh > 0 && lngHigh > 0) {
            // Degrees are scaled by 100000 and truncated toward zero, so 39.912345 becomes
            // 3991234.
            int lowLat = (int)(latLow * 100000);
            int lowLon = (int)(lngLow * 100000);
            int highLat = (int)(latHigh * 100000);
            int highLon = (int)(lngHigh * 100000);
            // Swapping keeps each lower bound no greater than its upper bound, whatever order the
            // caller passed the corners in.
            if (lowLat > highLat) {
                int t = lowLat;
                lowLat = highLat;
                highLat = t;
            }
            if (lowLon > highLon) {
                int t = lowLon;
                lowLon = highLon;
                highLon = t;
            }

            // latlng has only four specifiers, so String.format ignores the trailing index and
            // city; the numbers are written into url at once.
            Object[] param = new Object[]{
                    Integer.valueOf(lowLat),
                    Integer.valueOf(lowLon),
                    Integer.valueOf(highLat),
                    Integer.valueOf(highLon),
                    Integer.valueOf(index),
                    city,
             };
            url.append(String.format(latlng, param));
        }


        // Fills the offset and city specifiers of base and turns each %% from the keyword back
        // into a single %.
        Object[] param = new Object[]{
                Integer.valueOf(index),
                city,
         };

        mUrl = String.format(url.toString(), param);

    }
    /**
     * Constructor of SearchTask
     * 
     * @param latLow     结果在这个纬度之上的
     * @param lngLow     结果在这个经度之上的
     * @param latHigh    结果在这个纬度之下的
     * @param lngHigh    结果在这个经度之下的
     * @param city       搜索的城市
     * @param index      页数
     * @param filter     过滤器
     * @param time       上一个的请求的数据在这个时间之后的
     * @param context    上下文
     * @param numberOnly true表示只请求结果总数
     * @param key        搜索的关键词
     */
    public SearchThread(Handler handler, double latLow, double lngLow, double latHigh,
            double lngHigh, String city, int index, HouseFilter filter, long time, Context context, boolean numberOnly, String key) {
        super(House.APPCONTEXT, handler);
        // Only this constructor sets a result type of 0; the other two set 1.
        this.mResultType=0;
        mTime = time;
        mCity = city;

        // Here the four coordinates come before offset and city, so the final argument array must
        // list them first; count is fixed at 20.
        String base = "http://api.listing.example/core/1/search?" +
                "channel=house&latitude_lower=%d&longitude_lower=%d&latitude_upper=%d&longitude_upper=%d&offset=%d&count=20&city=%s";

        String priceLower = "&price_lower=%d";
        String priceHigh = "&price_upper=%d";
        String agencyType = "&agency_type=%d";
        String room = "&room_number=%d";
        String timeUpper = "&time_upper=" + System.currentTimeMillis()/1000 +"&time_lower=%s";
        StringBuilder url = new StringBuilder(base);
        if (filter.mPriceLow != -1) {
            url.append(String.format(priceLower, filter.mPriceLow));
        }

        if (filter.mPriceHight != -1) {
            url.append(String.format(priceHigh, filter.mPriceHight));
        }

        if (filter.mIsAgency && !filter.mIsPersonal) {
            url.append(String.format(agencyType, House.ATTRIBUTE_AGENCY));
        }

        if (!filter.mIsAgency && filter.mIsPersonal) {
            url.append(String.format(agencyType, House.ATTRIBUTE_PERSONAL));
        }

        if (filter.mRoomNumber != -1) {
            url.append(String.format(room, filter.mRoomNumber));
        }

        if (-1 != time) {
            url.append(String.format(timeUpper, time+""));
        } else if (filter.mTime == TIME_WITHIN_7_DAYS) {
            long timeLow = System.currentTimeMillis()/1000 - 3600*24*7; // 7 days
            url.append(String.format(timeUpper, timeLow+""));
        } else if (filter.mTime == TIME_WITHIN_3_DAYS) {
            long timeLow = System.currentTimeMillis()/1000 - 3600*24*3; // 3 days
            url.append(String.format(timeUpper, timeLow+""));
        }

        if (filter.mImage == IMAGE_HAS_IMAGES) {
            url.append("&pic_type=1");
        }

        if (filter.mFloor != -1) {
            if (filter.mFloor != FLOOR_TYPE_DEFAULT) {
                url.append("&floor_type=" + filter.mFloor);
            }
        }

        // Adds total_number_only=true to an otherwise identical query.
        if (numberOnly) {
            url.append("&total_number_only=true");
        }

        // The keyword is sent percent-encoded, its % doubled for the format below.
        if (key != null && key.length() > 0) {
            url.append("&q=" + Uri.encode(key).replace("%", "%%"));
        }

        if (filter.mAreaLow != -1) {
            url.append("&area_lower=" + filter.mAreaLow);
        }

        if (filter.mAreaHight != -1) {
            url.append("&area_upper=" + filter.mAreaHight);
        }

        if (context != null) {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            String imeistring = tm.getDeviceId();
            url.append( "&uuid=" + imeistring);//uuid

            String appID = House.APPCONTEXT.getAppName();
            url.append( "&app_name="+ appID);//app_name

            url.append( "&platform=0");//platform
        }

        // Unlike the list constructor, this one always sends the box, even for zero or negative
        // coordinates; the scaling is the same, so 116.5 becomes 11650000.
        int lowLat = (int)(latLow * 100000);
        int lowLon = (int)(lngLow * 100000);
        int highLat = (int)(latHigh * 100000);
        int highLon = (int)(lngHigh * 100000);
        if (lowLat > highLat) {
            int t = lowLat;
            lowLat = highLat;
            highLat = t;
        }
        if (lowLon > highLon) {
            int t = lowLon;
            lowLon = highLon;
            highLon = t;
        }

        // The order matches base: the four coordinates, then offset, then city.
        Object[] param = new Object[]{
                Integer.valueOf(lowLat),
                Integer.valueOf(lowLon),
                Integer.valueOf(highLat),
                Integer.valueOf(highLon),
                Integer.valueOf(index),
                city,
         };
        mUrl = String.format(url.toString(), param);

        // Logs the final URL at error level on every construction.
        Log.e("search url", mUrl);
    }
    /**
     * {@inheritDoc}
     */
    public void run() {
        // Failure is sent as WHAT_ERROR. A successful Message keeps the default what of 0.
        super.setUrl(mUrl);
        House.MyLog("SearchThread.run()", "Url=" + mUrl);
        try {
            // The body is checked and then forwarded unparsed under "data", so the receiver does
            // its own parsing.
            String ret = executeGet();
            // isSuccessful throws on a body that is not JSON or has no "message". The catch turns
            // that into the same WHAT_ERROR message.
            if (isSuccessful(ret)) {
                mHandler.sendMessage(getMessageByContent(ret));
            } else {
                mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
        }
    }

    /**
     * 获取 Handler
     */
    public Handler getHandler() {
        // Returns the Handler given to the constructor, which receives every result and error
        // posted by run().
        return mHandler;
    }

    /**
     * 根据获取的JSON数据，创建Message
     */
    @Override
    protected Message getMessageByContent(String content) {

        // Keys for the receiver: data is the raw JSON, result_type is 0 or 1 depending on the
        // constructor, low_time is the time argument or -1, and city is null after the first
        // constructor.
        Bundle bundle = new Bundle();
        bundle.putString("data", content);
        bundle.putInt("result_type", mResultType);
        bundle.putLong("low_time", mTime);
        bundle.putString("city", mCity);
        Message msg = new Message();
        msg.setData(bundle);
        return msg;
    }

    @Override
    protected boolean isSuccessful(String content) throws JSONException {

        // A null body returns false, and only the exact lowercase "success" counts, so "Success"
        // returns false.
        if (content != null) {
            JSONObject obj = new JSONObject(content);
            String message = obj.getString("message");
            if ("success".equals(message)) {
                return true;
            }
        }

        return false;
    }
}
