package com.draratia.android.more.update;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.common.util.NetworkUtils;

import org.json.JSONObject;

/**
 * Asks the update server for the newest version of the app and remembers its answer, so that the
 * UI thread can ask isCurrentVersionOut without a request.
 */
public class UpdateHelper {

    private static final String URL = "http://api.listing.example/core/1/update?channel=house&app_name=%s&version=%s";

    private static UpdateHelper sInstance;

    private final AppContext mAppContext;
    private volatile String mLatestVersion;
    private volatile String mWhatsNew;
    private volatile String mUrl;

    private UpdateHelper(AppContext context) {
        mAppContext = context;
    }

    public static void init(AppContext context) {
        sInstance = new UpdateHelper(context);
    }

    public static UpdateHelper getInstance() {
        return sInstance;
    }

    /**
     * Blocks for the request; true when the server answered. A failed one leaves the last answer
     * as it was.
     */
    public boolean checkUpdate() {
        try {
            String url = String.format(URL, mAppContext.getAppName(), mAppContext.getVersion());
            JSONObject reply = new JSONObject(new String(NetworkUtils.get(url), "UTF-8"));
            if (ThreadConstants.SUCCESS.equals(reply.getString(ThreadConstants.MESSAGE))) {
                JSONObject data = reply.getJSONObject(ThreadConstants.DATA);
                mWhatsNew = data.optString("whats_new");
                mUrl = data.optString("url");
                mLatestVersion = data.getString("version_name");
                return true;
            }
        } catch (Exception e) {
            mAppContext.log("UpdateHelper", "check failed: " + e);
        }
        return false;
    }

    /**
     * True when the last check found a version newer than the running one.
     */
    public boolean isCurrentVersionOut() {
        return mLatestVersion != null && compareVersions(mLatestVersion, mAppContext.getVersion()) > 0;
    }

    public String getLatestVersion() {
        return mLatestVersion;
    }

    public String getWhatsNew() {
        return mWhatsNew;
    }

    /**
     * Where the newest version's package is downloaded.
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * Compares dotted version names part by part as numbers: "1.10" is newer than "1.9".
     */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = part(pa, i) - part(pb, i);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
