/*
 * Fetches the aggregate items for one listing id and posts the raw JSON to a Handler;
 * SimilarHandler reads that body from the "handler_data" key and parses it. The id fills the URL
 * at construction, and run() checks the reply's message field before sending either the body or an
 * error code.
 */
package com.draratia.android.house.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.house.House;

import org.json.JSONException;
import org.json.JSONObject;

public class SimilarThread extends AbstractThread {

    /**
     * %d takes the listing id, so id 42 gives item_id=42.
     */
    private final String URL = "http://api.listing.example/core/1/aggregate_items?channel=house&item_id=%d";

    private String mUrl;
    private Long mId;
    
    /**
     * Constructor of SimilarTask
     * 
     * @param handler 用于向UI界面发送message
     * @param id 房源id
     */
    public SimilarThread(Handler handler, long id) {
        super(House.APPCONTEXT, handler);
        // The URL is formatted once here, so it is fixed for the life of the instance.
        mUrl = String.format(URL, id);
        mId = id;
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void run() {
        // Failure, including any exception, is sent as WHAT_OTHER_ERROR. Success keeps what 0 and
        // puts the body under "handler_data".
        super.setUrl(mUrl);
        try {
            String ret = executeGet();
            if (isSuccessful(ret)) {
                mHandler.sendMessage(getMessageByContent(ret));
            } else {
                mHandler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
            }
        } catch (Exception e) {
            mHandler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
        }
    }


    /**
     * 根据获取的JSON数据，创建Message
     */
    @Override
    protected Message getMessageByContent(String content) {
        Message msg = new Message();
        Bundle bundle = new Bundle();
        bundle.putString("handler_data", content);
        // The id is sent back so the receiver knows which listing the items belong to;
        // SimilarHandler reads it next to handler_data.
        bundle.putLong("id", mId);
        msg.setData(bundle);
        return msg;
    }

    @Override
    protected boolean isSuccessful(String content) throws JSONException {

        // This is the same test as in the search request: null returns false, and only a message
        // of exactly "success" returns true.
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
