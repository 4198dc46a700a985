/*
 * Runs on the looper of the thread that made it and parses the messages AutoCompleteQueryThread
 * sends. A reply whose data array yields at least one item replaces the stored list, and the
 * listener gets the text that reply answers. An error message, a parse failure or an empty array
 * keeps the previous list and sends "" to the listener. Callers read the suggestions through
 * getItemList after the callback.
 */
package com.draratia.android.common.autocomplete;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the suggestions of a reply. The listener is told the text they complete, or "" when a
 * reply brings none or fails.
 */
public class AutoCompleteQueryHandler extends Handler {

    public interface AutoCompleteQueryListener {
        void autoCompleteQueryObtained(String name);
    }

    private final AutoCompleteQueryListener mListener;
    /**
     * Starts empty and is replaced only by a non-empty parse; it is never cleared.
     */
    private List<AutoCompleteItemData> mItemList = new ArrayList<AutoCompleteItemData>();

    public AutoCompleteQueryHandler(Context context, AutoCompleteQueryListener listener) {
        mListener = listener;
    }

    public List<AutoCompleteItemData> getItemList() {
        return mItemList;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Error messages carry no data bundle, so they are handled before any bundle is read.
        if (msg.what == ThreadConstants.WHAT_ERROR) {
            mListener.autoCompleteQueryObtained("");
            return;
        }
        List<AutoCompleteItemData> list = new ArrayList<AutoCompleteItemData>();
        try {
            JSONObject reply = new JSONObject(msg.getData().getString(ThreadConstants.HANDLER_DATA));
            JSONArray data = reply.getJSONArray(ThreadConstants.DATA);
            for (int i = 0; i < data.length(); i++) {
                AutoCompleteItemData item = new AutoCompleteItemData();
                item.suggestion = data.getJSONObject(i).getString("suggestion");
                item.number = data.getJSONObject(i).getInt("number");
                list.add(item);
            }
        } catch (Exception e) {
            // One bad item discards all items already read, so the listener never gets a partial
            // list.
            list.clear();
        }
        if (list.isEmpty()) {
            mListener.autoCompleteQueryObtained("");
        } else {
            mItemList = list;
            // The text comes from the message, so it names the query these suggestions answer,
            // which may differ from what is typed now.
            mListener.autoCompleteQueryObtained(msg.getData().getString(AutoCompleteQueryThread.KEY_TEXT));
        }
    }
}
