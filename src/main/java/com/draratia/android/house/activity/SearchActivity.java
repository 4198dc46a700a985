package com.draratia.android.house.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.draratia.android.common.location.LocationUtils;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;

/**
 * The search tab: the communities on the map (child 0) or in a list (child 1), one at a time,
 * starting with the one last shown.
 */
public class SearchActivity extends ActivityGroup {

	private static final Class<?>[] CHILDREN = { SearchOnMapActivity.class, SearchInListActivity.class };

	private LinearLayout mContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_activity);
		mContainer = (LinearLayout) findViewById(R.id.container);
		changeActivity(PreferenceUtils.getLastView(this));
	}

	/**
	 * Shows child which: 0 the map, 1 the list.
	 */
	public void changeActivity(int which) {
		PreferenceUtils.setLastView(this, which);
		Intent intent = new Intent(this, CHILDREN[which]).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		View view = getLocalActivityManager().startActivity("search" + which, intent).getDecorView();
		Activity child = getLocalActivityManager().getActivity("search" + which);
		if (child instanceof SearchOnMapActivity) {
			((SearchOnMapActivity) child).setSearchContext(this);
		} else {
			((SearchInListActivity) child).setSearchContext(this);
		}
		mContainer.removeAllViews();
		mContainer.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

	/**
	 * Asks the user to turn on a location provider when none is on.
	 */
	public static void checkNetProvider(Activity activity) {
		LocationUtils.checkNetProvider(activity, activity.getString(R.string.location_prompt_tip),
				activity.getString(R.string.location_no_provider_prompt),
				activity.getString(R.string.go_setting),
				activity.getString(R.string.fail_open_location_setting));
	}
}
