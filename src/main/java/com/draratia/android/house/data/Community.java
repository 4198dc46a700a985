package com.draratia.android.house.data;

/**
 * Plain holder with no initializers: strings start null and numbers start at zero.
 */
public class Community {
	public String  name;    //   小区名称
	public String  address; //   房源得地址
	public String  city;
	public String  thumbnail;

	public int     housePrice;         //    均价， 若是租房，则为租金
	public int     sourceCount;        //    该小区拥有得房源数
	public double  lat;                //    纬度
	public double  lon;                //    经度
	public long    groupId;               //    小区id
}
