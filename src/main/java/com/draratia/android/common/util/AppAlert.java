package com.draratia.android.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages that a server reply may carry for the user, under the key "alerts": an array of
 * objects with a title, a message and an optional url. checkData collects them until clear.
 */
public class AppAlert {

    public static final String KEY_ALERTS = "alerts";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_URL = "url";

    private static final List<JSONObject> sAlerts = new ArrayList<JSONObject>();

    /**
     * Collects the alerts of a reply; a reply without any passes silently.
     */
    public static synchronized void checkData(JSONObject reply) {
        JSONArray array = reply.optJSONArray(KEY_ALERTS);
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            JSONObject alert = array.optJSONObject(i);
            if (alert != null) {
                sAlerts.add(alert);
            }
        }
    }

    public static synchronized int alertCount() {
        return sAlerts.size();
    }

    public static synchronized List<JSONObject> getAlerts() {
        return new ArrayList<JSONObject>(sAlerts);
    }

    public static synchronized void clear() {
        sAlerts.clear();
    }

    /**
     * Shows an alert; ok opens its url when it has one.
     */
    public static void actionAlert(final Activity activity, String ok, String cancel, JSONObject alert) {
        final String url = alert.optString(KEY_URL);
        new AlertDialog.Builder(activity)
                .setTitle(alert.optString(KEY_TITLE))
                .setMessage(alert.optString(KEY_MESSAGE))
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (url.length() > 0) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }
}
