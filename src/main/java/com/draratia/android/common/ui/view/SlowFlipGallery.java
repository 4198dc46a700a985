/*
 * Replaces the Gallery's fling with a single arrow-key step.
 */
package com.draratia.android.common.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A Gallery that turns one page per fling, whatever the fling's speed.
 */
public class SlowFlipGallery extends Gallery {

    public SlowFlipGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A rightward fling (positive velocity) moves to the previous item and a leftward one to
        // the next; returning true keeps the fling from scrolling further.
        onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }
}
