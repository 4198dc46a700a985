package com.draratia.android.house.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.draratia.android.common.util.UIUtils;

/**
 * The background of a map pin's popup: a rounded box with a pointer towards the pin, below the
 * box when the popup stands above the pin and above it otherwise.
 */
public class OverlayView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mPointerX = -1;
    private boolean mIsDown = true;

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mBorder.setColor(Color.rgb(120, 120, 120));
        mBorder.setStyle(Paint.Style.STROKE);
        mBorder.setStrokeWidth(2);
    }

    /**
     * left and right are the popup's edges and pinX the pin's x, all in map pixels; isDown is
     * true when the popup stands above the pin.
     */
    public void refreshView(int left, int right, int pinX, boolean isDown, int contentWidth,
            int contentHeight) {
        mPointerX = pinX - left;
        mIsDown = isDown;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float pointer = UIUtils.dip2Px(getContext(), 10);
        float w = getWidth();
        float h = getHeight();
        float x = mPointerX < 0 ? w / 2 : Math.max(pointer, Math.min(w - pointer, mPointerX));
        RectF box = mIsDown ? new RectF(1, 1, w - 1, h - pointer) : new RectF(1, pointer, w - 1, h - 1);
        Path path = new Path();
        path.addRoundRect(box, pointer, pointer, Path.Direction.CW);
        Path tip = new Path();
        if (mIsDown) {
            tip.moveTo(x - pointer, h - pointer - 1);
            tip.lineTo(x, h - 1);
            tip.lineTo(x + pointer, h - pointer - 1);
        } else {
            tip.moveTo(x - pointer, pointer + 1);
            tip.lineTo(x, 1);
            tip.lineTo(x + pointer, pointer + 1);
        }
        tip.close();
        path.op(tip, Path.Op.UNION);
        canvas.drawPath(path, mPaint);
        canvas.drawPath(path, mBorder);
    }
}
