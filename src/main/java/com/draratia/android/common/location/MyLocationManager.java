/*
 * Runs two location sources at once for registered listeners, with a TimerThread as a deadline.
 * The first source is a cell-and-wifi request sent on a background thread, whose reply returns
 * through GoogleJsonLocationHandler. The second is an Android LocationManager provider. Both
 * sources and the timer report through locationObtained, which fires the listeners and, for
 * provider or timeout results, stops the run. mCellLocated and mProviderLocated are true while a
 * source is idle, so a run starts only when both are true. stopLocation removes updates, cancels
 * the timer, clears listeners and resets both flags.
 */
package com.draratia.android.common.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.draratia.android.common.thread.TimerHandler;
import com.draratia.android.common.thread.TimerListener;
import com.draratia.android.common.thread.TimerThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定位管理类，使用Google location services的基站和wifi数据做定位，
 * 同时使用provider定位
 * 
 * 注意：使用时请在Activity.onBackPressed()中调用{@link #stopLocation()}，避免内存泄漏。
 * 
 */
public class MyLocationManager implements
        GoogleJSonLocationListener, LocationListener {
    
    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static MyLocationManager instance;
    /**
     * Static and overwritten on every getInstance call, so system services are looked up through
     * the most recently passed context.
     */
    private static Context mContext;
    private LocationManager mLocationManager;
       
    private static String TAG = "MyLocationManager";
    /**
     * Listeners of the current run; stopLocation clears them, so a listener must register again
     * for a later run.
     */
    private List<MyLocationListener> mListeners = new ArrayList<MyLocationListener>();
    /**
     * true means the provider source is not running; startProviderLocation sets it false and only
     * stopLocation sets it back to true.
     */
    private boolean mProviderLocated = true;
    /**
     * true means no cell request is pending; startCellLocation sets it false and any cell result
     * sets it true.
     */
    private boolean mCellLocated = true;
    TimerThread mTimer;
    /**
     * Deadline passed to TimerThread; its unit is the one TimerThread uses.
     */
    private static final int OVERTIME = 120;
    boolean debug = false;
    
    /**
     * 工厂方法，保存一个上下文实例传入
     * @param context 上下文
     * @return MyLocationManager单例
     */
    public static MyLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyLocationManager();
        }
        mContext = context;
        return instance;
    }

    private MyLocationManager() {
    }
    
    /**
     * 注册{@link com.draratia.android.common.location.MyLocationListener}
     * 
     * 调用此方法以后，将启动定位
     * 
     * @param l 待注册的回调类
     */
    public void registerListener(MyLocationListener l) {
        // A duplicate registration returns here and starts no other run.
        synchronized (this) {
            if (mListeners.contains(l)) {
                if (debug) {
                    Log.e(TAG,  "contained");
                }
                return;
            }
            mListeners.add(l);
            if (debug) {
                Log.e(TAG, "added");
            }
        }
        
        // Both flags true means no run is active. Cell location starts first, while
        // mProviderLocated is still true, so a synchronous cell failure only marks the cell source
        // done and fires nothing.
        if (mProviderLocated && mCellLocated) {
            //google定位和provider定位同时启动
            startCellLocation();
            startProviderLocation();
    
            //最后定位计时器启动
            mTimer = new TimerThread(OVERTIME, new TimerHandler(new TimerListener() {
                @Override
                public void timeOut() {
                    if (debug) {
                        Log.e(TAG, "time out");
                    }
                    // provider定位未完成时（基站定位未完成或未成功），以上次的位置作为结果
                    if (!mProviderLocated) {
                        // The provider never answered. The last fired position, or the initial
                        // constants, is reported as a successful SOURCE_TIMEOVER result, which
                        // fires listeners and ends the run.
                        locationObtained(LocationConstant.INIT_LAT, LocationConstant.INIT_LON, 0.0, true, LocationConstant.SOURCE_TIMEOVER);
                    } else {
                        // The provider already finished, so this only releases resources.
                        stopLocation();
                    }
                }
            }));
            mTimer.start();
        } else if (mCellLocated) {
            l.onLocationChanged(LocationConstant.INIT_LAT, LocationConstant.INIT_LON, true);
        }
    }
    
    /**
     * 注册Provider（如果支持），并开始定位
     * 
     * 注意：使用本类请在主Activity的onBackPressed()中调用{@link MyLocationManager#stopLocation()}
     *      以释放内部引用，否则会导致内存泄漏
     */
    void startProviderLocation() {
        // Marks the provider as pending; if no provider is listed, the flag stays false until the
        // timer reports SOURCE_TIMEOVER.
        mProviderLocated = false;
        
        // With 1 ms and 1 m, the first fix is delivered promptly; the run stops after it anyway.
        long minTime = 1;
        float minDistance = 1;
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);  
        List<String> supportedProviders = mLocationManager.getAllProviders();
        
        if (supportedProviders != null) {
            
            boolean hasGot = false;
            int length = supportedProviders.size();
            
            //优先选择网络定位
            for (int i = 0; i < length; i++) {
                if (LocationManager.NETWORK_PROVIDER.equals(supportedProviders.get(i))) {
                    hasGot = true;
                    mLocationManager.requestLocationUpdates(supportedProviders.get(i), minTime, minDistance, this);
                    break;
                }
            } 
            // Without a network provider, the first listed provider is used, whichever it is.
            if (!hasGot && length > 0) {
                mLocationManager.requestLocationUpdates(supportedProviders.get(0), minTime, minDistance, this);
            }
        }
    }
    
    /**
     * 启动基于基站和wifi AP定位，并将定位结果发送到{@link GoogleJsonLocationHandler}
     * 后者通过调用{@link MyLocationManager#locationObtained(double, double, double, boolean, int)}将结果
     * 在回调类{@link MyLocationListener}中通知给调用者
     *
     */
    void startCellLocation() {
        mCellLocated = false;
        JSONArray cell = getCellJSon();
        if (cell == null) {
            // With no cell data, a failed cell result is reported right away.
            locationObtained(0.0, 0.0, 0.0, false, LocationConstant.SOURCE_CELL);
        } else {
        	// The request body holds version, host and a cell_towers array, plus wifi_towers when
        	// wifi data exists.
        	JSONObject jsonObject = createJSONObject("cell_towers", cell);
            JSONArray wifi = getWIFIJSon();
            if (wifi != null) {
                try {
                    jsonObject.put("wifi_towers", wifi);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The reply reaches locationObtained through the handler, on the looper of the thread
            // that created it, here the thread calling registerListener.
            GoogleJSonLocationThread thread = new GoogleJSonLocationThread(new GoogleJsonLocationHandler(this), jsonObject);
            thread.start();
        }
    }
    
    private JSONArray getWIFIJSon() {
    	
        JSONArray wifiArr = null;
        
        try {
            wifiArr = new JSONArray();
            WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            // With wifi off, the request is sent without wifi_towers. Only the currently connected
            // access point is ever included, by its BSSID (the access point's MAC address).
            if (!wifiMan.isWifiEnabled()) {
                // 如果wifi未打开则返回空
                return null;
            }

            WifiInfo wifiInfo = wifiMan.getConnectionInfo();
            String macAddress = wifiInfo.getBSSID();
            String strSSID = wifiInfo.getSSID();
            
            JSONObject wifiData = new JSONObject();
            wifiData.put("mac_address", macAddress);
            wifiData.put("ssid", strSSID);
            
            wifiArr.put(wifiData);
        } catch (JSONException e) {
            e.printStackTrace();
            
            return null;
        }
        
        return wifiArr;
    }
    
    /**
     * Errors from put are logged and the partly filled object is still returned.
     */
    private JSONObject createJSONObject(String type, JSONArray data) {
    	JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", "1.1.0");
            jsonObject.put("host", "maps.google.com");
            jsonObject.put(type, data);
        } catch (JSONException e) {
            Log.e(TAG, "call JSONObject's put failed", e);
        }     
        return jsonObject;
    }
    
    private JSONArray getCellJSon() {
    	
    	JSONArray cellTowerArray = null;
    	
        try {
            TelephonyManager telMan = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
    
            /*
             * CDMA网络暂不做基站定位，返回空
             */
    	    int network_type = telMan.getNetworkType();
            // On these CDMA network types every path returns null, so the cell source reports
            // failure.
            if (network_type == TelephonyManager.NETWORK_TYPE_CDMA
                    || network_type == TelephonyManager.NETWORK_TYPE_1xRTT) {
                
            	CdmaCellLocation ccLocation = (CdmaCellLocation) telMan.getCellLocation();
                if (ccLocation == null) {
                    return null;
                } else {
                    String operator = telMan.getSimOperator();
                    String current_mobile_country_code = operator.substring(0, 3);
                    if (current_mobile_country_code.equals("460")) {

                        return cellTowerArray;
                    } else {
                       
                        return cellTowerArray;
                    }
                }
            } else {
            	// Example: an operator string "12345" splits into MCC "123" and MNC "45". A string
            	// shorter than three characters throws, and the method returns null.
            	String operator = telMan.getNetworkOperator();
	            /*
	             * 前三位为MCC，其余为MNC，如果MNC,MCC的格式变化的话，
	             * 下面的截取方式一定要跟着变过来
	             */
	
	            String current_mobile_country_code = operator.substring(0, 3);
	            String current_mobile_network_code = operator.substring(3);
	
	            // The cast assumes a GSM cell location on every non-CDMA network type; a null or
	            // different type throws and is caught below, returning null.
	            GsmCellLocation gcLocation = (GsmCellLocation) telMan.getCellLocation();
	            int c_cell_id = gcLocation.getCid();
	            int c_location_area_code = gcLocation.getLac();
	
	            JSONObject cellTower = new JSONObject();
	            try {
                    cellTower.put("cell_id", c_cell_id);
                    cellTower.put("location_area_code", c_location_area_code);
                    cellTower.put("mobile_country_code", current_mobile_country_code);
                    cellTower.put("mobile_network_code", current_mobile_network_code);    
                } catch (JSONException e) {
                    Log.e(TAG, "call JSONObject's put failed", e);
                }
                cellTowerArray = new JSONArray();
                cellTowerArray.put(cellTower);
                
                // Each neighbouring cell is added with the serving cell's MCC and MNC. A null list
                // throws in the loop, and the whole array is discarded.
                List<NeighboringCellInfo> list = telMan.getNeighboringCellInfo();
                for (NeighboringCellInfo cellInfo : list) {
                    JSONObject temp_cellTower = new JSONObject();
                    try {
                        temp_cellTower.put("cell_id", cellInfo.getCid());
                        temp_cellTower.put("location_area_code", cellInfo.getLac());
                        temp_cellTower.put("mobile_country_code", current_mobile_country_code);
                        temp_cellTower.put("mobile_network_code", current_mobile_network_code);
                    } catch (JSONException e) {
                        Log.e(TAG, "call JSONObject's put failed", e);
                    }
                    cellTowerArray.put(temp_cellTower);
                }
            }
            
            return cellTowerArray;
        } catch (Exception e) {
            e.printStackTrace();
			return null;
		}
    }
    
    /**
     * 公共回调方法，在location provider或者基站定位找到地理位置后被调用，除此之外如果超时也会被调用，
     * 调用将通知指定的{@link com.draratia.android.common.location.MyLocationListener}
     * 
     * succ 表示是否定位成功
     * cellOrProvider 体现了调用来源
     */
    @Override
    public void locationObtained(double latitude, double longitude, double accuracy, boolean succ, int cellOrProvider) {
        // Cell results never call stopLocation. They count only while the provider is pending: an
        // accurate success (under 3000) is fired, and the timer is cancelled so the timeout
        // fallback cannot fire later. A failed or inaccurate result leaves the timer running.
        if (cellOrProvider == LocationConstant.SOURCE_CELL) {
            mCellLocated = true;
            if (debug)
                Log.e(TAG,  "cell located");
            if (!mProviderLocated) {
                //判断第一次定位结果的有效性
                if (succ && accuracy < 3000) {
                    fireListeners(latitude, longitude, succ);
                }
                
                //如果cell定位成功而provider定位还没有，设置timer中断，并把定位计时器设null
                if (mTimer != null && succ && accuracy < 3000) {
                    mTimer.interrupt();
                    mTimer = null;
                }
            }
        } else if (cellOrProvider == LocationConstant.SOURCE_PROVIDER || cellOrProvider == LocationConstant.SOURCE_TIMEOVER) {
            if (debug) {
                Log.e(TAG,  "provider/timer located");
            }
            // Provider and timeout results take the same lock as the listener-list update in
            // registerListener. stopLocation then empties the list, so later results of this kind
            // reach no one.
            synchronized (this) {
                if (succ) {
                    fireListeners(latitude, longitude, succ);
                }
                // 停止定位，释放资源
                stopLocation();
            }
        }
    }
    
    /**
     * 清除资源，停止定位
     */
    public void stopLocation() {
        //removeUpdates未调用requestLocationUpdates的listener则抛exception
        try {
            mLocationManager.removeUpdates(this);
        } catch (Exception e) {
            //nothing happened
        }
        
        if (mTimer != null) {
            mTimer.interrupt();
            mTimer = null;
        }
        
        // After this, a caller must register again to get further positions.
        mListeners.clear();
        
        //重置定位器标志位
        mProviderLocated = true;
        mCellLocated = true;
        if (debug)
            Log.e(TAG,  "stoped");
    }

    void fireListeners(double latitude, double longitude, boolean succ) {
        // The fired position becomes the fallback for the timeout and for listeners that register
        // after the cell result.
        LocationConstant.INIT_LAT = latitude;
        LocationConstant.INIT_LON = longitude;
        for (MyLocationListener listener : mListeners) {
           listener.onLocationChanged(latitude, longitude, succ);
        }
    }

    //=====================================================================
    //							以下实现LocationListener接口
    //=====================================================================
    @Override
    public void onLocationChanged(Location location) {
        // Provider fixes are reported as successful with accuracy 0.0, and the first one ends the
        // run.
        locationObtained(location.getLatitude(), location.getLongitude(), 0.0, true, LocationConstant.SOURCE_PROVIDER);
    }

    @Override
    public void onProviderDisabled(String provider) {
        //不做任何实现
    }

    @Override
    public void onProviderEnabled(String provider) {
        //不做任何实现
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //不做任何实现
    }
}
