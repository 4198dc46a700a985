package com.draratia.android.common.util;

import android.content.Context;

import org.apache.http.impl.client.BasicCookieStore;

/**
 * The one cookie store that the app's HTTP clients share, so that cookies a server sets are sent
 * back on the following requests of the process.
 */
public class DefaultCookieStore extends BasicCookieStore {

    private static DefaultCookieStore sStore;

    public static synchronized DefaultCookieStore getSingleStore(Context context,
            String appVersionName, String appName) {
        if (sStore == null) {
            sStore = new DefaultCookieStore();
        }
        return sStore;
    }
}
