package com.draratia.android.house.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draratia.android.house.data.SimilarHouse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析同一个中介的更多房源数据，并通知监听器
 * 
 *          format: 
 *          [data]: JSON object containing the following 
 *          [aggregate_items]: JSON array with objects, each of which contains the following: 
 *          [title]: full title of the item 
 *          [contact_person]: contact person for house item 
 *          [phone]: phone number to contact person 
 *          [price]: price of the item 
 *          [agency_name]: name of the company listing the item
 */
public class SimilarHandler extends Handler {
    
    private static final String TAG = "SimilarHandler"; 
    
    public static final String JSON_DATA_KEY = "data";
    public static final String JSON_AGGREGATE_ITEMS_KEY = "aggregate_items";
    public static final String JSON_AGENCY_NAME_KEY = "agency_name";
    public static final String JSON_CONTACT_PERSON_KEY = "contact_person";
    public static final String JSON_PHONE_KEY = "phone";
    public static final String JSON_PRICE_KEY = "price";
    public static final String JSON_TITLE_KEY = "title";

    /**
     * Items from every handled message are appended. The list is never cleared here.
     */
    private List<SimilarHouse> mSimilarList = new ArrayList<SimilarHouse>();
    private SimilarListener mListener;

    public SimilarHandler(SimilarListener listener) {
        super();

        mListener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        Bundle bundle = msg.getData();
        // The key written by SimilarThread.getMessageByContent.
        String data = bundle.getString("handler_data");
        long id = bundle.getLong("id");
        try {
            // Any exception while parsing, including a missing field, reports false. Items added
            // before it stay in the list.
            JSONObject obj = new JSONObject(data).getJSONObject(JSON_DATA_KEY);
            JSONArray array = obj.getJSONArray(JSON_AGGREGATE_ITEMS_KEY);
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject item = array.getJSONObject(i);
                SimilarHouse similar = new SimilarHouse();
                similar.mCompany = item.getString(JSON_AGENCY_NAME_KEY);// 经纪公司
                similar.mContact = item.getString(JSON_CONTACT_PERSON_KEY);// 联系人
                similar.mPhone = item.getString(JSON_PHONE_KEY);// 联系电话
                similar.mPrice = item.getInt(JSON_PRICE_KEY);// 价钱
                similar.mTitle = item.getString(JSON_TITLE_KEY);// 标题
                mSimilarList.add(similar);
            }
            // Reports true only after every item has been parsed.
            mListener.update(true);
        } catch (Exception e) {
            mListener.update(false);
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Returns the handler's own list, which grows with later messages.
     */
    public List<SimilarHouse> getSimilarDataList() {
        return mSimilarList;
    }

}
