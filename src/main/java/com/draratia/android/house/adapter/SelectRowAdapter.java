/*
 * Backs a selection list whose rows each show one name, which subclasses supply through getName.
 * refresh replaces the whole row set and tells the list to redraw. Because the items are copied
 * into the adapter's own list, later changes to the list a caller passed in only show after the
 * next refresh.
 */
package com.draratia.android.house.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.draratia.android.house.R;

/**
 * Rows of select_pcdz_row that show only a name, without label or indicator.
 */
abstract class SelectRowAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<T> mList = new ArrayList<T>();

    SelectRowAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    protected abstract String getName(T item);

    /**
     * Shows the given rows; null shows none.
     */
    public void refresh(List<T> list) {
        mList.clear();
        if (list != null) {
            mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // A recycled row already has its label, colour label and indicator hidden, so only a newly
        // inflated row needs them set. The name is set on every row, new or recycled.
        if (v == null) {
            v = mInflater.inflate(R.layout.select_pcdz_row, parent, false);
            v.findViewById(R.id.label).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.color_label).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.indicator).setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.name)).setText(getName(mList.get(position)));
        return v;
    }
}
