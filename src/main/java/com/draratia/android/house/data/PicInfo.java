/*
 * Holds one picture's URL and its position in display order.
 */
package com.draratia.android.house.data;

public class PicInfo {
    public int index;   //排列序号
    public String url;
}
