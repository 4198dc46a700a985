/*
 * Runs a forward-geocoding request for an address on its own thread. run() sets the URL built in
 * the constructor, fetches it with a GET and hands the body to the handler.
 * AddressToLocationHandler parses that body into coordinates. A null body or any thrown exception
 * is reported only as an empty WHAT_ERROR message.
 */
package com.draratia.android.common.location.address;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONException;

public class AddressToLocationThread extends AbstractThread {

  private String mUrl = "http://maps.google.cn/maps/geo?q=%s&key=YOUR_API_KEY";

  public AddressToLocationThread(AppContext context, Handler handler,
      String address) {
    super(context, handler);
    // The request URL is built once per thread; the address, percent-encoded, fills the only %s
    // placeholder.
    mUrl = String.format(mUrl, Uri.encode(address));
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
    Message msg = new Message();
    msg.setData(bundle);
    return msg;
  }

  @Override
  protected boolean isSuccessful(String content) throws JSONException {
    // Only a null body counts as failure, so error replies from the service still reach the
    // handler, whose parsing then reports failure.
    return content != null;
  }

}
