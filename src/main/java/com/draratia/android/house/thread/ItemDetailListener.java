/*
 * Callback told whether the latest item detail message parsed successfully.
 */
package com.draratia.android.house.thread;

public interface ItemDetailListener {
	void statusChanged(boolean success);
}
