/*
 * setListDataAndEvent rebuilds the list from an array of labels, one horizontal row per entry, all
 * sharing one click listener; setMessage later writes into the badge of a row it built. Rows must
 * exist before setMessage is called.
 */
package com.draratia.android.common.ui.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A list of text rows in a rounded group (head, centre and end backgrounds), each with an arrow
 * and a badge; a row's view id is its index.
 */
public class ShowListLinearLayout extends LinearLayout {

    private final int mHead;
    private final int mCenter;
    private final int mEnd;
    private final int mArrow;

    public ShowListLinearLayout(Context context, int headBackground, int centerBackground,
            int endBackground, int arrow) {
        super(context);
        setOrientation(VERTICAL);
        mHead = headBackground;
        mCenter = centerBackground;
        mEnd = endBackground;
        mArrow = arrow;
    }

    public void setListDataAndEvent(String[] entries, View.OnClickListener listener) {
        removeAllViews();
        for (int i = 0; i < entries.length; i++) {
            LinearLayout row = new LinearLayout(getContext());
            // The id lets the shared listener tell rows apart by v.getId(): the third row has id
            // 2.
            row.setId(i);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(20, 24, 20, 24);
            // First row head, last row end, others centre; a one-row list gets the head background
            // since index 0 is tested first.
            row.setBackgroundResource(i == 0 ? mHead : i == entries.length - 1 ? mEnd : mCenter);
            TextView text = new TextView(getContext());
            text.setText(entries[i]);
            text.setTextColor(Color.BLACK);
            text.setTextSize(17);
            row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView badge = new TextView(getContext());
            badge.setTextColor(Color.RED);
            // The badge must stay the row's second child, as setMessage reads getChildAt(1).
            row.addView(badge);
            View arrow = new View(getContext());
            arrow.setBackgroundResource(mArrow);
            // The arrow is 16 by 24 pixels, not scaled for screen density.
            row.addView(arrow, new LayoutParams(16, 24));
            row.setOnClickListener(listener);
            addView(row, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Shows text beside the row's label; "" clears it.
     */
    public void setMessage(int index, String text) {
        ((TextView) ((LinearLayout) getChildAt(index)).getChildAt(1)).setText(text);
    }
}
