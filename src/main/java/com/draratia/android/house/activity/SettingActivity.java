/*
 * Settings screen with a map zoom button switch and an entry that opens the city picker.
 * Preferences are stored in the private shared preferences file "rent_setting". The city entry's
 * title shows SelectActivity.mCity, or a default city string when that is null or empty. The title
 * is rebuilt in onResume, so a city chosen in SelectCityActivity appears when this screen comes
 * back.
 */
package com.draratia.android.house.activity;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;

import com.draratia.android.common.app.AbsPreferenceActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;


public class SettingActivity extends AbsPreferenceActivity {
	private CheckBoxPreference mChoiceZoomButton;
	private Preference mSelectCityButton;
	PreferenceManager mManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		super.onCreate(savedInstanceState);
		mManager = getPreferenceManager();
		// The file name and mode must be set before addPreferencesFromResource, so the preferences
		// inflated from the XML read and write this file.
		mManager.setSharedPreferencesName("rent_setting");
		mManager.setSharedPreferencesMode(MODE_PRIVATE);
		addPreferencesFromResource(R.xml.setting);
		mChoiceZoomButton = (CheckBoxPreference)findPreference("show_map_zoom_button");
		// After inflation the checkbox is set from PreferenceUtils.isShowZoom.
		mChoiceZoomButton.setChecked(PreferenceUtils.isShowZoom(this));
		mChoiceZoomButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MobClickCombiner.onEvent(SettingActivity.this, "menu_setting", "map_zoom");
				if(!PreferenceUtils.isShowZoom(SettingActivity.this))
				{
					PreferenceUtils.setShowZoom(SettingActivity.this, false);
		    	}
		    	else
		    	{
		    		PreferenceUtils.setShowZoom(SettingActivity.this, true);
		    	}
				// Returning false leaves the click to the preference's default handling.
				return false;
			}
		});
		
		mSelectCityButton = findPreference("setting_select_city");
		String city = SelectActivity.mCity;
		if (city == null || city.length() == 0) {
			city = getString(R.string.defalut_city);
		}
		// Example: with mCity empty, the pattern is filled with the default city string.
		mSelectCityButton.setTitle(String.format(getString(R.string.setting_select_city_pattern), city));
		mSelectCityButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				MobClickCombiner.onEvent(SettingActivity.this, "menu_setting", "select_city");
				selectCity();
				return false;
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the title logic from onCreate because SelectCityActivity can change
		// SelectActivity.mCity while this screen is paused.
		String city = SelectActivity.mCity;
		if (city == null || city.length() == 0) {
			city = getString(R.string.defalut_city);
		}
		mSelectCityButton.setTitle(String.format(getString(R.string.setting_select_city_pattern), city));
	}
	
	void selectCity() {
		Intent i = new Intent(this, SelectCityActivity.class);
		// Started without asking for a result; onResume picks up the new city.
		startActivity(i);
	}
	
}
