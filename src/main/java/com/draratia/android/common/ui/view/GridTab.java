/*
 * addTab only records a tab's label, colours and backgrounds; compose builds the views into rows
 * and refresh styles the selected one. Tabs added after compose have no view until compose runs
 * again. setSelectedIndex before compose only stores the index, which compose then applies.
 */
package com.draratia.android.common.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs laid out in rows of a fixed number of columns; one is selected at a time. Add the tabs,
 * then compose.
 */
public class GridTab extends LinearLayout {

    public interface GridTabListener {
        void tabClicked(int tab);
    }

    private static class Tab {
        String label;
        int textColor;
        int selTextColor;
        int bgRes;
        int selBgRes;
        TextView view;
    }

    /**
     * Must be positive, as compose takes the tab index modulo it.
     */
    private final int mColumns;
    private final List<Tab> mTabs = new ArrayList<Tab>();
    /**
     * 0 by default, so the first tab is selected unless set otherwise.
     */
    private int mSelected;
    private GridTabListener mListener;

    public GridTab(Context context, int columns) {
        super(context);
        mColumns = columns;
        setOrientation(VERTICAL);
    }

    public void addTab(String label, int textColor, int selTextColor, int bgRes, int selBgRes) {
        Tab tab = new Tab();
        tab.label = label;
        tab.textColor = textColor;
        tab.selTextColor = selTextColor;
        tab.bgRes = bgRes;
        tab.selBgRes = selBgRes;
        mTabs.add(tab);
    }

    public void setSelectedIndex(int index) {
        mSelected = index;
        refresh();
    }

    public void setListener(GridTabListener listener) {
        mListener = listener;
    }

    public void compose() {
        removeAllViews();
        LinearLayout row = null;
        for (int i = 0; i < mTabs.size(); i++) {
            // A new row starts at each multiple of the column count: five tabs in three columns
            // give rows of 0-2 and 3-4, and the short row's two tabs each take half its width
            // since weights are shared within a row.
            if (i % mColumns == 0) {
                row = new LinearLayout(getContext());
                addView(row, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            }
            final int index = i;
            TextView view = new TextView(getContext());
            view.setGravity(Gravity.CENTER);
            view.setPadding(0, 12, 0, 12);
            view.setText(mTabs.get(i).label);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is restyled before the listener hears of the click.
                    setSelectedIndex(index);
                    if (mListener != null) {
                        mListener.tabClicked(index);
                    }
                }
            });
            mTabs.get(i).view = view;
            row.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < mTabs.size(); i++) {
            Tab tab = mTabs.get(i);
            // Tabs added since the last compose have no view yet and are skipped.
            if (tab.view != null) {
                boolean selected = i == mSelected;
                tab.view.setTextColor(selected ? tab.selTextColor : tab.textColor);
                tab.view.setBackgroundResource(selected ? tab.selBgRes : tab.bgRes);
                tab.view.setSelected(selected);
            }
        }
    }
}
