package com.draratia.android.common.location;

/**
 * 定位完成或错误后调用的回调函数，通知调用者是否成功，以及必要的地理位置参数
 */
public interface GoogleJSonLocationListener {
    /**
     * 通知方法，在定位结束后被调用
     * @param latitude 纬度，unit： digree
     * @param longitude 经度，unit: digree
     * @param accuracy 定位精度
     * @param succ 是否定位成功以flag
     * @param cellOrProvider {@link LocationConstant}#SOURCE_CELL,{@link LocationConstant}#SOURCE_PROVIDER,或者{@link LocationConstant}#SOURCE_TIMEOVER
     */
    public void locationObtained(double latitude, double longitude, double accuracy, boolean succ, int cellOrProvider);
}
