/*
 * Receives the outcome of an address-to-coordinates lookup.
 */
package com.draratia.android.common.location.address;

public interface AddressToLocationListener {
  public void locationObtained(double latitude, double longitude,
      boolean success);
}
