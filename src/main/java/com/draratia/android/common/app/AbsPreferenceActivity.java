/*
 * Settings-screen base that reports resume and pause to the statistics only after a subclass calls
 * enableMobClick(true); unlike AbsActivity, it registers no error reports in onCreate.
 */
package com.draratia.android.common.app;

import android.preference.PreferenceActivity;

import com.draratia.android.common.util.MobClickCombiner;

/**
 * The base of settings screens; see {@link AbsActivity#enableMobClick(boolean)}.
 */
public class AbsPreferenceActivity extends PreferenceActivity {

    /**
     * Off by default; it must be set before the first onResume for that resume to be reported.
     */
    private boolean mMobClick;

    protected void enableMobClick(boolean enable) {
        mMobClick = enable;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMobClick) {
            MobClickCombiner.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMobClick) {
            MobClickCombiner.onPause(this);
        }
    }
}
