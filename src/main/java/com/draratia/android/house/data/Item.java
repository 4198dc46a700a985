package com.draratia.android.house.data;

//从服务端获取的数据封装
public class Item {
	/**
	 * publishTime is a long here, while ItemDetail keeps its publish time as a String.
	 */
	public long id;
	public String title;
	public String address;
	public int area;
	public int price;
	public int rentType; //租赁类型, 1-整租, 2-单间, 3-主卧, 4-次卧, 5-其他
	public String room;
	public String thumbnail; // 缩略图
	public long publishTime; // 发布时间
	public String contactPerson;
	public String phone;
	public String fromSite;
	/**
	 * This is kept as a String, so compare the codes as text, e.g. "1".
	 */
	public String agencyStatus; //是否为经纪人, 0个人, 1经纪人, 2官方
}
