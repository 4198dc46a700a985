/*
 * Lists city names for selection, one row per city, from a copy of the list passed to
 * refreshAdapter.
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

public class SelectCityAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<PCDZAddress> mCityList = new ArrayList<PCDZAddress>();
	private int mCount = 0;
	
	public SelectCityAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View arg1, ViewGroup arg2) {
		// Inflates a new row on each call instead of reusing the recycled view.
		View v = LayoutInflater.from(mContext).inflate(R.layout.select_row, null); 
		final TextView name = (TextView) v.findViewById(R.id.address_name);
        name.setText(mCityList.get(position).mName);
		return v;
	}
	
	public void refreshAdapter(ArrayList<PCDZAddress> array) {
		// A null array leaves the current cities and count unchanged; otherwise the list is
		// replaced element by element.
		if(array != null) {
			mCityList.clear();
			mCount = array.size();
			for(int i = 0; i < mCount; i++) {
				mCityList.add(array.get(i));
			}
		}
	}
	
}
