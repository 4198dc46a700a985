/*
 * Shows short or long toasts from a resource or a string, and converts dip to pixels.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.widget.Toast;

public class UIUtils {

    public static void displayToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void displayLongTimeToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void displayLongTimeToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Converts density-independent pixels to pixels for this screen.
     */
    public static float dip2Px(Context context, float dip) {
        // At density 1.5, 10 dip gives 15 pixels; the result is not rounded.
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
