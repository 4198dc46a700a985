/*
 * Lists address entries for selection, each with an optional label and an indicator of a further
 * level. Whether any row can show the indicator is fixed at construction; after that it follows
 * each entry's mCount. setData swaps in the caller's list, and recycled rows keep their holder in
 * the view tag.
 */
package com.draratia.android.house.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.house.R;
import com.draratia.android.house.data.PCDZAddress;

import java.util.ArrayList;
import java.util.List;

public class SelectPcdzAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater;
	private List<PCDZAddress> mPcdzList;
	/**
	 * When false, the indicator is hidden once at inflation and never touched again.
	 */
	private final boolean mHasSubLevel;

	public SelectPcdzAdapter(Context context, boolean hasSublevel) {
		mHasSubLevel = hasSublevel;
		mInflater = LayoutInflater.from(context);
		mPcdzList = new ArrayList<PCDZAddress>();
	}

	@Override
	public int getCount() {
		return mPcdzList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPcdzList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int p, View v, ViewGroup parent) {
		final ViewHolder holder;
		if (v == null) {
			v = mInflater.inflate(R.layout.select_pcdz_row, null);
			holder = new ViewHolder();
			holder.label = (TextView) v.findViewById(R.id.label);
			holder.colorlabel = v.findViewById(R.id.color_label);
			holder.name = (TextView) v.findViewById(R.id.name);
			holder.indicator = v.findViewById(R.id.indicator);
			// Set only at inflation; recycled rows keep this state and getView changes it below
			// per entry.
			if (mHasSubLevel) {
				holder.indicator.setVisibility(View.VISIBLE);
			} else {
				holder.indicator.setVisibility(View.GONE);
			}
			v.setTag(holder);
		} else {
			//复用View加快程序运行速度
			holder = (ViewHolder) v.getTag();
		}
		final PCDZAddress item = mPcdzList.get(p);
		// Entries without a label hide the label and its colour mark as INVISIBLE, which keeps
		// their space, unlike GONE.
		if (item.mLabel != null) {
			holder.colorlabel.setVisibility(View.VISIBLE);
			holder.label.setVisibility(View.VISIBLE);
			holder.label.setText(item.mLabel);
		} else {
			holder.colorlabel.setVisibility(View.INVISIBLE);
			holder.label.setVisibility(View.INVISIBLE);
		}
		holder.name.setText(item.mName);
		if (mHasSubLevel) {
			// Only entries with a positive mCount show the indicator; INVISIBLE keeps its place in
			// the row either way.
			if (item.mCount > 0) {
				holder.indicator.setVisibility(View.VISIBLE);
			} else {
				holder.indicator.setVisibility(View.INVISIBLE);
			}
		}

		return v;
	}

    public void setData(List<PCDZAddress> addressList) {
        // Keeps the caller's list, not a copy, and does not notify; the rows change after
        // notifyDataSetChanged.
        mPcdzList = addressList;
    }

	static class ViewHolder {
		public TextView label;
		public TextView name;
		public View colorlabel;
		public View indicator;
	}
}
