/*
 * Hosts the app's five-tab main screen and runs its startup work. onCreate builds the tab group
 * and starts a background thread that checks for updates, waits three seconds, then posts to
 * StartupHandler on the UI thread. StartupHandler shows a feedback, app-alert or tip prompt and
 * refreshes the More tab badge. onCreate also binds the subscription service; once connected,
 * mSubscription is checked and a one-shot timer marks the History tab "new" if it reports new
 * items. The class also answers MainContext queries, keeps a used-times counter in shared
 * preferences, and asks for confirmation before exiting on back.
 */
package com.draratia.android.house.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.LinearLayout;

import com.draratia.android.common.MainContext;
import com.draratia.android.common.MainHelper;
import com.draratia.android.common.app.AbsActivityGroup;
import com.draratia.android.common.ui.group.GroupHelper;
import com.draratia.android.common.ui.group.GroupStub;
import com.draratia.android.common.ui.group.GroupTabHost;
import com.draratia.android.common.util.AppAlert;
import com.draratia.android.common.util.MobClickCombiner;
import com.draratia.android.house.House;
import com.draratia.android.house.ImageManager;
import com.draratia.android.house.PreferenceUtils;
import com.draratia.android.house.R;
import com.draratia.android.house.db.DetailDBManager;
import com.draratia.android.house.service.Subscription;
import com.draratia.android.more.update.UpdateHelper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbsActivityGroup implements GroupHelper.TabListener,
		MainContext {
	/**
	 * Shared preferences file name and key under which getUsedTimes and setUsedTimes keep the
	 * usage count.
	 */
	private final String FEEDBACKTIMESHARE = "news_feed_back_share";
	private final String FEEDBACKTIMEVALUE = "news_feed_back_value";
	private LinearLayout mContainer;
	private MainHelper mMainHelper;

	/**
	 * Set by mConnection when the service binds and cleared on disconnect, so readers such as
	 * CheckSubscription must check for null; it is also read from the timer's background thread.
	 */
	protected Subscription mSubscription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_activity);
		initTab();
		initMainHelper();
		// StartupHandler is created here on the UI thread, so its handleMessage runs on the UI
		// thread even though StartupThread sends the message from the background.
		StartupThread thread = new StartupThread(new StartupHandler());
		thread.start();
		startSubscriptionService();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		House.MyLog("MainActivity.onKeyDown()", "testOnkeydown");
		// Only the first press opens the dialog; held-key repeats, with a repeat count above 0,
		// are ignored.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					MainActivity.this);
			builder.setMessage(R.string.info_confirm_to_exit);
			builder.setTitle(R.string.tip);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							PreferenceUtils.setShowKeyword(MainActivity.this,
									false);
							// The process is killed right after finishing, so the optional cache
							// clearing must run before killProcess or it would never happen.
							finish();
							if (PreferenceUtils
									.getClearPicStatus(MainActivity.this)) {
								clearCache();
							}
							android.os.Process.killProcess(android.os.Process
									.myPid());
						}
					});
			builder.setNegativeButton(R.string.cancel, null);
			builder.create().show();
		}
		// Returns false for every key, including back after the dialog is shown.
		return false;
	}

	/**
	 * 初始化Tab控件
	 */
	private void initTab() {
		mContainer = (LinearLayout) findViewById(R.id.container);
		// Array order fixes the tab ids: 0 itemize, 1 search, 2 history, 3 inventory, 4 more.
		// setCurrentTabId, CheckSubscription and checkNotify rely on 2 meaning History and 4
		// meaning More.
		GroupStub[] mainStub = new GroupStub[5];
		mainStub[0] = new GroupStub(getString(R.string.tab_itemize),
				R.drawable.tab_itemize_icon_on,
				R.drawable.tab_itemize_icon_off, ItemizeActivity.class);
		mainStub[1] = new GroupStub(getString(R.string.tab_search),
				R.drawable.tab_search_icon_on, R.drawable.tab_search_icon_off,
				SearchActivity.class);
		mainStub[2] = new GroupStub(getString(R.string.tab_history),
				R.drawable.tab_history_icon_on,
				R.drawable.tab_history_icon_off, HistoryActivity.class);
		mainStub[3] = new GroupStub(getString(R.string.tab_inventory),
				R.drawable.inventory_tab_icon_on,
				R.drawable.inventory_tab_icon_off, InventoryActivity.class);
		mainStub[4] = new GroupStub(getString(R.string.tab_more),
				R.drawable.more_icon_on, R.drawable.more_icon_off,
				MoreActivity.class);
		GroupTabHost tabHost = (GroupTabHost) findViewById(R.id.tab_host);
		tabHost.setNewMessageIcon(R.drawable.new_message_icon);
		GroupHelper.init(this, mContainer, tabHost, mainStub, this);
		tabHost.setActiveTab(0);
		// As in setActiveTab, every active-tab change is followed by fireTabChanged so that the
		// change is dispatched.
		tabHost.fireTabChanged();
	}

	/**
	 * 设置某个tab为选定状态
	 * 
	 * @param index
	 */
	public void setActiveTab(int index) {
		GroupTabHost tabHost = (GroupTabHost) findViewById(R.id.tab_host);
		tabHost.setActiveTab(index);
		tabHost.fireTabChanged();
	}

	public void setTabMessage(int index, String text) {
		GroupTabHost tabHost = (GroupTabHost) findViewById(R.id.tab_host);
		// Sets a tab's badge text; callers pass "new" to show it and "" to clear it, as
		// checkNotify does.
		tabHost.setMessage(index, text);
	}

	@Override
	public void setCurrentTabId(int id) {
		// Reset to idle on every tab switch, whatever the id.
		House.refresh_status = House.REFRESH_STATUS_IDLE;
		Activity activity;
		// For example, selecting tab 2 (History) logs an event and hands this screen to
		// HistoryActivity; the activity can be null if it has not been created yet, hence the null
		// checks.
		if (2 == id) {
			MobClickCombiner.onEvent(this, "main_clicksearchhistory");
			activity = GroupHelper.getActivityById(this, 2);
			if (activity != null) {
				((HistoryActivity) activity).setMainContext(this);
			}
		} else if (4 == id) {
			activity = GroupHelper.getActivityById(this, 4);
			if (activity != null && activity instanceof MoreActivity) {
				((MoreActivity) activity).setMainContext(this);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	/**
	 * 处理菜单响应事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isDispatched = true;
		// Unknown item ids leave isDispatched false, so the system's default handling applies.
		switch (item.getItemId()) {
		case R.id.setting:
			MobClickCombiner.onEvent(this, "menu", "about");
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.feed_back:
			MobClickCombiner.onEvent(this, "menu", "feedback");
			startActivity(new Intent(this, FeedbackActivity.class));
			break;
		case R.id.about_99fang:
			MobClickCombiner.onEvent(this, "menu", "visitaboutscreen");
			startActivity(new Intent(this, AboutActivity.class));
			break;
		default:
			isDispatched = false;
		}
		return isDispatched;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The subscription service bound in onCreate is released with the screen.
		unbindService(mConnection);
		MobClickCombiner.onStop();
	}

	private void initMainHelper() {
		mMainHelper = new MainHelper(this);
	}

	private void startSubscriptionService() {
		Intent intent = new Intent(
				"com.draratia.android.house.service.Subscription");
		intent.setClass(this, Subscription.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later,
		// asynchronously, in mConnection.onServiceConnected.
		bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	private class CheckSubscription extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's background thread, so the badge update is posted to the UI
			// thread with runOnUiThread.
			if (mSubscription != null && mSubscription.hasNew()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setTabMessage(2, "new");
					}
				});
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSubscription = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mSubscription = ((Subscription.MyBinder) service).getService();

			if (mSubscription != null) {
				mSubscription.check();
			}

			Timer subscriptionTimer = new Timer();
			// Scheduling with only a delay runs the check once, 10000 ms (ten seconds) after the
			// connection, not periodically.
			subscriptionTimer.schedule(new CheckSubscription(), 10000);
		}
	};

	class StartupThread extends Thread {
		StartupHandler mHandler;

		public StartupThread(StartupHandler handler) {
			mHandler = handler;
		}

		public void run() {
			try {
				UpdateHelper helper = UpdateHelper.getInstance();
				helper.checkUpdate();
				// Exceptions from the update check or the three-second sleep are swallowed;
				// finally still posts the message, so the startup prompts appear even when the
				// check fails.
				sleep(3000);
			} catch (Exception e) {
			} finally {
				mHandler.sendMessage(new Message());
			}
		}
	}

	class StartupHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 当用户反馈了，but开发者还没有回复时，弹出框
			if (FeedbackActivity.hasFeedbackNotify()) {
				mMainHelper.promptLookFeedback(FeedbackActivity.class);
			} else {
				FeedbackActivity.getFeedBackPrompt(MainActivity.this);
				String[] data = PreferenceUtils
						.getAppAlertAsEntries(House.getAppContext());
				// Only data[0] is shown; if it is not valid JSON, the stack trace is printed and
				// neither the alert nor saveAppAlert runs.
				if (data != null && data.length > 0) {
					try {
						JSONObject object = new JSONObject(data[0]);
						AppAlert.actionAlert(MainActivity.this,
								getString(R.string.confirm),
								getString(R.string.cancel), object);
						PreferenceUtils.saveAppAlert(House.getAppContext(),
								data, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					mMainHelper.feedbackTip(FeedbackActivity.class);
				}
			}
			// Runs after whichever prompt was chosen, setting or clearing the More tab badge on
			// each startup.
			MoreActivity.checkNotify(MainActivity.this);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void setShortcutSign(int flag) {
		PreferenceUtils.setShortcutSign(this, flag);
	}

	@Override
	public int getShortcutSign() {
		return PreferenceUtils.getShortcutSign(this);
	}

	@Override
	public String getAppSdcardFolder() {
		return House.APP_SDCARD_FOLDER;
	}

	@Override
	public String getAppName() {
		return House.APP_NAME;
	}

	@Override
	public String getPackage() {
		return "com.draratia.android.house";
	}

	@Override
	public String getStringAppName() {
		return getString(R.string.app_name);
	}

	@Override
	public String getVersionName() {
		return House.getVersionName(this);
	}

	@Override
	public int getUsedTimes() {
		SharedPreferences feedshare = getSharedPreferences(FEEDBACKTIMESHARE,
				MODE_PRIVATE);
		// Returns 0 when no count has ever been stored.
		return feedshare.getInt(FEEDBACKTIMEVALUE, 0);
	}

	@Override
	public void setUsedTimes(int times) {
		SharedPreferences feedshare = getSharedPreferences(FEEDBACKTIMESHARE,
				MODE_PRIVATE);
		SharedPreferences.Editor edit = feedshare.edit();
		edit.putInt(FEEDBACKTIMEVALUE, times);
		// commit writes synchronously, so the new count is stored before the method returns.
		edit.commit();

	}

	private void clearCache() {
		DetailDBManager detailDBManager = new DetailDBManager(this);
		// The item ids are read before the database is closed; only this id list is passed on to
		// ImageManager.
		final List<Long> existingList = detailDBManager.getExistingItemIdList();
		detailDBManager.closeDatabase();
		ImageManager.clearCache(existingList);

	}
}
