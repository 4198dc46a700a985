/*
 * Declares two callbacks, pullToRefresh and goFirstList, each receiving an int status.
 */
package com.draratia.android.house.view;

public interface PullListListener{
    public void pullToRefresh(int status);
    public void goFirstList(int status);
}
