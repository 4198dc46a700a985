/*
 * Draws a centered horizontal row of dots, one per item, with the dot at the current position in
 * opaque white and the rest in a translucent unselected color. Every constructor runs init, which
 * converts the dip constants to pixels and fixes the view height to one dot diameter. refresh
 * stores the count and the selected index and requests a redraw, and onDraw lays out the row from
 * those two fields.
 */
package com.draratia.android.house.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.R;

public class DetailDotImageView extends ImageView{
    /**
     * Both constants are in dip and are converted to pixels once, in init.
     */
    private final static int DOT_RADIUS = 5;
    private final static int SPACE = 5;
    
    private Paint mSelectPaint;
    private Paint mUnSelectPaint;

    private int mDotRadius;
    private int mSpace;
    /**
     * Zero dots are drawn until refresh accepts a count.
     */
    private int mMaxNumber = 0;
    private int mCurrentPosition = 0;
    private int mSelfHeight;
    
    private Context mContext;
    public DetailDotImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        init();
    }
    public DetailDotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }
    public DetailDotImageView(Context context) {
        super(context);
        mContext = context;
        init();
    }
    /**
     * Runs from every constructor, so radius, spacing and height are set before the first draw.
     */
    private void init(){
        mSpace = (int)UIUtils.dip2Px(mContext, SPACE);
        mDotRadius = (int)UIUtils.dip2Px(mContext, DOT_RADIUS);
        refreshWidthHeight();
        
        mUnSelectPaint = new Paint();
        mUnSelectPaint.setAntiAlias(true);
        mUnSelectPaint.setColor(getResources().getColor(R.color.detail_unselect_color));
        mUnSelectPaint.setAlpha(125);
        
        mSelectPaint = new Paint();
        mSelectPaint.reset();
        mSelectPaint.setAntiAlias(true);
        mSelectPaint.setColor(R.color.white);
        mSelectPaint.setAlpha(255);
        invalidate();
    }
    private void refreshWidthHeight(){
        // The height is one dot diameter, so the row of dots fills the view vertically.
        mSelfHeight = mDotRadius * 2; 
        setMaxHeight(mSelfHeight);
        setMinimumHeight(mSelfHeight);
    }
    /**
     * The call is ignored unless currentPosition is below maxNumber, so the previous count and
     * selection stay. A maxNumber of 0 is never accepted.
     */
    public void refresh(int maxNumber, int currentPosition){
        if (currentPosition < maxNumber){
            mMaxNumber = maxNumber;
            mCurrentPosition = currentPosition;
            refreshWidthHeight();
            invalidate();
        }
    }
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //draw every circle
        for (int i = 0; i < mMaxNumber; i++){
            // The row width is n diameters plus n-1 gaps. For 3 dots with radius 10 and space 10
            // it is 60 + 20 = 80.
            int length = mMaxNumber * 2 * mDotRadius + (mMaxNumber - 1 >= 0 ? mMaxNumber - 1 : 0) * mSpace;
            // The center of dot i, measured from the row's left edge. For i=1 this is 30*1 + 10 =
            // 40.
            int start = (2 * mDotRadius + mSpace) * i + mDotRadius;
            // The row is shifted so it is centered in the view. With a view width of 200 the
            // middle dot lands at 40 + 100 - 40 = 100.
            int initX = start + getWidth() / 2 - (length) / 2;
            int initY = mDotRadius;
            if (i == mCurrentPosition){
                // Each paint is reset and set up again for every dot, so the colors and alpha used
                // here override those set in init.
                mSelectPaint.reset();
                mSelectPaint.setColor(Color.WHITE);
                mSelectPaint.setAlpha(255);
                mSelectPaint.setAntiAlias(true);
                
                canvas.drawCircle(initX, initY, mDotRadius, mSelectPaint);
            }
            else{
                mUnSelectPaint.reset();
                mUnSelectPaint.setColor(getResources().getColor(R.color.detail_unselect_color));
                mUnSelectPaint.setAlpha(200);
                mUnSelectPaint.setAntiAlias(true);
                canvas.drawCircle(initX, initY, mDotRadius, mUnSelectPaint);
            }
        }
    }
    
}
