/*
 * Makes one suggestion request on its own thread and sends the reply text, together with the typed
 * text it answers, to the handler; any failure sends an error message instead. The URL is built in
 * the constructor, so each query needs a new instance.
 */
package com.draratia.android.common.autocomplete;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.NetworkUtils;

/**
 * Asks the server for suggestions that complete the typed text in a city, and hands the reply to
 * an {@link AutoCompleteQueryHandler}.
 */
public class AutoCompleteQueryThread extends Thread {

    static final String KEY_TEXT = "text";
    /**
     * Format arguments are city, text and type; only the text is encoded, and city and type go in
     * as given.
     */
    private static final String URL = "http://api.listing.example/core/1/autocomplete?channel=house&city=%s&q=%s&type=%s";

    private final AutoCompleteQueryHandler mHandler;
    private final String mUrl;
    private final String mText;

    public AutoCompleteQueryThread(Context context, AutoCompleteQueryHandler handler, String city,
            String text, String type) {
        mHandler = handler;
        mText = text;
        // Uri.encode escapes spaces and reserved characters, so the text stays a single q
        // parameter.
        mUrl = String.format(URL, city, Uri.encode(text), type);
    }

    @Override
    public void run() {
        try {
            String content = new String(NetworkUtils.get(mUrl), "UTF-8");
            Bundle bundle = new Bundle();
            bundle.putString(ThreadConstants.HANDLER_DATA, content);
            // The typed text travels with the reply, so the handler can report which query it
            // answers.
            bundle.putString(KEY_TEXT, mText);
            Message msg = new Message();
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            // The error message carries only what = WHAT_ERROR and no bundle.
            mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
        }
    }
}
