/*
 * Runs as its own thread once started: run GETs the formatted URL through AbstractThread, checks
 * that the reply's message field equals the success value, and sends the handler either the raw
 * body in a data bundle or an empty WHAT_ERROR message.
 */
package com.draratia.android.common.location.mars;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the GCJ-02 ("Mars") point of a WGS-84 fix. The reply's data holds the
 * latitude and longitude times 100000, which {@link GetMarsLocationHandler} reads.
 */
public class GetMarsLocationThread extends AbstractThread {

    private String mUrl = "http://api.listing.example/core/1/mars_location?channel=house&latitude=%s&longitude=%s";

    public GetMarsLocationThread(AppContext context, Handler handler, double lat, double lon) {
        super(context, handler);
        // The template is filled once here, with String.valueOf giving Java's double text, so
        // every run of this thread requests the same point.
        mUrl = String.format(mUrl, String.valueOf(lat), String.valueOf(lon));
    }

    @Override
    public void run() {
        super.setUrl(mUrl);
        try {
            String content = super.executeGet();
            // A body that is not JSON or lacks the message key makes isSuccessful throw, which the
            // catch reports as an error too.
            if (isSuccessful(content)) {
                mHandler.sendMessage(getMessageByContent(content));
            } else {
                mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
            }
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
        return content != null && ThreadConstants.SUCCESS.equals(
                new JSONObject(content).getString(ThreadConstants.MESSAGE));
    }
}
