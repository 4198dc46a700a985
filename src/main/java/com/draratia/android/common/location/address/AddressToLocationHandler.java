/*
 * Turns the raw geocoding response posted by AddressToLocationThread into coordinates for the
 * listener. It takes the first placemark's point coordinates. Error messages, malformed JSON and
 * missing keys all report (0, 0, false).
 */
package com.draratia.android.common.location.address;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.location.MyLocationConstant;
import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressToLocationHandler extends Handler {

  private AddressToLocationListener mListener;

  public AddressToLocationHandler(AddressToLocationListener listener) {
    mListener = listener;
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    if (msg.what == ThreadConstants.WHAT_ERROR)
      mListener.locationObtained(0, 0, false);
    else {
      Bundle bundle = msg.getData();
      String str = bundle.getString(ThreadConstants.HANDLER_DATA);
      try {
        JSONObject jsonObject = new JSONObject(str);
        JSONArray jsonArray = jsonObject.getJSONArray(MyLocationConstant.JSON_PLACEMARK_KEY)
            .getJSONObject(0).getJSONObject(MyLocationConstant.JSON_POINT_KEY)
            .getJSONArray(MyLocationConstant.JSON_COORDINATES_KEY);
        // The coordinates array is ordered longitude first, so [116.4, 39.9, 0] reports latitude
        // 39.9 and longitude 116.4.
        mListener.locationObtained(jsonArray.getDouble(1), jsonArray
            .getDouble(0), true);

      } catch (Exception e) {
        mListener.locationObtained(0, 0, false);
      }
    }
  }

}
