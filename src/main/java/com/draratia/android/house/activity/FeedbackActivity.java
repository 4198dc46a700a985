/*
 * Hosts a feedback form whose view and submission logic come from FeedbackHelper, and acts as the
 * helper's FeedbackContext so the helper can call back to toggle the submit button, read and store
 * contact details through PreferenceUtils, and fetch calling details. Opening the screen clears
 * the "feedback_notify" flag in default shared preferences. onCreate must build the helper before
 * initUI, because initUI asks the helper for its content view and the submit listener uses it.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.FeedbackContext;
import com.draratia.android.common.FeedbackHelper;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.NetworkUtils;
import com.draratia.android.common.util.UIUtils;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;

public class FeedbackActivity extends AbsActivity implements FeedbackContext {
	private FeedbackHelper mFeedbackHelper;
	private LinearLayout mLinearLayout;
	private TextView feedback_submit;

	private void initFeedbackHelper() {
		mFeedbackHelper = new FeedbackHelper(this);
	}

	/**
	 * Returns false when the flag has never been written.
	 */
	public static boolean hasFeedbackNotify() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(House.getAppContext());
		return settings.getBoolean("feedback_notify", false);
	}

	public static void clearFeedbackNotify() {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(House.getAppContext());
		// commit writes synchronously, and its success result is ignored.
		settings.edit().putBoolean("feedback_notify", false).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feedback);
		// After this, hasFeedbackNotify returns false until the flag is set to true again.
		clearFeedbackNotify();
		initFeedbackHelper();
		initUI();
	}

	public static void getFeedBackPrompt(Context context) {
		FeedbackHelper.getFeedBackPrompt(House.APPCONTEXT, context);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initUI() {
		ImageView backIV = (ImageView) findViewById(R.id.back_imageview);
		backIV.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mLinearLayout = (LinearLayout) findViewById(R.id.feedback_layout);
		feedback_submit = (TextView) findViewById(R.id.feedback_submit);
		// Submit starts disabled and grey; only setSubmitEnabled turns it back on.
		feedback_submit.setEnabled(false);
		feedback_submit.setTextColor(Color.LTGRAY);
		feedback_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a network, the tap only shows a toast; nothing is saved or sent.
				if (NetworkUtils.isNetworkAvailable(FeedbackActivity.this)) {
					// On each tap, these run in order: save contact preferences, show the dialog,
					// then start the helper's thread.
					mFeedbackHelper.writeContactPreferenecs();
					mFeedbackHelper.showFeedbackDialog();
					mFeedbackHelper.initThread();
				} else {
					UIUtils.displayLongTimeToast(FeedbackActivity.this,
							R.string.network_unavailable);
				}
			}
		});
		// getContentView is read only after initContentView has been called.
		mFeedbackHelper.initContentView();
		mLinearLayout.addView(mFeedbackHelper.getContentView());
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void setSubmitEnabled(boolean isEnable) {
		feedback_submit.setEnabled(isEnable);
		if (isEnable) {
			feedback_submit.setTextColor(Color.WHITE);
		} else {
			feedback_submit.setTextColor(Color.LTGRAY);
		}
	}

	@Override
	public AppContext getAppContext() {
		return House.APPCONTEXT;
	}

	@Override
	public String getContactInfo() {
		// The contact accessors below delegate to PreferenceUtils with this activity as the
		// context.
		return PreferenceUtils.getContactInfo(this);
	}

	@Override
	public boolean getHasContactInfo() {
		return PreferenceUtils.getHasContactInfo(this);
	}

	@Override
	public void setContactInfo(String contact) {
		PreferenceUtils.setContactInfo(this, contact);
	}

	@Override
	public void setHasContactInfo(boolean isContact) {
		PreferenceUtils.setHasContactInfo(this, isContact);
	}

	@Override
	public String getCallingNumber() {
		// These calling values are returned to the helper as fixed strings, while the display
		// string comes from resources.
		return "4000000000";
	}

	@Override
	public String getCallingExtention() {
		return "2";
	}

	@Override
	public String getCallingString() {
		return getString(R.string.feedback_telephone_number);
	}

}
