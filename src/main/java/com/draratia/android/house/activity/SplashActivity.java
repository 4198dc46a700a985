/*
 * Shows a splash view for a fixed delay, then opens the help screen on the first launch and the
 * main screen on every later launch. Setup runs once, on the first onResume: it registers error
 * reporting, initialises the application object, posts the delayed switch on the splash view and
 * starts locating. onDestroy removes a still-pending switch and clears mActive, so the task cannot
 * start another activity after this one is gone.
 */
package com.draratia.android.house.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mobclick.android.MobclickAgent;
import com.draratia.android.common.app.AbsActivity;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;

public class SplashActivity extends AbsActivity {

    private volatile boolean mActive = true;

    /**
     * Delay in milliseconds before switching screens; 2000 is two seconds.
     */
    private int mSplashTime = 2000; 

    private Runnable mTask;
    private View mView;
    
    /**
     * Stops init from running again when onResume repeats.
     */
    private boolean mInited = false;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		enableMobClick(true);
		enableInitHook(false);
        super.onCreate(savedInstanceState);

        MobclickAgent.updateOnlineConfig(this);

        mInited = false;

        setContentView(R.layout.splash_activity);
        mView = findViewById(R.id.splash_view);
    }

	private void goMainActivity() {
        // Cleared first, so onDestroy only removes a task that has not yet run.
        mTask = null;

        if (mActive) {
        	if(!PreferenceUtils.hasAppLaunched(this)) {
        		// The flag is saved before the help screen opens, so the next launch goes straight
        		// to MainActivity.
        		PreferenceUtils.saveAppLaunched(this, true);
				Intent i = new Intent(this, HelpShowImageActivity.class);
				i.putExtra(HelpShowImageActivity.HELP_VIEW_KEY, HelpShowImageActivity.HELP_EXHIBITION_VIEW);
				startActivity(i);
				overridePendingTransition(R.anim.ssl_fade, R.anim.ssl_lighten);
				finish();
        	} else {
				Intent i = new Intent(this, MainActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.ssl_fade, R.anim.ssl_lighten);
				finish();
        	}
        }
    }


    /**
     * 初始化应用，延时后跳转主界面
     */
    private void init(){
		MobClickCombiner.onError(this);
		MobClickCombiner.setAppName(House.APP_NAME, House.getVersionName(this), this);
		
        House app = (House) getApplication();

        app.init();        
        
        mTask = new Runnable() {
			@Override
			public void run() {
				goMainActivity();
			}
        };

        mView.postDelayed(mTask, mSplashTime);
        PreferenceUtils.startLocating(getApplicationContext());
	}

	@Override
    public void onDestroy() {
        // A task still queued on the view is removed so it never fires after destruction.
        if (mTask != null) mView.removeCallbacks(mTask);

        mActive = false;
        super.onDestroy();
    }

	@Override
    public void onResume() 
	{
        super.onResume();

		if(!mInited) {
			mInited = true;
			init();
		}
    }

	
	@Override
    public void onPause()
	{
        super.onPause();
    }
	
	@Override
	public void onStop() {
		super.onStop();
		MobClickCombiner.onStop();
	}
}
