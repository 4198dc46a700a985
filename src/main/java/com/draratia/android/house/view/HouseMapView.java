/*
 * A MapView that reports user panning and zoom changes to a MapMoveListener. A touch move tells
 * the listener to hide its overlay. On release, mapMoved fires only if the finger moved more than
 * 20dip on either axis from the press point. After each dispatchDraw the zoom level is compared
 * with the last one seen, and onZoomChanged fires when it differs. setMoveListener must be called
 * before touches or draws reach the view, because both paths call the listener directly.
 */
package com.draratia.android.house.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.listener.MapMoveListener;

public class HouseMapView extends MapView {
	/**
	 * The press position, compared against the release position to decide whether the map moved.
	 */
	private float mLastX, mLastY;

	/**
	 * Set on any move and cleared only when a far-enough release reports the move.
	 */
	private boolean mNeedRefresh = false;

	private MapMoveListener mListener = null;

	private int oldZoomLevel = -1;

	public HouseMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HouseMapView(Context context, String apiKey) {
		super(context, apiKey);
	}

	public HouseMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Any exception from the map's drawing is swallowed, so a failed frame does not propagate out
	 * of draw.
	 */
	public void draw(Canvas canvas) {
		try {
			super.draw(canvas);
		} catch (Exception e) {
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		int length = (int) (UIUtils.dip2Px(getContext(), 20));
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLastX = event.getX();
			mLastY = event.getY();
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			mNeedRefresh = true;
			mListener.hideOver();
		}
		// Example: with a threshold of 40px, a press at (100,100) and a release at (110,130) moves
		// at most 30px, so no callback fires and the flag stays set.
		if (mNeedRefresh && event.getAction() == MotionEvent.ACTION_UP) {
			if (Math.abs(mLastX - event.getX()) > length
					|| Math.abs(mLastY - event.getY()) > length) {
				mNeedRefresh = false;
				mListener.mapMoved();
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * 缩放级别变化时通知监听器。
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The first draw only records the starting level, so no zoom callback fires for it.
		if (oldZoomLevel == -1) {
			oldZoomLevel = getZoomLevel();
		}
		if (getZoomLevel() != oldZoomLevel) {
			mListener.onZoomChanged();
			oldZoomLevel = getZoomLevel();
		}
	}

	public void setMoveListener(MapMoveListener listener) {
		mListener = listener;
	}
}
