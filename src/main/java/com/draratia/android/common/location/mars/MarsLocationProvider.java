package com.draratia.android.common.location.mars;

import com.draratia.android.common.location.data.MapPoint;

/**
 * Provide the GCJ(Mars) Location instead of WGS
 *
 */
public interface MarsLocationProvider {
  /**
   * convert the current point to Mars Location, then get this location
   */
  public MapPoint getMarsLocation();
}
