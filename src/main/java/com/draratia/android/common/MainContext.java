package com.draratia.android.common;

import android.app.Activity;

/**
 * What the main screen offers {@link MainHelper}.
 */
public interface MainContext {

    Activity getActivity();

    void setShortcutSign(int flag);

    int getShortcutSign();

    String getAppSdcardFolder();

    String getAppName();

    String getPackage();

    String getStringAppName();

    String getVersionName();

    /**
     * How many times the app has been started.
     */
    int getUsedTimes();

    void setUsedTimes(int times);
}
