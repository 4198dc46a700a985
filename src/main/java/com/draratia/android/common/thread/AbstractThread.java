package com.draratia.android.common.thread;

import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.util.NetworkUtils;

import org.json.JSONException;

/**
 * A worker that requests one URL and hands the result to its Handler. Subclasses set the URL,
 * call executeGet in run, and build the Message the Handler reads.
 */
public abstract class AbstractThread extends Thread {

    protected AppContext mAppContext;
    protected Handler mHandler;
    private String mUrl;

    public AbstractThread(AppContext context, Handler handler) {
        mAppContext = context;
        mHandler = handler;
    }

    protected void setUrl(String url) {
        mUrl = url;
    }

    /**
     * GETs the URL that setUrl gave and returns the body as UTF-8 text; a failed request throws.
     */
    protected String executeGet() throws Exception {
        return new String(NetworkUtils.get(mUrl), "UTF-8");
    }

    protected abstract Message getMessageByContent(String content);

    protected abstract boolean isSuccessful(String content) throws JSONException;
}
