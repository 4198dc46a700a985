package com.draratia.android.common.location.address;

public interface AddressFromLocationListener {
  /**
   * Callback for a location-to-address lookup; success tells whether city and address hold a
   * result.
   */
  public void addressObtained(String city, String address, boolean success);
}
