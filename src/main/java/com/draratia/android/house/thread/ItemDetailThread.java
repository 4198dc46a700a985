package com.draratia.android.house.thread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draratia.android.common.thread.AbstractThread;
import com.draratia.android.common.thread.ThreadConstants;
import com.draratia.android.house.House;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is used to get item detail through item_id.
 * 
 */
public class ItemDetailThread extends AbstractThread {

	private Long mId;
	private final String URL = "http://api.house-service.example/core/1/item_detail?channel=house&item_id=%d";
	private String mUrl;
	
	public ItemDetailThread(Handler handler, long id) {
		super(House.APPCONTEXT, handler);
		// The id is formatted into the request URL once, here; run only passes it to setUrl.
		mUrl = String.format(URL, id);
		mId = id;
	}

	@Override
	public void run() {
		super.setUrl(mUrl);
		try {
			String content = super.executeGet();
			// Any network or JSON failure, including a reply without "message", sends
			// WHAT_OTHER_ERROR; success sends a what 0 message carrying the raw body and the id.
			if (isSuccessful(content)) {
				mHandler.sendMessage(getMessageByContent(content));
			} else {
				mHandler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(ThreadConstants.WHAT_OTHER_ERROR);
		}
	}
	
	@Override
	protected Message getMessageByContent(String content) {
		Bundle bundle = new Bundle();
		bundle.putString("handler_data", content);
		bundle.putLong("id", mId);
		Message msg = new Message();
		msg.setData(bundle);
		return msg;
	}

	@Override
	protected boolean isSuccessful(String content) throws JSONException {
		if (content != null) {
			JSONObject jsonObject = new JSONObject(content);
			String message = jsonObject.getString("message");
			if ("success".equals(message)) {
				return true;
			}
		}
		return false;
	}

}
