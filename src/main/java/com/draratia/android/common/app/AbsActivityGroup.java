package com.draratia.android.common.app;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.draratia.android.common.util.MobClickCombiner;

/**
 * The base of screens that host other screens; it reports its resume and pause to the
 * statistics.
 */
public class AbsActivityGroup extends ActivityGroup {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobClickCombiner.onError(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobClickCombiner.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobClickCombiner.onPause(this);
    }
}
