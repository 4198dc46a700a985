/*
 * Turns a worker's reply message into a city and address for the listener on the Handler's thread.
 * An error message, or a reply whose JSON lacks any required level, reaches the listener as nulls
 * with false; a parsed reply reaches it as city, address and true.
 */
package com.draratia.android.common.location.address;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.location.MyLocationConstant;
import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONObject;

/**
 * Reads the reverse geocoder's reply: the city is the Locality's name, the address the district
 * and street below it, or the Placemark's whole address when those are missing.
 */
public class AddressFromLocationHandler extends Handler {

  private AddressFromLocationListener mListener;

  public AddressFromLocationHandler(AddressFromLocationListener listener) {
    mListener = listener;
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    // An error message carries no reply to parse, so the listener hears of the failure at once.
    if (msg.what == ThreadConstants.WHAT_ERROR) {
      mListener.addressObtained(null, null, false);
      return;
    }
    try {
      Bundle bundle = msg.getData();
      // Only the first placemark is read; getJSONArray and getJSONObject throw on a missing key,
      // which lands in the catch below.
      JSONObject placemark = new JSONObject(bundle.getString(ThreadConstants.HANDLER_DATA))
          .getJSONArray(MyLocationConstant.JSON_PLACEMARK_KEY).getJSONObject(0);
      JSONObject locality = placemark.getJSONObject(MyLocationConstant.JSON_ADDRESSDETAILS_KEY)
          .getJSONObject(MyLocationConstant.JSON_COUNTRY_KEY)
          .getJSONObject(MyLocationConstant.JSON_ADMINISTRATIVEAREA_KEY)
          .getJSONObject(MyLocationConstant.JSON_LOCALITY_KEY);
      String city = locality.getString(MyLocationConstant.JSON_LOCALITYNAME_KEY);
      String address = placemark.optString("address");
      JSONObject dependent = locality.optJSONObject(MyLocationConstant.JSON_DEPENDENTLOCALITY_KEY);
      if (dependent != null) {
        // The district replaces the placemark address and the street is appended without a
        // separator, so district "A" and street "B" give "AB".
        address = dependent.optString(MyLocationConstant.JSON_DEPENDENTLOCALITYNAME_KEY);
        JSONObject thoroughfare = dependent.optJSONObject(MyLocationConstant.JSON_THOROUGHFARE_KEY);
        if (thoroughfare != null) {
          address += thoroughfare.optString(MyLocationConstant.JSON_THOROUGHFARENAME_KEY);
        }
      }
      mListener.addressObtained(city, address, true);
    } catch (Exception e) {
      mListener.addressObtained(null, null, false);
    }
  }

}
