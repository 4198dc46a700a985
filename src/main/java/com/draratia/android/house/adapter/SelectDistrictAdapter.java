/*
 * Lists districts for selection, each name followed by its zone count in parentheses. refresh
 * takes the caller's list and looks up every count from the address database. getView then only
 * reads the two lists by position.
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
import com.draratia.android.house.db.PCDZAddressManager;

import java.util.ArrayList;

public class SelectDistrictAdapter extends BaseAdapter{
	
	private Context mContext;
	private ArrayList<PCDZAddress> mAddressList;
	private int mCount = 0;
	private ArrayList<Integer> mZoneCountList = new ArrayList<Integer>();
	
	public SelectDistrictAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		// Stays 0 until refresh, so getView is not reached while mAddressList is null.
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
	public View getView(int position, View view, ViewGroup arg2) {
		// Inflates a new row on each call instead of reusing the recycled view.
		View v = LayoutInflater.from(mContext).inflate(R.layout.select_row, null);
        final TextView name = (TextView) v.findViewById(R.id.address_name);
        // e.g. a district with 12 zones reads "Name(12)", the count coming from mZoneCountList at
        // the same position.
        name.setText(mAddressList.get(position).mName + "(" + mZoneCountList.get(position) + ")");
		return v;
	}

	
	/**
	 * Keeps the caller's list itself. Zone counts are looked up here, once per refresh, so that
	 * getView does no database work. mZoneCountList positions match mAddressList.
	 */
	public void refresh(ArrayList<PCDZAddress> addressList) {
		mAddressList = addressList;
		mCount = mAddressList.size();
		mZoneCountList.clear();
		
		PCDZAddressManager manager = new PCDZAddressManager(mContext);
		// The database is opened once for the whole loop, with one lookup per district, and closed
		// after it.
		manager.openDatabase();
		for(int i = 0; i < mCount; i++) {
			int count = manager.getZoneNumberByDistrictId(mAddressList.get(i).mId);
			mZoneCountList.add(count);
		}
		manager.closeDatabase();
	}
}
