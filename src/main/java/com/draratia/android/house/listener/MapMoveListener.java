/*
 * Callbacks with no arguments for map movement, zoom changes and hideOver.
 */
package com.draratia.android.house.listener;

public interface MapMoveListener {
	void mapMoved();
	void hideOver();
	void onZoomChanged();
}
