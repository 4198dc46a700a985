package com.draratia.android.common.app;

import android.app.Activity;
import android.os.Bundle;

import com.draratia.android.common.util.MobClickCombiner;

/**
 * The base of the app's screens. Subclasses choose, before super.onCreate, whether the screen
 * reports its resume and pause to the statistics (enableMobClick) and whether it registers for
 * error reports when it is created (enableInitHook, on unless a screen does that itself).
 */
public class AbsActivity extends Activity {

    private boolean mMobClick;
    private boolean mInitHook = true;

    protected void enableMobClick(boolean enable) {
        mMobClick = enable;
    }

    protected void enableInitHook(boolean enable) {
        mInitHook = enable;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mInitHook) {
            MobClickCombiner.onError(this);
        }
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
