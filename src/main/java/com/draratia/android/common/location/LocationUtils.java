/*
 * Two stateless static helpers. One asks the user to open the location settings when neither
 * network nor GPS location is enabled. The other converts a distance into latitude and longitude
 * offsets, in millionths of a degree, around a given point.
 */
package com.draratia.android.common.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.draratia.android.common.location.data.MapPoint;
import com.draratia.android.common.util.MapUtils;
import com.draratia.android.common.util.UIUtils;

public class LocationUtils {
    /**
     * Netprovider检测，判断网络定位是否打开，如果未打开则询问用户
     * 前提是平台支持网络定位
     *
     * @param promptTitleStr 提示窗标题
     * @param promptBodyStr 提示窗内容
     * @param okButtonStr 确定按钮标题
     * @param openErrorStr 打开网络定位失败时提示
     */
    public static void checkNetProvider(final Activity activity, String promptTitleStr, String promptBodyStr,
    		String okButtonStr, final String openErrorStr) {
        if(!MapUtils.isAvailableMap()) {
            return;
        }
        // 当前支持Map Provider则执行判断是否打开Net Provider的逻辑
        try {
            // The dialog appears only when both the network and the GPS provider are disabled. Any
            // exception in this check is swallowed.
            if (!((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER) &&
            		!((LocationManager)activity.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                new AlertDialog.Builder(activity)
                .setTitle(promptTitleStr)
                .setMessage(promptBodyStr)
                .setPositiveButton(okButtonStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent intent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // If the settings screen cannot be started, the failure text is shown
                            // as a toast instead; a failure of the toast itself is ignored.
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            try {
                                UIUtils.displayLongTimeToast(activity, openErrorStr);
                            } catch (Exception ex) {
                                // do nothing
                            }
                        }
                    }
                }).show();
            }
        } catch (Exception e) {
            // do nothing
        }
    }
    
    /**
     * km is multiplied by 1000 to get metres. Each axis measures the metres spanned by one degree
     * at this point and divides that degree by (metres / (km*1000)). Example: where one degree of
     * latitude spans 111000 m, km = 2 gives 55.5, so incre_lat is about 0.018 degrees, stored as
     * 18018. The result holds offsets, not a position.
     */
    public static MapPoint getGeoPointFromCurrentPointByMeter(double lat, double lon, int km) {
        float[] result = new float[10];
        double incre_lat = 1.0;
        double incre_lon = 1.0;
        Location.distanceBetween(lat, lon, lat + incre_lat, lon, result);
        // If one degree spans 0.1 m or less, the offset stays at a full degree. A km of 0 makes
        // all_dis infinite and the offset 0.
        if(result[0] > 0.1 ) {
            float all_dis = result[0] / (km * 1000);
            incre_lat /= all_dis;
        }
 
        // A degree of longitude shrinks with latitude, so it is measured separately at the same
        // latitude.
        Location.distanceBetween(lat, lon, lat, lon + incre_lon, result);
        if(result[0] > 0.1 ) {
            float all_dis = result[0] / (km * 1000);
            incre_lon /= all_dis;
        }
        MapPoint gp = new MapPoint();
        gp.lat = (int) (incre_lat * 1E6);
        gp.lon = (int) (incre_lon * 1E6);
        return gp;
    }
}
