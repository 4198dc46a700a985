package com.draratia.android.common.app;

/**
 * A screen whose list loads pictures: the adapter set with setLifeCycleMonitor follows the
 * screen's resume, stop and destroy.
 */
public class IconActivity extends AbsActivity {

    private IconAdapter<?, ?> mMonitor;

    protected void setLifeCycleMonitor(IconAdapter<?, ?> adapter) {
        mMonitor = adapter;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mMonitor != null) {
            mMonitor.onResume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMonitor != null) {
            mMonitor.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMonitor != null) {
            mMonitor.onDestroy();
        }
    }
}
