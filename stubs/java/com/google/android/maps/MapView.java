/*
 * Stand-in for the Google Maps add-on library (com.google.android.maps), which no package
 * registry serves and this host lacks: only the members the app calls. The map has no tiles,
 * only a plain background; positions follow a real Web-Mercator projection of 256 * 2^zoom
 * pixels from the centre and zoom.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int TILE = 256;
    private static final int MIN_ZOOM = 1;
    private static final int MAX_ZOOM = 21;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private GeoPoint mCenter = new GeoPoint(39920591, 116432791);
    private int mZoom = 16;
    private ZoomControls mZoomControls;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragged;

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * This stub ignores the apiKey argument, unlike the library's MapView, which uses the key to
     * obtain map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(Color.rgb(232, 228, 218));
    }

    public int getZoomLevel() {
        return mZoom;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    void moveTo(GeoPoint center, int zoom) {
        mCenter = center;
        mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
        requestLayout();
        invalidate();
    }

    public void setBuiltInZoomControls(boolean on) {
        if (on && mZoomControls == null) {
            mZoomControls = new ZoomControls(getContext());
            mZoomControls.setOnZoomInClickListener(v -> moveTo(mCenter, mZoom + 1));
            mZoomControls.setOnZoomOutClickListener(v -> moveTo(mCenter, mZoom - 1));
            addView(mZoomControls);
        } else if (!on && mZoomControls != null) {
            removeView(mZoomControls);
            mZoomControls = null;
        }
    }

    // Web Mercator: the world is TILE * 2^zoom pixels wide and high.

    private double worldSize() {
        return TILE * Math.pow(2, mZoom);
    }

    private double worldX(double lon) {
        return (lon + 180) / 360 * worldSize();
    }

    private double worldY(double lat) {
        double r = Math.toRadians(lat);
        return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * worldSize();
    }

    public Projection getProjection() {
        final double cx = worldX(mCenter.getLongitudeE6() / 1e6) - getWidth() / 2.0;
        final double cy = worldY(mCenter.getLatitudeE6() / 1e6) - getHeight() / 2.0;
        final double size = worldSize();
        return new Projection() {
            @Override
            public GeoPoint fromPixels(int x, int y) {
                double lon = (cx + x) / size * 360 - 180;
                double n = Math.PI * (1 - 2 * (cy + y) / size);
                double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
                return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
            }

            @Override
            public Point toPixels(GeoPoint in, Point out) {
                Point p = out == null ? new Point() : out;
                p.x = (int) Math.round(worldX(in.getLongitudeE6() / 1e6) - cx);
                p.y = (int) Math.round(worldY(in.getLatitudeE6() / 1e6) - cy);
                return p;
            }
        };
    }

    // Children: placed by their LayoutParams, bottom-centred at their point plus (x, y).

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM_CENTER = 81;
        public GeoPoint point;
        public int x;
        public int y;
        public int alignment = BOTTOM_CENTER;

        public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
            super(width, height);
            this.point = point;
            this.x = x;
            this.y = y;
            this.alignment = alignment;
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, mCenter, 0, 0,
                LayoutParams.BOTTOM_CENTER);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (child == mZoomControls) {
                child.layout(getWidth() - w, getHeight() - h, getWidth(), getHeight());
                continue;
            }
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            Point p = projection.toPixels(lp.point == null ? mCenter : lp.point, null);
            // Children are always bottom-centred at their point in this stub, whatever
            // lp.alignment holds, unlike the library, which positions them by that alignment.
            int left = p.x + lp.x - w / 2;
            int top = p.y + lp.y - h;
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(mOverlays)) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    // Touch: a drag pans the map; a touch that does not move is a tap on the overlays.

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > 8 || Math.abs(event.getY() - mDownY) > 8) {
                    mDragged = true;
                }
                if (mDragged) {
                    int cx = getWidth() / 2 - (int) (event.getX() - mLastX);
                    int cy = getHeight() / 2 - (int) (event.getY() - mLastY);
                    mLastX = event.getX();
                    mLastY = event.getY();
                    moveTo(getProjection().fromPixels(cx, cy), mZoom);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragged) {
                    GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(p, this)) {
                            break;
                        }
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
