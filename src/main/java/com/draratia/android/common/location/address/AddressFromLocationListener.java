package com.draratia.android.common.location.address;

public interface AddressFromLocationListener {
  /**
   * Callback for a location-to-address lookup; success tells whether address and city hold a
   * result.
   */
  public void addressObtained(String address, String city, boolean success);
}
