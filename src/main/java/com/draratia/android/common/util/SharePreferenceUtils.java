package com.draratia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The private-preference helpers are instance methods; the default-preference helpers are static.
 */
public class SharePreferenceUtils {

    /**
     * Don't use share SharePreferences. Use a private name. Read/write private
     * SharedPreferences
     * 
     * @param context
     * @param namePreference
     * @return
     */
    public SharedPreferences getPrivatePreference(Context context, String namePreference) {
        return context.getSharedPreferences(namePreference, Context.MODE_PRIVATE);
    }

    /**
     * @param context
     * @param namePreference
     * @return
     */
    public SharedPreferences.Editor getPrivateEdit(Context context, String namePreference) {
        return context.getSharedPreferences(namePreference, Context.MODE_PRIVATE).edit();
    }

    /**
     * Read/write share SharedPreferences
     * 
     * @param context
     * @param label
     * @param content
     */
    public static void setStringValue(Context context, String label, String content) {
        // A null context makes this a silent no-op. commit writes synchronously on the calling
        // thread.
        if (context != null) {
            SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
            prefer.edit().putString(label, content).commit();
        }
    }

    /**
     * Returns null when the context is null or the label has never been stored.
     */
    public static String getStringValue(Context context, String label) {
        String content = null;
        if (context != null) {
            SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
            content = prefer.getString(label, null);
        }
        return content;
    }

}
