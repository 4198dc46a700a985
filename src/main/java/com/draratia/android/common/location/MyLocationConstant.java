/*
 * Names the keys of a JSON place result. These cover placemark and address-detail levels from
 * country down to thoroughfare, point coordinates, and latitude and longitude. Unlike
 * LocationConstant, every key here is public, so code outside this package can read them.
 */
package com.draratia.android.common.location;

/**
 * 定位及与Google json位置API相关的常数
 * 
 */
public class MyLocationConstant {
	public static final String JSON_PLACEMARK_KEY = "Placemark";
    public static final String JSON_ADDRESSDETAILS_KEY = "AddressDetails";
    public static final String JSON_COUNTRY_KEY = "Country";
    public static final String JSON_ADMINISTRATIVEAREA_KEY = "AdministrativeArea";
    public static final String JSON_LOCALITY_KEY = "Locality";
    public static final String JSON_LOCALITYNAME_KEY = "LocalityName";
    public static final String JSON_THOROUGHFARE_KEY = "Thoroughfare";
    public static final String JSON_THOROUGHFARENAME_KEY = "ThoroughfareName";
    public static final String JSON_POINT_KEY = "Point";
    public static final String JSON_COORDINATES_KEY = "coordinates";
    public static final String JSON_DEPENDENTLOCALITY_KEY = "DependentLocality";
    public static final String JSON_DEPENDENTLOCALITYNAME_KEY = "DependentLocalityName";
    /**
     * Same names as the latitude and longitude keys in LocationConstant, but public.
     */
    public static final String JSON_LATITUDE_KEY = "latitude";
    public static final String JSON_LONGITUDE_KEY = "longitude";

}
