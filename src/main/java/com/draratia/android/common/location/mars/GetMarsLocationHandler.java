/*
 * Parses a posted JSON reply holding a converted location and reports it to the listener on the
 * handler's thread. Both the error what-value and any parsing failure report (0.0, 0.0, false).
 */
package com.draratia.android.common.location.mars;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONObject;

public class GetMarsLocationHandler extends Handler {
  private GetMarsLocationListener mListener;
  
  public GetMarsLocationHandler(GetMarsLocationListener listener) {
    mListener = listener;
  }
  
  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    if (msg.what == ThreadConstants.WHAT_ERROR) {
      mListener.marsLocationObtained(0.0d, 0.0d, false);
    } else {
      try {
        Bundle bundle = msg.getData();
        String str = bundle.getString(ThreadConstants.HANDLER_DATA);
        JSONObject json = new JSONObject(str);
        JSONObject dataObj = json.getJSONObject(ThreadConstants.DATA);
        // Coordinates arrive as whole numbers scaled by 100000, e.g. 3990000 becomes 39.9 below.
        long lat = dataObj.getLong("latitude");
        long lon = dataObj.getLong("longitude");
        mListener.marsLocationObtained(lat / 100000d, lon / 100000d, true);
      } catch (Exception e) {
        mListener.marsLocationObtained(0.0d, 0.0d, false);
      }
    }
  }
  
}
