/*
 * Runs a GET for one community's detail and reports to the handler given at construction. If the
 * reply's message field equals SUCCESS, the whole reply goes on in the bundle under HANDLER_DATA.
 * Anything else, including a failed request or a reply that is not JSON, sends a WHAT_ERROR
 * message.
 */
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
 * Fetches a community's detail for a {@link CommunityDetailHandler}.
 */
public class CommunityDetailThread extends AbstractThread {

	private final String URL = "http://api.listing.example/core/1/community_detail?channel=house&group_id=%d";
	private final String mUrl;

	public CommunityDetailThread(Handler handler, long groupId) {
		super(House.APPCONTEXT, handler);
		// The group id fills the %d of the request address once, here; run only sets the result.
		mUrl = String.format(URL, groupId);
	}

	@Override
	public void run() {
		super.setUrl(mUrl);
		try {
			String content = super.executeGet();
			if (isSuccessful(content)) {
				mHandler.sendMessage(getMessageByContent(content));
			} else {
				mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
			}
		} catch (Exception e) {
			mHandler.sendEmptyMessage(ThreadConstants.WHAT_ERROR);
		}
	}

	@Override
	protected Message getMessageByContent(String content) {
		Bundle bundle = new Bundle();
		bundle.putString(ThreadConstants.HANDLER_DATA, content);
		Message msg = new Message();
		msg.setData(bundle);
		return msg;
	}

	@Override
	protected boolean isSuccessful(String content) throws JSONException {
		return content != null && ThreadConstants.SUCCESS.equals(
				new JSONObject(content).getString(ThreadConstants.MESSAGE));
	}
}
