/*
 * Stand-in for the Umeng analytics SDK (com.mobclick.android.MobclickAgent), which no package
 * registry serves: only the members the app calls, and none of them sends anything.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {

    public static void onError(Context context) {
    }

    public static void onEvent(Context context, String event) {
    }

    public static void onEvent(Context context, String event, String label) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void updateOnlineConfig(Context context) {
    }
}
