package com.draratia.android.house.adapter;

import android.content.Context;

import com.draratia.android.house.data.SubwayLine;

/**
 * A city's subway lines, each shown by its display name.
 */
public class SelectSubwayLineAdapter extends SelectRowAdapter<SubwayLine> {

    public SelectSubwayLineAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getName(SubwayLine line) {
        return line.mDisplayName;
    }
}
