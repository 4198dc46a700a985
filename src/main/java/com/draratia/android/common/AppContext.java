package com.draratia.android.common;

import android.content.Context;

/**
 * What the shared library needs to know of the application that uses it.
 */
public interface AppContext {

    public Context getContext();

    /**
     * The localized name shown to users.
     */
    public String getStringAppName();

    public String getVersion();

    public void log(String where, String what);

    /**
     * The fixed name that identifies the application to the servers.
     */
    public String getAppName();
}
