/*
 * Shows the More tab's option list and answers the MoreContext callbacks that MoreHelper uses to
 * build it. init creates a new MoreHelper, wires list clicks to handleListClick and adds the
 * helper's view. onResume rebuilds everything on every resume after the first, so the city label
 * in entry 0 picks up changes. The static checkNotify sets or clears the More tab badge on the
 * main screen from feedback and update state.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.draratia.android.common.AppContext;
import com.draratia.android.common.MoreContext;
import com.draratia.android.common.MoreHelper;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.ui.layout.ShowListLinearLayout;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.more.update.UpdateHelper;

public class MoreActivity extends AbsActivity implements MoreContext {
	// 这些索引需要和array.xml中选项的顺序相匹配
	static final int INDEX_SETTING = 0;
	static final int INDEX_HELP = 1;
	static final int INDEX_FEEDBACK = 2;
	static final int INDEX_UPDATE = 3;
	static final int INDEX_ABOUT = 4;

	private LinearLayout mLinearLayout;
	private Context mContext = null;
	private Context mMainContext;
	private boolean mJustCreated = false;
	/**
	 * Static and replaced on each init, so after a rebuild it refers to the newest helper.
	 */
	private static MoreHelper mMoreHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 启用友盟统计
		this.enableMobClick(true);
		super.onCreate(savedInstanceState);
		mJustCreated = true;
		init();
	}

	/**
	 * The context is cast to MainActivity, so only a MainActivity may be passed; null does
	 * nothing. Tab 4's badge becomes "new" when feedback is pending or the version is out of date,
	 * and is cleared with "" otherwise.
	 */
	public static void checkNotify(Context context) {
		UpdateHelper helper = UpdateHelper.getInstance();
		if (context != null
				&& (FeedbackActivity.hasFeedbackNotify() || helper
						.isCurrentVersionOut())) {
			((MainActivity) context).setTabMessage(4, "new");
		} else if (context != null) {
			((MainActivity) context).setTabMessage(4, "");
		}
	}

	public void setMainContext(MainActivity mainActivity) {
		this.mMainContext = mainActivity;
	}

	/**
	 * index is the clicked view's id, matched against the INDEX_ constants; an id that matches
	 * none does nothing.
	 */
	void handleListClick(int index) {
		switch (index) {
		case INDEX_SETTING:
			MobClickCombiner.onEvent(mContext, "more_other", "select_city");
			mContext.startActivity(new Intent(mContext,
					SelectCityActivity.class));
			break;
		case INDEX_HELP:
			MobClickCombiner.onEvent(mContext, "more_other", "help");
			mContext.startActivity(new Intent(mContext, HelpActivity.class));
			break;
		case INDEX_FEEDBACK:
			MobClickCombiner.onEvent(mContext, "more_other", "feedback");
			mContext.startActivity(new Intent(mContext, FeedbackActivity.class));
			break;
		case INDEX_UPDATE:
			MobClickCombiner.onEvent(mContext, "more_other", "check_update");
			// Update is the only option handled in place by the helper; the others start another
			// screen.
			mMoreHelper.updateCheck2();
			break;
		case INDEX_ABOUT:
			MobClickCombiner.onEvent(mContext, "more_other",
					"visitaboutscreen");
			mContext.startActivity(new Intent(mContext, AboutActivity.class));
			break;
		}
	}

	private void init() {
		setContentView(R.layout.more_activity);
		mLinearLayout = (LinearLayout) findViewById(R.id.more_activity_layout);
		mContext = this;
		mMoreHelper = new MoreHelper(this, true);
		ShowListLinearLayout listLayout = mMoreHelper.getListLayout();
		listLayout.setListDataAndEvent(mMoreHelper.getStandardOptionSource(),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						handleListClick(v.getId());
					}
				});
		mLinearLayout.addView(mMoreHelper.getContentView());
		mMoreHelper.setupBuiltinList();

	}

	/*
	 * 响应返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false marks every key as not handled by this activity.
		return false;
	}

	/*
	 * 在 onStart()方法后执行
	 */
	@Override
	public void onResume() {
		super.onResume();
		// onCreate has already called init, so the first resume only clears the flag; each later
		// resume rebuilds the list so the entries are read again.
		if (!mJustCreated) {
			refresh();
		} else {
			mJustCreated = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	void refresh() {
		init();
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public AppContext getAppContext() {
		return House.APPCONTEXT;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean hasFeedbackNotify() {
		return FeedbackActivity.hasFeedbackNotify();
	}

	@Override
	public void notifyMainActivity() {
		// Acts only after MainActivity has passed itself in through setMainContext; until then
		// nothing happens.
		if (mMainContext != null && mMainContext instanceof MainActivity) {
			MoreActivity.checkNotify(mMainContext);
		}
	}

	@Override
	public Class<?> getmRecommendListActivityClass() {
		return RecommendListActivity.class;
	}

	@Override
	public boolean getNeedUpdated(Context context) {
		UpdateHelper helper = UpdateHelper.getInstance();
		return helper.isCurrentVersionOut();
	}

	@Override
	public String getPackage() {
		return "com.draratia.android.house";
	}

	@Override
	public int getListHeadBackground() {
		return R.drawable.head_linearlayout_background;
	}

	@Override
	public int getListCenterBackground() {
		return R.drawable.center_linearlayout_background;
	}

	@Override
	public int getListEndBackground() {
		return R.drawable.end_linearlayout_background;
	}

	@Override
	public int getListArrowBackground() {
		return R.drawable.arrow;
	}

	@Override
	public String[] getListEntries() {
		String[] array = getResources().getStringArray(
				R.array.moreapp_standard_option_array);
		String city = PreferenceUtils.getCurrentCityName(this);
		if (city == null || city.length() == 0) {
			city = getString(R.string.defalut_city);
		}
		// Entry 0 is replaced with the city pattern filled with the current city; a null or empty
		// city name falls back to the default city string.
		array[0] = String.format(getString(R.string.setting_select_city_pattern), city);
		return array;
	}

	@Override
	public int getFeedbackEntryIndex() {
		return INDEX_FEEDBACK;
	}
	 @Override
	 public int getUpdateEntryIndex() {
	 return INDEX_UPDATE;
	 }
}
