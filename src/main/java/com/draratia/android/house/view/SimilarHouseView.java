/*
 * Rebuilds its rows from the given list on each fillData call, removing earlier rows first so that
 * calls replace rather than add. Each row captures its own listing. Its button opens the dialer
 * with that listing's phone number already entered, and ACTION_DIAL leaves placing the call to the
 * user.
 */
package com.draratia.android.house.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.house.R;
import com.draratia.android.house.data.SimilarHouse;

import java.util.List;

/**
 * The same agent's other listings, one row each: title, agency and contact, price, and a button
 * that dials the agent.
 */
public class SimilarHouseView extends LinearLayout {

    public SimilarHouseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void fillData(List<SimilarHouse> list) {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (final SimilarHouse house : list) {
            // mPrice divided by 10000 fills the house_total_price format, and the ten_thousand
            // string is appended after it.
            View row = inflater.inflate(R.layout.similar_house_item, this, false);
            ((TextView) row.findViewById(R.id.head_text)).setText(house.mTitle);
            ((TextView) row.findViewById(R.id.center_text)).setText(house.mCompany + "  " + house.mContact);
            ((TextView) row.findViewById(R.id.end_text)).setText(String.format(
                    getContext().getString(R.string.house_total_price), house.mPrice / 10000)
                    + getContext().getString(R.string.ten_thousand));
            row.findViewById(R.id.call).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    getContext().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + house.mPhone)));
                }
            });
            addView(row);
        }
    }
}
