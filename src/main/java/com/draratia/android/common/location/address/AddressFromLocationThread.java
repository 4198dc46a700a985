/*
 * Runs a reverse-geocoding request on its own thread. The constructor fills the latitude and
 * longitude into the query URL. run() fetches it with a GET and posts the raw response body to the
 * handler under HANDLER_DATA. A null body or any exception is posted instead as an empty
 * WHAT_ERROR message.
 */
package com.draratia.android.common.location.address;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.location.data.MapPoint;
import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONException;

public class AddressFromLocationThread extends AbstractThread {

  private String mUrl = "http://maps.google.cn/maps/geo?q=%s,%s&hl=zh-CN&key=YOUR_API_KEY";

  public AddressFromLocationThread(AppContext context, Handler handler,
      MapPoint point) {
    super(context, handler);
    // String.valueOf may write small magnitudes in exponent form, e.g. 0.0001 becomes "1.0E-4" in
    // the query.
    mUrl = String.format(mUrl, String.valueOf(point.lat),
        String.valueOf(point.lon));
  }

  @Override
  public void run() {
    super.setUrl(mUrl);
    try {
      String content = super.executeGet();
      if (isSuccessful(content)) {
        mHandler.sendMessage(getMessageByContent(content));
      } else
        mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
    } catch (Exception e) {
      mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
    }
  }

  @Override
  protected Message getMessageByContent(String content) {
    Bundle bundle = new Bundle();
    bundle.putString(ThreadConstants.HANDLER_DATA, content);
    // A new Message has what 0, which receivers here treat as success because only WHAT_ERROR (1)
    // marks failure.
    Message msg = new Message();
    msg.setData(bundle);
    return msg;
  }

  @Override
  protected boolean isSuccessful(String content) throws JSONException {
    return content != null;
  }

}
