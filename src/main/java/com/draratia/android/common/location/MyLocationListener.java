package com.draratia.android.common.location;

/**
 * 定位完成或错误后调用的回调函数，通知调用者是否成功，以及必要的地理位置参数
 */
public interface MyLocationListener {
    /**
     * 通知方法，在定位结束后被调用
     * @param latitude 纬度，unit： digree
     * @param longitude 经度，unit: digree
     * @param succ 是否定位成功以flag
     */
    public void onLocationChanged(double latitude, double longitude, boolean succ);
}
