/*
 * Feeds SelectRowAdapter with a line's stations, each row showing the station's mName, in the
 * order refresh receives them.
 */
package com.draratia.android.house.adapter;

import android.content.Context;

import com.draratia.android.house.data.SubwayStation;

/**
 * A line's stations in ride order.
 */
public class SelectSubwayStationAdapter extends SelectRowAdapter<SubwayStation> {

    public SelectSubwayStationAdapter(Context context) {
        super(context);
    }

    @Override
    protected String getName(SubwayStation station) {
        return station.mName;
    }
}
