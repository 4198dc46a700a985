package com.draratia.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest.
 */
public class ManifestData {

    private static Bundle getMetaData(Context context) throws PackageManager.NameNotFoundException {
        Bundle data = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData;
        return data == null ? new Bundle() : data;
    }

    /**
     * Throws ClassCastException when the value is not a string (android:value="true" is stored
     * as a Boolean), so the caller can read it with getBoolean instead.
     */
    public static String getString(Context context, String key) throws Exception {
        Object value = getMetaData(context).get(key);
        return (String) value;
    }

    public static boolean getBoolean(Context context, String key) throws Exception {
        return getMetaData(context).getBoolean(key);
    }
}
