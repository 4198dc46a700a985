/*
 * Lists the houses the user has called, reading their detail records from DetailDBManager when
 * built and again on every notifyDataSetChanged. getView fills a called_history_item row with the
 * title, the price in units of ten thousand, a room and area line, the formatted address and the
 * last call time. The last call time uses a separate format string when the call fell on the
 * current day. getCount, getItem and getView all read one in-memory list, which only changes on a
 * reload.
 */
package com.draratia.android.house.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draratia.android.house.R;
import com.draratia.android.house.data.ItemDetail;
import com.draratia.android.house.db.DetailDBManager;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public class CalledHistoryListAdapter extends BaseAdapter {
    private Context mContext;
    private List<ItemDetail> mRentDetailLists;

    public CalledHistoryListAdapter(Context context) {
        mContext = context;
        genCalledListData();
    }

    /**
     * Opens the database just long enough to copy the records out, then closes it, so no
     * connection stays open between reloads.
     */
    private void genCalledListData() {
        DetailDBManager ddbm = new DetailDBManager(mContext);
        mRentDetailLists = ddbm.getCalledDetailData();
        ddbm.closeDatabase();
    }

    @Override
    public int getCount() {
        return mRentDetailLists.size();
    }

    @Override
    public Object getItem(int position) {
        return mRentDetailLists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemDetail calledData = mRentDetailLists.get(position);
        View v = convertView;
        // Only a null convertView is inflated, since a recycled row already has this layout; every
        // field below is set again so a reused row keeps nothing of its previous record.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.called_history_item, null);
        }

        TextView titleTextView = (TextView) v.findViewById(R.id.favourite_item_title);
        String titleStr = calledData.mTitle;
        titleTextView.setText(titleStr);

        TextView priceTextView = (TextView) v.findViewById(R.id.favourite_item_price_textview);
        // The price is divided by 10000 and followed by the ten-thousand unit string, so a stored
        // 1500000 shows as 150, with number and unit coloured by separate font tags.
        String priceStr =
                "<font color=\"#469405\">" + (calledData.mPrice / 10000) + "</font><font color=\"#333333\">"
                        + mContext.getResources().getString(R.string.ten_thousand) + "</font>";
        priceTextView.setText(Html.fromHtml(priceStr));
        priceTextView.setVisibility(View.VISIBLE);
        TextView roomNumberView = (TextView) v.findViewById(R.id.favourite_item_room_info);
        String roomNum = calledData.mRoom;
        String roomNumStr = mContext.getResources().getString(R.string.rent_favourite_room_info_num);
        roomNumStr = String.format(roomNumStr, roomNum);

        int roomArea = calledData.mArea;
        StringBuffer buffer = new StringBuffer();

        // Room text with a positive area gives "room/area m²", room text alone is shown as is,
        // area alone gets the squared unit, and with neither the unknown string is shown; an area
        // of 0 or less counts as missing.
        if (roomNumStr.trim().length() > 0) {
            if (roomArea > 0) {
                buffer.append(roomNumStr).append("/").append(roomArea).append("m<sup><small>2</small></sup>");
            }
            else {
                buffer.append(roomNumStr);
            }
        }
        else {
            if (roomArea > 0) {
                buffer.append(roomArea).append("m<sup><small>2</small></sup>");
            }
            else {
                buffer.append(mContext.getResources().getString(R.string.unknown));
            }
        }
        roomNumberView.setText(Html.fromHtml(buffer.toString()));

        TextView addressTV = (TextView) v.findViewById(R.id.favourite_item_address);
        String addStr = calledData.mAddress;
        String addStrFormat = mContext.getString(R.string.rent_favourite_room_address);
        addStrFormat = String.format(addStrFormat, addStr);
        addressTV.setText(addStrFormat);

        TextView calledTextView = (TextView) v.findViewById(R.id.called_history_data);
        long lastCallTime = calledData.mLastCalledTime;
        long curTimes = System.currentTimeMillis();
        Date lastData = new Date(lastCallTime);
        Date curData = new Date(curTimes);
        SimpleDateFormat sf;
        // The today format is chosen only when day of month, month and year all match the current
        // time, so a call late yesterday still gets the full format.
        if (lastData.getDate() == curData.getDate() && lastData.getMonth() == curData.getMonth()
                && lastData.getYear() == curData.getYear()) {
            sf = new SimpleDateFormat(mContext.getString(R.string.rent_called_last_call_time_format_today));
        }
        else {
            sf = new SimpleDateFormat(mContext.getString(R.string.rent_called_last_call_time_format));
        }
        String dataStr = sf.format(lastData);
        calledTextView.setText(dataStr);
        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        // Reloads from the database first so the list view reads the new records once the base
        // class notifies it.
        genCalledListData();
        super.notifyDataSetChanged();
    }
}
