/*
 * Package-private constants shared by the handler and the manager: message keys, JSON reply keys
 * and source codes. INIT_LAT and INIT_LON are mutable, because fireListeners overwrites them with
 * each fired position and the timeout falls back to them.
 */
package com.draratia.android.common.location;

/**
 * 定位及与Google json位置API相关的常数
 * 
 */
public class LocationConstant {
    static final int HANDLER_ERROR = 1;
    static final String HANDLER_DATA_KEY = "data";
    
    static final String JSON_LOCATION_KEY = "location";
    static final String JSON_LATITUDE_KEY = "latitude";
    static final String JSON_LONGITUDE_KEY = "longitude";
    static final String JSON_ACCURACY_KEY = "accuracy";
    
    static final int SOURCE_TIMEOVER = -1;
    static final int SOURCE_CELL = 0;
    static final int SOURCE_PROVIDER = 1;
    
    static double INIT_LAT = 39.920591;
    static double INIT_LON = 116.432791;
}
