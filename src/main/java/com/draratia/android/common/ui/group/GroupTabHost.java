/*
 * Builds its tab row from GroupStub entries and keeps parallel icon, label and badge arrays,
 * indexed like the stubs and like the row's children. setActiveTab restyles every tab from these
 * arrays, a tap calls setActiveTab then fireTabChanged, and setMessage edits one badge. Calls made
 * before setTabs find empty arrays and change only the stored index or nothing.
 */
package com.draratia.android.common.ui.group;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, each an icon over a label, with a badge for news. A tap makes a tab active and
 * fires the change.
 */
public class GroupTabHost extends LinearLayout {

    interface OnTabChangedListener {
        void onTabChanged(int index);
    }

    /**
     * Empty rather than null, so setActiveTab and setMessage do nothing before setTabs instead of
     * throwing.
     */
    private GroupStub[] mStubs = new GroupStub[0];
    private ImageView[] mIcons = new ImageView[0];
    private TextView[] mLabels = new TextView[0];
    private TextView[] mBadges = new TextView[0];
    /**
     * Starts at 0 and survives setTabs, which reapplies it to the new tabs.
     */
    private int mActive;
    private int mNewMessageIcon;
    private OnTabChangedListener mListener;

    public GroupTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setNewMessageIcon(int resId) {
        mNewMessageIcon = resId;
    }

    void setTabs(GroupStub[] stubs, OnTabChangedListener listener) {
        mStubs = stubs;
        mListener = listener;
        // Old children are dropped so child i is tab i, which setActiveTab relies on.
        removeAllViews();
        mIcons = new ImageView[stubs.length];
        mLabels = new TextView[stubs.length];
        mBadges = new TextView[stubs.length];
        for (int i = 0; i < stubs.length; i++) {
            final int index = i;
            FrameLayout tab = new FrameLayout(getContext());
            LinearLayout column = new LinearLayout(getContext());
            column.setOrientation(VERTICAL);
            column.setGravity(Gravity.CENTER);
            mIcons[i] = new ImageView(getContext());
            column.addView(mIcons[i]);
            mLabels[i] = new TextView(getContext());
            mLabels[i].setText(stubs[i].mLabel);
            mLabels[i].setTextSize(12);
            column.addView(mLabels[i], new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, 0));
            tab.addView(column, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            mBadges[i] = new TextView(getContext());
            mBadges[i].setTextColor(Color.WHITE);
            mBadges[i].setTextSize(10);
            mBadges[i].setVisibility(GONE);
            // The badge sits over the icon column at the tab's top right corner, hidden until
            // setMessage gives it text.
            tab.addView(mBadges[i], new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setActiveTab(index);
                    fireTabChanged();
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the row, a third each for
            // three tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Restyles the new tabs without firing the listener; an index past the new tab count
        // leaves no tab active.
        setActiveTab(mActive);
    }

    public void setActiveTab(int index) {
        mActive = index;
        for (int i = 0; i < mStubs.length; i++) {
            boolean on = i == index;
            mIcons[i].setImageResource(on ? mStubs[i].mIconOn : mStubs[i].mIconOff);
            mLabels[i].setTextColor(on ? Color.WHITE : Color.LTGRAY);
            getChildAt(i).setSelected(on);
        }
    }

    /**
     * Reports whichever tab is active, not necessarily one just tapped; nothing happens without a
     * listener.
     */
    public void fireTabChanged() {
        if (mListener != null) {
            mListener.onTabChanged(mActive);
        }
    }

    /**
     * Shows text ("new") as the tab's badge; "" hides it.
     */
    public void setMessage(int index, String text) {
        // Indexes at or past the tab count are ignored; null text hides the badge like an empty
        // string.
        if (index < mBadges.length) {
            mBadges[index].setText(text);
            mBadges[index].setBackgroundResource(mNewMessageIcon);
            mBadges[index].setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
        }
    }
}
