/*
 * Turns the result of a background location request, delivered as an Android Message, into one
 * GoogleJSonLocationListener callback tagged SOURCE_CELL. A message whose what is HANDLER_ERROR,
 * or whose data cannot be parsed, becomes a failed result. Otherwise the coordinates and accuracy
 * are read from a JSON string stored in the message bundle.
 */
package com.draratia.android.common.location;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

/**
 * 在线程中进行数据获取的Handler类，通知调用者结果
 * 
 */
public class GoogleJsonLocationHandler extends Handler {
    /**
     * Receives every result; MyLocationManager passes itself here.
     */
    private GoogleJSonLocationListener mListener;
    public GoogleJsonLocationHandler(GoogleJSonLocationListener l) {
        mListener = l;
    }
    
    /*
     * @see android.os.Handler#handleMessage(android.os.Message)
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        
        // A failure is reported with zero coordinates and source SOURCE_CELL, so
        // MyLocationManager treats it as a finished cell attempt.
        if (msg.what == LocationConstant.HANDLER_ERROR) {
            mListener.locationObtained(0.0f, 0.0f, 0.0f, false, LocationConstant.SOURCE_CELL);
        } else {
            try {
                Bundle bundle = msg.getData();
                String content = bundle.getString(LocationConstant.HANDLER_DATA_KEY);

                //解析json数据获取定位结果，并通知调用者
                JSONObject jsonObject = new JSONObject(content);
                // Expected shape is {"location":{"latitude":..,"longitude":..,"accuracy":..}}; a
                // missing key or malformed JSON throws and lands in the catch below.
                JSONObject jsonData = jsonObject.getJSONObject(LocationConstant.JSON_LOCATION_KEY);
                double lat, lon, acc;
                lat = jsonData.getDouble(LocationConstant.JSON_LATITUDE_KEY);
                lon = jsonData.getDouble(LocationConstant.JSON_LONGITUDE_KEY);
                acc = jsonData.getDouble(LocationConstant.JSON_ACCURACY_KEY);

                mListener.locationObtained(lat, lon, acc, true, LocationConstant.SOURCE_CELL);
            } catch (Exception e) {
                mListener.locationObtained(0.0f, 0.0f, 0.0f, false, LocationConstant.SOURCE_CELL);
            }
        }
    }
}
