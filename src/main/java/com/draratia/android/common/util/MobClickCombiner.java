/*
 * Reports app events to MobclickAgent and to a page-view tracker. The four-argument onEvent also
 * keeps events in a private SharedPreferences queue and uploads them by HTTP GET. setAppName
 * starts the tracker, records the app name and version, and starts draining the queue. The
 * tracker, the name strings and the sending flag are static. requestDelaySend sends one queued
 * entry at a time on a background thread and removes it after a 200 response. The next entry then
 * follows, so the queue outlives process restarts until each entry is sent.
 */
package com.draratia.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.mobclick.android.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MobClickCombiner {

    private static final String CALL_URL = "http://api.stats-collector.example/__utm.gif";
    private static final int TIMEOUT = 30000; // 30s
    private static final String QUEUE_NAME = "calleventqueue";
    private static final String KEY_APP_NAME = "appName";
    private static final String KEY_APP_VERSION_NAME = "appVersionName";

    /**
     * Set by setAppName, which also starts it; getTracker only fetches the instance if it is still
     * null.
     */
    private static GoogleAnalyticsTracker tracker = null;

    /**
     * Lazily fetches the shared instance without calling start, so pages tracked before setAppName
     * reach an unstarted tracker.
     */
    private static GoogleAnalyticsTracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalyticsTracker.getInstance();
        }

        return tracker;
    }
    private static String appName = null;
    private static String appVersionName = null;
    /**
     * True while an upload thread runs; it is read and written only under the class lock, by the
     * static synchronized requestDelaySend and by the thread's synchronized block.
     */
    private static boolean sending = false;

    /**
     * Falls back to the name persisted by setAppName, so it is known after a restart before
     * setAppName runs again; empty string if never stored.
     */
    public static String getAppName(Context context) {
        return StringUtils.isEmpty(appName) ? PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_APP_NAME,
                        "") : appName;
    }

    /**
     * Same fallback as getAppName, for the version name.
     */
    public static String getAppVersionName(Context context) {
        return StringUtils.isEmpty(appVersionName) ? PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_APP_VERSION_NAME, "") : appVersionName;
    }

    public static void setAppName(String aAppName, String aAppVersionName,
            Context context) {
        tracker = GoogleAnalyticsTracker.getInstance();
        // Start the tracker in manual dispatch mode...
        tracker.start("UA-XXXXXXXX-X", context);

        tracker.dispatch();

        // The in-memory values always take the latest arguments, while the preferences below keep
        // only the first non-empty value ever stored.
        appName = aAppName;
        appVersionName = aAppVersionName;
        SharedPreferences prefer = PreferenceManager.getDefaultSharedPreferences(context);
        String defaultAppVersionName = prefer.getString(KEY_APP_VERSION_NAME, "");
        if (!StringUtils.isEmpty(appVersionName)
                && StringUtils.isEmpty(defaultAppVersionName)) {
            prefer.edit().putString(KEY_APP_VERSION_NAME, appVersionName).commit();
        }

        String defaultAppName = prefer.getString(KEY_APP_NAME, "");
        if (!StringUtils.isEmpty(appName)
                && StringUtils.isEmpty(defaultAppName)) {
            prefer.edit().putString(KEY_APP_NAME, appName).commit();
        }

        // Queued entries persist in preferences, so this also sends events left over from earlier
        // runs.
        requestDelaySend(context);
    }

    /**
     * Joins the entries as key=value pairs separated by "&", in HashMap iteration order, each key
     * and value percent-encoded. For example, {event=a, label=b c} gives "event=a&label=b%20c",
     * with the pairs possibly in either order.
     */
    private static void addQueueEvent(Context context, Map<String, String> values) {
        StringBuffer buffer = new StringBuffer();
        if (values != null && !values.isEmpty()) {
            Iterator<String> iter = values.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = values.get(key);
                if (buffer.length() > 0) {
                    buffer.append("&");
                }
                buffer.append(Uri.encode(key) + "=" + Uri.encode(value));
            }
        }
        // A null or empty map stores nothing, but the send below still runs for older entries.
        if (buffer.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(QUEUE_NAME,
                    Context.MODE_PRIVATE);
            // The key is epoch seconds, e.g. 5999 ms gives "5"; a second event in the same second
            // replaces the first. The key is later sent as the timestamp parameter.
            preferences.edit()
                    .putString("" + (System.currentTimeMillis() / 1000), buffer.toString())
                    .commit();
        }
        requestDelaySend(context);

    }

    /**
     * Sends a single entry, the first one in getAll's map order. On status 200 the entry is
     * removed and this method runs again, so the queue drains one request at a time. Any other
     * status or an I/O error leaves the entry and stops sending until the next call. A call made
     * while a send is running leaves the queue to that send.
     */
    private static synchronized void requestDelaySend(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(QUEUE_NAME,
                Context.MODE_PRIVATE);
        Map<String, ?> events = preferences.getAll();
        // Checked inside the synchronized method, so at most one upload thread exists at a time.
        if (events != null && !events.isEmpty() && !sending) {
            sending = true;
            Iterator<String> iter = events.keySet().iterator();
            // Safe because the map was just checked to be non-empty.
            String time = iter.next();
            // The cast holds because addQueueEvent puts only strings into this queue file.
            String valueStr = (String) events.get(time);
            Thread thread = new Thread() {
                public void run() {
                    HttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(params, TIMEOUT);
                    HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
                    // With redirects off, a 3xx response is not 200, so the entry stays queued.
                    HttpClientParams.setRedirecting(params, false);
                    DefaultHttpClient httpClient = new DefaultHttpClient(params);
                    DefaultCookieStore cookieStore = DefaultCookieStore
                            .getSingleStore(
                                    context,
                                    MobClickCombiner.getAppVersionName(context),
                                    MobClickCombiner.getAppName(context));
                    httpClient.setCookieStore(cookieStore);
                    // For time "5" and valueStr "event=a&label=b", the query becomes
                    // ?timestamp=5&event=a&label=b.
                    String url = CALL_URL + "?timestamp=" + time + "&"
                            + valueStr;
                    HttpGet get = new HttpGet(url);
                    boolean success = false;
                    try {
                        HttpResponse response = httpClient.execute(get);
                        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            success = true;
                        }
                    } catch (ClientProtocolException e) {
                        // ignore
                    } catch (IOException e) {
                        // ignore
                    } finally {
                        // Each send has its own client; its connections are released here.
                        httpClient.getConnectionManager().shutdown();
                        // Clearing the flag and starting the next send under the class lock keeps
                        // a concurrent requestDelaySend from starting a second thread; the nested
                        // call re-enters the same lock.
                        synchronized (MobClickCombiner.class) {
                            sending = false;
                            if (success) {
                                // Removed only after a 200 response; on failure the entry waits
                                // for the next addQueueEvent or setAppName call.
                                preferences.edit().remove(time).commit();
                                requestDelaySend(context);
                            }
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * 调用该接口可以主动上报错误信息。通常在Thread.UncaughtExceptionHandler界面使用
     * 
     * @param context 上下文
     */
    public static void onError(Context context) {
        MobclickAgent.onError(context);
    }

    /**
     * 调用该接口可以统计 事件分类
     * 
     * @param context 上下文
     * @param eventName 事件分类
     */
    public static void onEvent(Context context, String eventName) {
        try {
            // Tracker errors are swallowed so MobclickAgent still gets the event; app "house" and
            // event "search" give the path "/android/house/search".
            getTracker().trackPageView(
                    "/android/" + getAppName(context) + "/" + eventName);
        } catch (Exception e) {
        }

        MobclickAgent.onEvent(context, eventName);
    }

    /**
     * 调用该接口可以统计 事件分类,事件子类
     * 
     * @param context 上下文
     * @param eventName 事件分类
     * @param labelName 事件子类
     */
    public static void onEvent(final Context context, final String eventName,
            final String labelName) {
        try {
            // For example "/android/house/search/map" for event "search" and label "map".
            getTracker().trackPageView(
                    "/android/" + getAppName(context) + "/" + eventName + "/" + labelName);
        } catch (Exception e) {
        }
        MobclickAgent.onEvent(context, eventName, labelName);
    }

    /**
     * 调用该接口可以统计 事件分类,事件子类,参数
     * 
     * @param context 上下文
     * @param eventName 事件分类
     * @param labelName 事件子类
     * @param values 扩展参数
     */
    public static void onEvent(final Context context, final String eventName,
            final String labelName, final Map<String, String> values) {
        // This overload skips the page-view tracker and queues the data for the HTTP upload
        // instead.
        MobclickAgent.onEvent(context, eventName, labelName);
        // A copy leaves the caller's map untouched; "event" and "label" below replace any same
        // keys in values.
        Map<String, String> map = new HashMap<String, String>();
        if (values != null) {
            map.putAll(values);
        }
        map.put("event", eventName);
        map.put("label", labelName);
        addQueueEvent(context, map);
    }

    /**
     * 调用该接口仅仅统计Activity的onResume数据
     * 
     * @param context 上下文
     */
    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    /**
     * 调用该接口仅仅统计Activity的onPause数据
     * 
     * @param context 上下文
     */
    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }
    
    /**
     * Stops the tracker.
     */
    public static void onStop(){
       getTracker().stop();
    }

}
