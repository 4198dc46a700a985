/*
 * Receives a converted latitude/longitude, or zeros with success false.
 */
package com.draratia.android.common.location.mars;

public interface GetMarsLocationListener {

  public void marsLocationObtained(double latitude, double longitude,
      boolean success);

}
